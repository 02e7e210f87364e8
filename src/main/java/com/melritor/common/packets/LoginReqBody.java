package com.melritor.common.packets;

/**
 * Login request: the user id as loginname and the stored token as password.
 */
public class LoginReqBody extends BaseBody {
	private String loginname;
	private String password;

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
