/*
 * Forwards save and id lookup to UserInfoMapper; the other operations keep the BaseService
 * defaults, such as a null list and 0 for update.
 */
package com.galdeno.service.impl;

import com.galdeno.entity.UserInfo;
import com.galdeno.mapper.UserInfoMapper;
import com.galdeno.service.IUserInfoService;

public class UserInfoService extends BaseService<UserInfo> implements IUserInfoService {

	private UserInfoMapper userInfoMapper = new UserInfoMapper();

	@Override
	public void save(UserInfo userInfo) {
		userInfoMapper.save(userInfo);
	}

	@Override
	public UserInfo queryModelById(UserInfo userInfo) {
		return userInfoMapper.queryModelById(userInfo);
	}
}
