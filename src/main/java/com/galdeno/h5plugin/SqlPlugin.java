/*
 * Exposes script-callable methods to the web view that read and write local token, user and
 * message records through the service layer. Every method reads index 0 of the incoming array as
 * the callback ID and index 1 as a string holding a JSON array of the real parameters, which it
 * parses again before use. Each method answers once through JSUtil.execCallback with OK status,
 * also after a JSONException, usually with "{}" on bad input. The three service fields are shared
 * by all methods of an instance.
 */
package com.galdeno.h5plugin;

import android.content.Context;
import android.os.Bundle;

import com.galdeno.entity.MsgModel;
import com.galdeno.entity.Page;
import com.galdeno.entity.TokenInfo;
import com.galdeno.entity.UserInfo;
import com.galdeno.service.IMsgModelService;
import com.galdeno.service.ITokenInfoService;
import com.galdeno.service.IUserInfoService;
import com.galdeno.service.impl.MsgModelService;
import com.galdeno.service.impl.TokenInfoService;
import com.galdeno.service.impl.UserInfoService;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlPlugin extends StandardFeature{
	
	private ITokenInfoService tokenInfoService = new TokenInfoService();
	private IMsgModelService msgModelService = new MsgModelService();
	private IUserInfoService userInfoService = new UserInfoService();
	
	/**
	 * Nothing is prepared here; the services are already built by the field initializers.
	 */
	@Override
	public void onStart(Context context, Bundle savedInstanceState, String[] colors) {
		
	}
	
	/**
	 * The parameter count picks the lookup: one entry looks up that userId's token, none asks the
	 * service for its current token, and two or more look up nothing. A found token replies
	 * {"userId":…,"token":…}; anything else replies "{}".
	 */
	public void getToken(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		JSONObject jsonObject = new JSONObject();
		try {
			// optString gives "" when index 1 is absent, and parsing "" throws JSONException,
			// which lands in the catch and leaves the reply empty.
			JSONArray newArray = new JSONArray(array.optString(1));
			TokenInfo tokenInfo = null;
			int length = newArray.length();
			if(length == 1)
			{
				String userId = newArray.getString(0);
				tokenInfo = tokenInfoService.queryModelById(new TokenInfo(userId,""));
			}else if (length == 0) {
				tokenInfo = tokenInfoService.getTokenInfo();
			}
			
			if(tokenInfo != null)
			{
				jsonObject.put("userId", tokenInfo.getUserId());
				jsonObject.put("token", tokenInfo.getToken());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSUtil.execCallback(pWebview, CallBackID, jsonObject.toString(), JSUtil.OK, false);

	}
	
	/**
	 * The reply is the plain string "success" whatever the delete returns.
	 */
	public void delToken(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		String str = "success";
		tokenInfoService.delete(null);
		JSUtil.execCallback(pWebview, CallBackID, str, JSUtil.OK, false);
	}
	
	/**
	 * Expects [userId, token]; "result":"success" is added only after save returns, so "{}" means
	 * short or malformed arguments and no save.
	 */
	public void saveToken(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		int len = array.length();
		JSONObject jsonObject = new JSONObject();
		if(len > 1)
		{
			try {
				JSONArray newArray = new JSONArray(array.optString(1));
				String userId = newArray.getString(0);
				String token = newArray.getString(1);
				tokenInfoService.save(new TokenInfo(userId,token));
				jsonObject.put("result", "success");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSUtil.execCallback(pWebview, CallBackID, jsonObject.toString(), JSUtil.OK, false);
	}
	
	/**
	 * Expects [userId, realName, headImg]; the reply is "{}" in every case because nothing is put
	 * into obj.
	 */
	public void saveUserInfo(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		int len = array.length();
		JSONObject obj = new JSONObject();
		if(len > 1)
		{
			try {
				JSONArray newArray = new JSONArray(array.optString(1));
				String userId = newArray.getString(0);
				String realName = newArray.getString(1);
				String headImg = newArray.getString(2);
				UserInfo userInfo = new UserInfo(userId,realName,headImg);
				userInfoService.save(userInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSUtil.execCallback(pWebview, CallBackID, obj.toString(), JSUtil.OK, false);
	}
	
	/**
	 * Expects [id, type]; "result":"success" is set only after the delete runs.
	 */
	public void deleteRecord(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		int len = array.length();
		JSONObject obj = new JSONObject();
		if(len > 1)
		{
			try {
				JSONArray newArray = new JSONArray(array.optString(1));
				String id = newArray.getString(0);	
				String type = newArray.getString(1);
				MsgModel msgModel = new MsgModel();
				// Type "0" deletes by userId and type "1" deletes by msgId. Any other type deletes
				// nothing and replies "{}".
				if("0".equals(type)){
					msgModel.setUserId(id);
				}else if("1".equals(type)){
					msgModel.setMsgId(id);
				}
				if(msgModel.getUserId() != null || msgModel.getMsgId() != null){
					msgModelService.delete(msgModel);
					obj.put("result", "success");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSUtil.execCallback(pWebview, CallBackID, obj.toString(), JSUtil.OK, false);
	}
	
	
	/**
	 * Group "0" is the value MsgModelMapper.queryModelList treats as the contact list; the
	 * optional first parameter narrows it to one owner. The reply is the list's toString, "[]"
	 * when parsing fails first.
	 */
	public void getMsgModelList(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		MsgModel msgModel = new MsgModel();
		msgModel.setGroup("0");
		List<MsgModel> lists = new ArrayList<MsgModel>();
		try {
			JSONArray newArray = new JSONArray(array.optString(1));
			if(newArray.length()>0){
				String myUserId = newArray.getString(0);
				msgModel.setMyUserId(myUserId);
			}
			lists = msgModelService.queryModelList(msgModel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSUtil.execCallback(pWebview, CallBackID, lists.toString(), JSUtil.OK, false);
	}

	/**
	 * Expects [pageNumber, lineNumber, userId?, imType?], the last two read only when present.
	 * Flag "0" enables limit and offset, order "0" sorts newest first and group "1" selects the
	 * chat-record branch in MsgModelMapper. Too few arguments reply with an empty Page.
	 */
	public void getChatRecord(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		int len = array.length();
		Page result = new Page();
		if(len > 1)
		{
			try {
				JSONArray newArray = new JSONArray(array.optString(1));
				MsgModel msgModel = new MsgModel();
				String pageNumber = newArray.getString(0);
				String lineNumber = newArray.getString(1);
				int newLen = newArray.length();
				if(newLen > 2){
					String userId = newArray.getString(2);
					msgModel.setUserId(userId);
				}
				if(newLen > 3){
					int imType = newArray.getInt(3);
					msgModel.setImType(imType);
				}
				// Integer.valueOf parses the two strings, so "2" and "20" give page 2 with 20
				// lines.
				Page page = new Page(Integer.valueOf(pageNumber),Integer.valueOf(lineNumber));
				msgModel.setFlag("0");
				msgModel.setOrder("0");
				msgModel.setGroup("1");
				result = msgModelService.getPageList(msgModel,page);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		JSUtil.execCallback(pWebview, CallBackID, result.toString(), JSUtil.OK, false);
	}
	
	/**
	 * Only exactly two entries, [msgId, content], fill the model; other lengths still call update
	 * with an empty model. The reply is "ok" regardless of the update's result.
	 */
	public void updateStatus(IWebview pWebview,JSONArray array){
		String CallBackID = array.optString(0);
		String str = "ok";
		try {
			JSONArray newArray = new JSONArray(array.optString(1));
			MsgModel msgModel = new MsgModel();
			if(newArray.length() == 2){
				String msgId = newArray.getString(0);	
				String content = newArray.getString(1);
				msgModel.setMsgId(msgId);
				msgModel.setContent(content);
			}
			msgModelService.update(msgModel);
		}catch (JSONException e){
			e.printStackTrace();
		}
		
		JSUtil.execCallback(pWebview, CallBackID, str, JSUtil.OK, false);
	}
	
}
