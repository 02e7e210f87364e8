/*
 * User store contract using only the shared CRUD operations from IBaseService.
 */
package com.galdeno.service;

import com.galdeno.entity.UserInfo;

public interface IUserInfoService extends IBaseService<UserInfo> {
	
}
