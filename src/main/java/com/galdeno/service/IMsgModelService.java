/*
 * Message store contract: the shared CRUD operations plus batch insert of several messages.
 */
package com.galdeno.service;

import com.galdeno.entity.MsgModel;

import java.util.List;

public interface IMsgModelService extends IBaseService<MsgModel> {
	
	public void insertBatch(List<MsgModel> msgModelList);
	
}
