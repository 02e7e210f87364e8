package com.galdeno.entity;

/**
 * A contact's name and avatar, shown with the contact's messages.
 */
public class UserInfo {
	private String userId;
	private String realName;
	private String headImg;

	public UserInfo(String userId, String realName, String headImg) {
		this.userId = userId;
		this.realName = realName;
		this.headImg = headImg;
	}

	public String getUserId() {
		return userId;
	}

	public String getRealName() {
		return realName;
	}

	public String getHeadImg() {
		return headImg;
	}
}
