/*
 * Keeps one process-wide registry, reached through getSocketChannelContext, that maps each user id
 * to the set of ServerChannelModel entries for that user's channels. put adds entries; they are
 * looked up by user, by channel id or by the socket channel itself, and dropped by the remove
 * methods, which then prune user keys whose set became empty. The sendMsg methods hand messages to
 * each matched entry's WriteCompletionHandler and stamp its use time. log and closeFreeTimeout
 * compare that time with FREE_TIME to count active users or to close idle channels.
 */
package com.lanlevio.aio.context;

import android.annotation.TargetApi;

import com.lanlevio.protocol.MessagesHandler;
import com.lanlevio.protocol.MessagesType;

import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端通道信息
 *
 */
@TargetApi(24)
public class SocketChannelContext {
    protected final static Logger LOG = LoggerFactory
            .getLogger(SocketChannelContext.class);
    /**
     * Created on the first call of the synchronized getter and never reassigned, so every caller
     * shares one map.
     */
    private static SocketChannelContext CC;
    /**
     * Keyed by user id. Each value is a copy-on-write set, so streams over it read a snapshot
     * while put or remove change it.
     */
    private Map<String, Set<ServerChannelModel>> socketChannels = new
            ConcurrentHashMap<String, Set<ServerChannelModel>>();

    /**
     * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
     */
    public static final long FREE_TIME = 2 * 60 * 60 * 1000;

    public static synchronized SocketChannelContext getSocketChannelContext() {
        if (CC == null) {
            CC = new SocketChannelContext();
        }
        return CC;
    }

    private SocketChannelContext() {
    }

    /**
     * 添加通道
     *
     * @param id            用户ID
     * @param socketChannel 对象
     */
    public void put(String id, ServerChannelModel socketChannel) {
        // The set is created on the user's first channel. Adding an equal model again leaves the
        // set unchanged. Both happen in one step of the map, so no other put or prune comes between.
        socketChannels.compute(id, (key, list) -> {
            if (list == null) {
                list = new CopyOnWriteArraySet<ServerChannelModel>();
            }
            list.add(socketChannel);
            return list;
        });
    }

    /**
     * 获取通道
     *
     * @param userId 用户ID
     * @return
     */
    public Set<ServerChannelModel> get(String userId) {
        return socketChannels.get(userId);
    }

    /**
     * 获取通道
     *
     * @param userId 用户ID
     * @param id     通道ID
     * @return
     */
    public ServerChannelModel get(String userId, String id) {
        Set<ServerChannelModel> list = get(userId);
        if (list != null) {
            // id must not be null, because it is the receiver of equals. If two entries share the
            // id, findAny may return either one.
            Optional<ServerChannelModel> opt = list.parallelStream().filter(t -> id.equals(t.getId())).findAny();
            if (opt.isPresent()) {
                return opt.get();
            }
        }
        return null;
    }

    /**
     * 移除用户
     *
     * @param model 对象
     */
    public void remove(ServerChannelModel model) {
        // Matches by ServerChannelModel.equals in every user's set, then prunes the keys left
        // empty.
        socketChannels.values().parallelStream().forEach(cs -> cs.remove(model));
        clearSocketChannels();
    }

    /**
     * 移除用户
     *
     * @param socketChannel 通道
     */
    public void remove(AsynchronousSocketChannel socketChannel) {
        // Drops every entry, under any user, whose socket channel equals the given one, then
        // prunes.
        socketChannels.values().parallelStream().forEach(cs -> {
            cs.removeIf(t -> t.getSocketChannel().equals(socketChannel));
        });
        clearSocketChannels();
    }

    /**
     * 移除用户
     *
     * @param id 用户ID
     */
    public void remove(String id) {
        if (id != null) {
            // The id is compared with each entry's getId in every user's set, not with the map
            // keys; a null id removes nothing, but empty sets are still pruned.
            socketChannels.values().parallelStream().forEach(cs -> {
                cs.removeIf(t -> id.equals(t.getId()));
            });
        }
        clearSocketChannels();
    }


    /**
     * 根据通道对象获取用户ID
     *
     * @param socketChannel 通道
     * @return
     */
    public String getIdByChannel(AsynchronousSocketChannel socketChannel) {
        String s;
        for (Iterator<String> iterator = socketChannels.keySet().iterator(); iterator.hasNext(); ) {
            s = iterator.next();
            // Another thread may prune a key between keySet and get, hence the null check.
            Set<ServerChannelModel> cs = socketChannels.get(s);
            if (cs == null) {
                continue;
            }
            Optional<ServerChannelModel> opt = cs.parallelStream().filter(t -> t.getSocketChannel().equals
                    (socketChannel)).findAny();
            if (opt.isPresent()) {
                // Returns the first user found holding the channel; map order is not defined, so
                // if several users hold it, any one of them may come back.
                return s;
            }
        }
        return null;
    }

    /**
     * 根据通道对象获取通道ID
     *
     * @param socketChannel 通道
     * @return
     */
    public String getChannelIdByChannel(AsynchronousSocketChannel socketChannel) {
        for (String s : socketChannels.keySet()) {
            Set<ServerChannelModel> cs = socketChannels.get(s);
            if (cs == null) {
                continue;
            }
            Optional<ServerChannelModel> opt = cs.parallelStream().filter(t -> t.getSocketChannel().equals
                    (socketChannel)).findAny();
            if (opt.isPresent()) {
                // Gives the matched entry's channel id rather than the user key; the result is
                // null when no set holds the channel.
                return opt.get().getId();
            }
        }
        return null;
    }

    /**
     * 发送[消息|包]
     *
     * @param buffer        包
     * @param socketChannel 通道
     * @return 是否发送成功
     */
    public boolean sendMsg(MessagesHandler buffer, AsynchronousSocketChannel socketChannel) {
        LongAdder longAdder = new LongAdder();
        // Every user's set is searched, so a channel registered under two users gets the message
        // queued twice; the result is true when at least one queue took it.
        socketChannels.values().parallelStream().forEach(cs -> {
            Optional<ServerChannelModel> opt = cs.parallelStream().filter(t -> t.getSocketChannel().equals
                    (socketChannel)).findAny();
            if (opt.isPresent()) {
                ServerChannelModel c = opt.get();
                if (c.getWriteCompletionHandler().sendMsg(buffer)) {
                    longAdder.increment();
                }
                // The use time is stamped even when the queue refused the message.
                c.setUseTime(System.currentTimeMillis());
            }
        });
        return longAdder.longValue() > 0;
    }

    /**
     * 发送[消息|包]
     *
     * @param string 消息
     * @param type   类型
     * @return 是否发送成功
     */
    public boolean sendMsg(String string, MessagesType type) {
        LongAdder longAdder = new LongAdder();
        Collection<Set<ServerChannelModel>> channels = socketChannels.values();
        // Queues the text on every entry of every user and counts each accepted offer. For
        // example, users holding 1 and 2 channels need 3 acceptances; with no users both counts
        // are 0, so the result is true. The total is counted after the sends.
        channels.parallelStream().forEach(t -> {
            t.parallelStream().forEach(c -> {
                if (c.getWriteCompletionHandler().sendMsg(string, type, null)) {
                    longAdder.increment();
                }
                c.setUseTime(System.currentTimeMillis());
            });
        });
        // True when every channel of every user queued the message.
        return longAdder.longValue() == channels.stream().mapToInt(Set::size).sum();
    }

    /**
     * 发送[消息|包]
     *
     * @param userId 用户ID
     * @param buffer [消息|包]
     * @return 是否发送成功
     */
    public boolean sendMsg(String userId, MessagesHandler buffer) {
        Set<ServerChannelModel> cs = get(userId);
        if (cs != null) {
            if (cs.isEmpty()) {
                // An empty set found here is dropped only if it is still empty at removal, and the
                // send reports false.
                socketChannels.computeIfPresent(userId, (k, set) -> set.isEmpty() ? null : set);
            } else {
                LongAdder longAdder = new LongAdder();
                cs.parallelStream().forEach(c -> {
                    if (c.getWriteCompletionHandler().sendMsg(buffer)) {
                        longAdder.increment();
                    }
                    c.setUseTime(System.currentTimeMillis());
                });
                // True if any of the user's channels accepted the message; a user with 3 channels
                // and 1 acceptance still gets true.
                return longAdder.longValue() > 0;
            }
        }
        return false;
    }

    /**
     * 更新活跃时间
     *
     * @param userId        用户ID
     * @param socketChannel 通道
     */
    public void updateUseTime(String userId, AsynchronousSocketChannel socketChannel) {
        Set<ServerChannelModel> cs = get(userId);
        if (cs != null) {
            if (cs.isEmpty()) {
                socketChannels.computeIfPresent(userId, (k, set) -> set.isEmpty() ? null : set);
            } else {
                // Only the entry for the given channel is stamped; a channel not held under this
                // user changes nothing.
                Optional<ServerChannelModel> opt = cs.parallelStream().filter(c -> c.getSocketChannel().equals
                        (socketChannel)).findAny();
                if (opt.isPresent()) {
                    ServerChannelModel c = opt.get();
                    c.setUseTime(System.currentTimeMillis());
                }
            }
        }
    }

    public void log() {
        // The sets are copied first, so the printed total and the active count come from the same
        // list.
        Collection<Set<ServerChannelModel>> list = new ArrayList<Set<ServerChannelModel>>(socketChannels.values());
        LongAdder longAdder = new LongAdder();
        long time = System.currentTimeMillis();
        // A user counts as active when at least one channel was used within FREE_TIME; the first
        // printed figure is the number of user entries, not the number of channels.
        list.parallelStream().forEach(cs -> {
            Optional<ServerChannelModel> opt = cs.parallelStream().filter(c -> time - c.getUseTime() <= FREE_TIME)
                    .findFirst();
            if (opt.isPresent()) {
                longAdder.increment();
            }
        });
        System.out.println(String.format("总连接数：%s, 活跃用户数：%s", list.size(), longAdder.longValue()));
    }

    public int connectCount() {
        // Counts user keys, including any whose set is empty but not yet pruned.
        return socketChannels.values().size();
    }

    /**
     * 清理掉2小时未活跃的连接
     */
    public void closeFreeTimeout() {
        long time = System.currentTimeMillis();
        socketChannels.values().parallelStream().forEach(cs -> {
            // A channel idle for 7,200,001 ms is closed, while one idle for exactly 7,200,000 ms
            // stays. Closing goes through the writer, which also removes the entry from this map;
            // the copy-on-write sets keep this stream on its snapshot.
            cs.parallelStream().filter(c -> time - c.getUseTime() > FREE_TIME)
                    .forEach(c -> {
                        c.getWriteCompletionHandler().close();
                    });
        });
        log();
    }

    public void wolfInit() {
    }

    public void wolfClose() {
        if (socketChannels != null) {
            // Each writer's close also removes its entry from the map; clear then drops the
            // remaining keys.
            socketChannels.values().parallelStream().forEach(cs -> {
                cs.parallelStream().forEach(c -> {
                    c.getWriteCompletionHandler().close();
                });
            });
            socketChannels.clear();
        }
    }

    private void clearSocketChannels() {
        List<String> list = new ArrayList<>();
        // Keys are collected first and removed in a second pass, so the map is not changed while
        // its key stream is being read.
        socketChannels.keySet().stream().filter(key -> {
            Set<ServerChannelModel> cs = socketChannels.get(key);
            return cs == null || cs.isEmpty();
        }).forEach(key -> {
            list.add(key);
        });
        list.forEach(key -> {
            // Removed only if still empty: a channel put meanwhile keeps its set.
            socketChannels.computeIfPresent(key, (k, cs) -> cs.isEmpty() ? null : cs);
        });
    }

    public Map<String, Set<ServerChannelModel>> getSocketChannels() {
        // Returns the live map, so changes made through it bypass put and the pruning.
        return socketChannels;
    }
}
