/*
 * Splits the bytes read from the socket into whole protocol frames and keeps what does not fit
 * between reads: messagesHandler holds a frame whose body is still short, and prevBytes holds the
 * bytes past the end of the last frame. Each parse goes through build(), which sets the buffer and
 * resets status to SUCCESS. It then goes through read(), which either extends the pending frame or
 * decodes a new header from the leftover plus the new bytes. Callers check parseStatus() and
 * prevIsFinish() before using the body, then drain prevBytes by parsing again with a new byte
 * count of 0 while hasPrevBytesAndStart() is above zero.
 */
package com.lanlevio.protocol;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * ByteBuffer解析类，涉及黏包、拆包处理也是在这里。
 */
public class ByteBufferFactory {
  /**
   * The buffer being parsed; read() swaps in a joined copy when earlier bytes go in front.
   */
  private ByteBuffer buffer;
  /**
   * Outcome of the last parse; it stays until the next build().
   */
  private ParseStatus status;
  private MessagesHandler messagesHandler;
  /**
   * Bytes past the end of the last frame, in arrival order; null when there are none.
   */
  private byte[] prevBytes;

  public ByteBufferFactory build(ByteBuffer buffer) {
    this.buffer = buffer;
    this.status = ParseStatus.SUCCESS;
    return this;
  }

  /**
   * Returns the leftover's length when it holds a whole frame, else 0. Example: 12 leftover bytes
   * with a declared length of 7 hold the 5 header bytes plus the body, so 12 is returned.
   */
  public int hasPrevBytesAndStart() {
    return hasPrevBytes() && checkPrevBytesIsStart() ? prevBytes.length : 0;
  }

  private boolean hasPrevBytes() {
    return prevBytes != null && prevBytes.length > 0;
  }

  // True when the leftover bytes start with a known type and hold the header and the whole body it
  // declares; a shorter leftover waits to be joined with the next read.
  private boolean checkPrevBytesIsStart() {
    Integer length = null;
    MessagesType type = MessagesType.valueOf(prevBytes[0]);
    if (type != null && !MessagesType.UNKNOWN.equals(type)) {
      if (prevBytes.length >= MessagesHandler.HEADER_LENGHT) {
        byte[] lbs = new byte[4];
        System.arraycopy(prevBytes, 1, lbs, 0, 4);
        // The length is in the wire's byte order, MessagesHandler's (big-endian by default).
        if (ByteOrder.LITTLE_ENDIAN.equals(new MessagesHandler().getByteOrder())) {
          length = byteArrayToInt(lbs);
        } else {
          length = byteArrayToInt2(lbs);
        }

        if (length < 0 || prevBytes.length - MessagesHandler.HEADER_LENGHT < length) {
          length = null;
        }
      }
    }
    return length != null;
  }

  public ParseStatus parseStatus() {
    return status;
  }

  /**
   * 上次的消息是否已解析完成
   */
  public boolean prevIsFinish() {
    return messagesHandler == null;
  }

  /**
   * 接收byte数据并转换为String
   * 
   * @param result 有效数据
   */
  public String parseByteBufferToString(MessagesHandler attachment, Integer result) {
    // The body is decoded with the handler's charset; a null body gives null.
    build(attachment.getByteBuffer()).read(attachment, result);
    return bytesToString(attachment.getBody(), attachment.getCharset());
  }

  /**
   * An unsupported charset is printed and also gives null.
   */
  public static String bytesToString(byte[] bytes, String charset) {
    String s = null;
    try {
      if (bytes != null) {
        s = new String(bytes, charset);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return s;
  }

  /**
   * 将ByteBuffer内的数据解析成可阅读的数据
   * 
   * @param result 有效数据
   * @return 解析状态
   */
  public ParseStatus read(MessagesHandler attachment, Integer result) {
    ParseStatus status;
    // Without a buffer, the last status is returned and nothing changes.
    if (this.buffer == null) {
      status = this.status;
    } else {
      int residue = 0;
      if (!prevIsFinish()) { // 拼接上次未解析完的消息
        byte[] prev = messagesHandler.getBody();
        // Continuing a pending frame: the bytes kept so far are its partial body, and this read's
        // bytes follow them. Example: declared length 10, 4 bytes kept, 8 read: residue is 12, the
        // body is the first 10, the last 2 become prevBytes, and the frame is no longer pending.
        residue = result.intValue() + prev.length;

        // clear() and limit() pick out exactly the first result bytes that the channel put in the
        // read buffer.
        byte[] current = new byte[result.intValue()];
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(result.intValue());
        buffer.get(current);

        ByteBuffer resultBuffer = ByteBuffer.allocate(residue);
        resultBuffer.put(prev);
        resultBuffer.put(current);
        // The body ends at the declared length: bytes past it start the next message, and a body
        // still short waits for the next read.
        int length = messagesHandler.getLength();
        int bodyLength = Math.min(residue, length);

        attachment.setBody(Arrays.copyOf(resultBuffer.array(), bodyLength));
        attachment.setType(messagesHandler.getType());
        attachment.setLength(messagesHandler.getLength());
        attachment.setBuffer(resultBuffer);
        attachment.setByteOrder(messagesHandler.getByteOrder());
        attachment.setCharset(messagesHandler.getCharset());
        attachment.setId(messagesHandler.getId());
        buffer = resultBuffer;
        if (residue > bodyLength) {
          prevBytes = Arrays.copyOfRange(resultBuffer.array(), bodyLength, residue);
        }
        // If still short, as with 4 kept and 3 read toward 10, the frame stays pending with its 7
        // bytes.
        messagesHandler = bodyLength < length ? attachment : null;
        status = this.status;
      } else {
        // 处理半包粘包问题
        // Leftover bytes start the next message and go before this read's bytes.
        if (hasPrevBytes()) {
          // With result 0, as when draining, only the leftover is parsed.
          residue = prevBytes.length + result.intValue();
          byte[] current = new byte[result.intValue()];
          ((Buffer) buffer).clear();
          ((Buffer) buffer).limit(result.intValue());
          buffer.get(current);

          ByteBuffer b2 = ByteBuffer.allocate(residue);
          b2.put(prevBytes);
          b2.put(current);
          buffer = b2;
          prevBytes = null;
        } else {
          residue = result.intValue();
        }

        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(residue);

        // Fewer than 5 bytes cannot hold a header, and they are not kept for the next read.
        if (residue < MessagesHandler.HEADER_LENGHT) {
          status = this.status = ParseStatus.IM_PROTOCOL_ERROR;
        } else {
          // valueOf never returns null, so any byte not in the enum counts as UNKNOWN and is
          // rejected.
          MessagesType type = MessagesType.valueOf(buffer.get());
          if (type != null && !MessagesType.UNKNOWN.equals(type)) {
            attachment.setType(type);
            // Read in the buffer's order; buffers from ByteBuffer.allocate start big-endian.
            int len = buffer.getInt();
            // The bound keeps 5 + len + 1 below from overflowing an int.
            if (len >= 0 && len <= Integer.MAX_VALUE - MessagesHandler.HEADER_LENGHT - 1) {
              attachment.setLength(len);

              int bodyEndIndex = MessagesHandler.HEADER_LENGHT + attachment.getLength();
              if (attachment.getType().isNeedResponseTypeButNoLogin()) {
                // A signed byte: 0, or a count of 128 to 255 read as negative, is rejected.
                attachment.setIdLength(buffer.get());
                bodyEndIndex += 1;
                if (attachment.getIdLength() <= 0) {
                  status = this.status = ParseStatus.IM_PROTOCOL_ID_LENGTH_ERROR;
                  return status;
                }
              }

              int bodyLength = attachment.getLength();
              // A message not read whole, of any size, waits for the next read.
              if (residue < bodyEndIndex) {
                messagesHandler = attachment;
                // The body so far is at most residue minus 5, and no more than is left. Example:
                // declared length 10, 9 bytes, no id: 4 body bytes are kept.
                bodyLength = Math.min(residue - MessagesHandler.HEADER_LENGHT, buffer.remaining());
              }
              // Runs when the frame is whole, or when it has just become pending above.
              if (residue >= bodyEndIndex || !prevIsFinish()) {
                byte[] body = new byte[bodyLength];
                buffer.get(body);
                attachment.setBody(body);

                int idLength = attachment.getIdLength();
                // The id follows the body and is taken only when all its bytes are here. Example:
                // P2P with length 3 and a 2-byte id needs 5 + 1 + 3 + 2 = 11 bytes.
                if (residue >= bodyEndIndex + idLength
                    && attachment.getType().isNeedResponseTypeButNoLogin()) {
                  byte[] id = new byte[idLength];
                  buffer.get(id);
                  attachment.setId(id);
                }
              }

              // Extra bytes start the next frame.
              if (buffer.hasRemaining()) {
                byte[] prev = new byte[buffer.remaining()];
                buffer.get(prev);
                prevBytes = prev;
                System.out.println(new String(prev));
              } else {
                prevBytes = null;
              }

            } else {
              status = this.status = ParseStatus.IM_PROTOCOL_BODY_LENGTH_ERROR;
            }
          } else {
            status = this.status = ParseStatus.IM_PROTOCOL_TYPE_ERROR;
          }
        }
        // Stays SUCCESS from build() unless a check above failed.
        status = this.status;
      }

    }
    return status;
  }

  // 低字节在低位
  public byte[] intToByteArray(int i) {
    // Example: 0x01020304 gives 04 03 02 01.
    byte[] result = new byte[4];
    result[0] = (byte) (i & 0xFF);
    result[1] = (byte) ((i >> 8) & 0xFF);
    result[2] = (byte) ((i >> 16) & 0xFF);
    result[3] = (byte) ((i >> 24) & 0xFF);
    return result;
  }

  // 低字节在低位
  public int byteArrayToInt(byte[] bytes) {
    int result;
    // Any other array length gives -1, which four 0xFF bytes also give.
    if (bytes.length == 4) {
      int a = (bytes[0] & 0xff) << 0;
      int b = (bytes[1] & 0xff) << 8;
      int c = (bytes[2] & 0xff) << 16;
      int d = (bytes[3] & 0xff) << 24;
      result = a | b | c | d;
    } else {
      result = -1;
    }
    return result;
  }

  // 高字节在低位
  public byte[] intToByteArray2(int i) {
    // Example: 0x01020304 gives 01 02 03 04, the order MessagesHandler writes with its default
    // byteOrder.
    byte[] result = new byte[4];
    result[0] = (byte) ((i >> 24) & 0xFF);
    result[1] = (byte) ((i >> 16) & 0xFF);
    result[2] = (byte) ((i >> 8) & 0xFF);
    result[3] = (byte) (i & 0xFF);
    return result;
  }

  // 高字节在低位
  public int byteArrayToInt2(byte[] bytes) {
    int result;
    // Same -1 rule as byteArrayToInt; this one decodes the leftover's length.
    if (bytes.length == 4) {
      int a = (bytes[0] & 0xff) << 24;
      int b = (bytes[1] & 0xff) << 16;
      int c = (bytes[2] & 0xff) << 8;
      int d = (bytes[3] & 0xff) << 0;
      result = a | b | c | d;
    } else {
      result = -1;
    }
    return result;
  }

  /**
   * read() sets an error value and keeps it in status until the next build().
   */
  public static enum ParseStatus {
    /**
     * 成功
     */
    SUCCESS,
    /**
     * 协议解析异常
     */
    IM_PROTOCOL_ERROR,
    /**
     * 协议类型解析异常
     */
    IM_PROTOCOL_TYPE_ERROR,
    /**
     * ID长度协议异常
     */
    IM_PROTOCOL_ID_LENGTH_ERROR,
    /**
     * 消息体长度异常
     */
    IM_PROTOCOL_BODY_LENGTH_ERROR;
  }
}
