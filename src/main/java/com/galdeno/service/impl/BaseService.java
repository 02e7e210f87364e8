/*
 * Default IBaseService implementation whose methods do nothing: save ignores its input,
 * queryModelById and getPageList return their argument, queryModelList returns null, and update
 * and delete report 0 rows.
 */
package com.galdeno.service.impl;

import com.galdeno.entity.Page;
import com.galdeno.service.IBaseService;

import java.util.List;

public abstract class BaseService<R> implements IBaseService<R> {
	
	@Override
	public void save(R r) {
	}

	@Override
	public R queryModelById(R r) {
		return r;
	}

	@Override
	public List<R> queryModelList(R r) {
		return null;
	}

	@Override
	public int update(R r) {
		return 0;
	}

	@Override
	public int delete(R r) {
		return 0;
	}

	@Override
	public Page getPageList(R r, Page page) {
		return page;
	}




}
