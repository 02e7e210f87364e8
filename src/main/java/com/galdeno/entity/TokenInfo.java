/*
 * Pairs a user id, fixed once built, with a chat token that setToken may replace later; the id has
 * no setter.
 */
package com.galdeno.entity;

/**
 * The logged-in user's id and chat token.
 */
public class TokenInfo {
	private String userId;
	private String token;

	public TokenInfo(String userId, String token) {
		this.userId = userId;
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
