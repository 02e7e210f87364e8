/*
 * Exposes native chat functions to scripts running in a web view. Each bridge method receives a
 * JSON array: its first entry is the callback id, and its second is a string holding a JSON array
 * of arguments. test, startClient, restartClient and getKeyBoardHeight answer through
 * JSUtil.execCallback. login and p2pMsg make no callback and work through the TimService returned
 * by TimService.build(). login saves the token that p2pMsg later reads to name the sender, so
 * p2pMsg sends nothing until a token has been saved.
 */
package com.melritor.h5plugin;

import android.content.Context;
import android.os.Bundle;

import com.galdeno.entity.MsgModel;
import com.galdeno.entity.TokenInfo;
import com.lanlevio.TimService;
import com.lanlevio.protocol.MessagesType;
import com.melritor.common.packets.P2PReqBody;
import com.utils.HttpClientUtil;
import com.utils.KeyBoardUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.tio.json.Json;

public class ImUtils extends StandardFeature {

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {

    }

    public void test(IWebview pWebview, JSONArray array) {
        String ReturnString = null;
        String CallBackID = array.optString(0);
        try {
            JSONArray newArray = new JSONArray(array.optString(1));
            String inValue1 = newArray.getString(0);
            String inValue2 = newArray.getString(1);
            String inValue3 = newArray.getString(2);
            String inValue4 = newArray.getString(3);
            // For the arguments ["a","b","c","d"], the result is "a-b-c-d".
            ReturnString = inValue1 + "-" + inValue2 + "-" + inValue3 + "-" + inValue4;
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // If parsing fails or there are fewer than four entries, getString throws before
        // ReturnString is set, and the callback still runs with null.
        JSUtil.execCallback(pWebview, CallBackID, ReturnString, JSUtil.OK, false);
    }

    /**
     * Echoes the first argument back to the script. If the argument string can't be parsed, the
     * default "success" is sent instead.
     */
    public void startClient(IWebview pWebview, JSONArray array) {
        String CallBackID = array.optString(0);
        String str = "success";
        try {
            JSONArray newArray = new JSONArray(array.optString(1));
            str = newArray.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSUtil.execCallback(pWebview, CallBackID, str, JSUtil.OK, false);
    }

    /**
     * Closes the service from TimService.build() and reports "success" right away. Any arguments
     * are ignored.
     */
    public void restartClient(IWebview pWebview, JSONArray array) {
        String CallBackID = array.optString(0);
        String str = "success";
        TimService.build().close();
        JSUtil.execCallback(pWebview, CallBackID, str, JSUtil.OK, false);
    }

    /**
     * Two arguments mean a fresh login with a name and a token. No arguments mean a retry with the
     * saved token. Any other count does nothing, and no path makes a callback.
     */
    public void login(IWebview pWebview, JSONArray array) {
        String CallBackID = array.optString(0);
        try {
            JSONArray newArray = new JSONArray(array.optString(1));
            //是否重新登陆
            int len = newArray.length();
            //重新登录
            if (len == 2) {
                String loginName = newArray.getString(0);
                String token = newArray.getString(1);
                // post only queues the request, so the chat login below does not wait for the HTTP
                // reply.
                HttpClientUtil.login(loginName);
                TimService timService = TimService.build();
                // Saving the token before logging in lets a later call with no arguments retry
                // with these same credentials.
                timService.getTokenInfoService().save(new TokenInfo(loginName, token));
                timService.login(loginName, token);
            }
            //用已保存的token重试登录
            else if (len == 0) {
                TimService timService = TimService.build();
                TokenInfo tokenInfo = timService.getTokenInfoService().getTokenInfo();
                // Without a saved token there is nothing to log in with.
                if (tokenInfo != null) {
                    timService.login(tokenInfo.getUserId(), tokenInfo.getToken());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a one-to-one message. The arguments are the text, the recipient id and a type string.
     * They can be followed by an existing message id and new content, which overwrite that stored
     * message first. The new message is stored locally, then handed to TimService.
     */
    public void p2pMsg(IWebview pWebview, JSONArray array) {
        String CallBackID = array.optString(0);

        int len = array.length();
        // If the argument string is missing, nothing happens.
        if (len > 1) {
            try {
                JSONArray newArray = new JSONArray(array.optString(1));
                String text = newArray.getString(0);//messageBody
                String userId = newArray.getString(1);//userId
                String imType = newArray.getString(2);

                //更新已有消息
                if(newArray.length() > 4){
                    String msgId = newArray.getString(3);
                    String content = newArray.getString(4);
                    TimService.build().getMsgModelService().update(new MsgModel(msgId, content));
                }

                TokenInfo tokenInfo = TimService.build().getTokenInfoService().getTokenInfo();
                // Before any login there is no sender, so nothing is saved or sent.
                if (tokenInfo == null) {
                    return;
                }

                int type = 0;
                // A type that is not all digits, such as "2a" or "", falls back to 0, and "3"
                // gives 3. A digit string beyond the int range makes Integer.valueOf throw
                // NumberFormatException, which reaches the caller because only JSONException is
                // caught.
                if (imType != null && imType.matches("^[0-9]+$")) {
                    type = Integer.valueOf(imType);
                }

                P2PReqBody p2pReqBody = new P2PReqBody();

                p2pReqBody.setFromUserid(tokenInfo.getUserId());
                p2pReqBody.setText(text);
                p2pReqBody.setImType(type);

                //保存到本地数据库
                MsgModel msgModel = new MsgModel();
                // The stored row takes its id and time from the same body object that is sent.
                msgModel.setMsgId(p2pReqBody.getId());
                msgModel.setUserId(userId);
                msgModel.setContent(text);
                msgModel.setImType(type);
                // These flag values are what this method stores for each message it sends.
                msgModel.setType(0);
                msgModel.setIsRead(0);
                msgModel.setIsOk(1);
                msgModel.setTime(String.valueOf(p2pReqBody.getTime()));

                TimService.build().getMsgModelService().save(msgModel);

                // Saving first means the row already exists when send is called, whatever send
                // then does.
                TimService.build().send(MessagesType.P2P, userId, Json.toJson(p2pReqBody));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the value currently held in KeyBoardUtil.height as a string. The array supplies only
     * the callback id.
     */
    public void getKeyBoardHeight(IWebview pWebview, JSONArray array) {
        String ReturnString = String.valueOf(KeyBoardUtil.height);
        String CallBackID = array.optString(0);
        JSUtil.execCallback(pWebview, CallBackID, ReturnString, JSUtil.OK, false);
    }


}
