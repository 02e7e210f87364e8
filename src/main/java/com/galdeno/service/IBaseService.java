package com.galdeno.service;

import com.galdeno.entity.Page;

import java.util.List;

/**
 * Common store operations; each method takes an entity as both the lookup key and the data.
 */
public interface IBaseService<R> {
	
	/**
	 * 保存
	 * @param r
	 */
	public void save(R r);
	
	/**
	 * 查询
	 * @param r
	 * @return
	 */
	public R queryModelById(R r);
	
	/**
	 * 查询列表
	 * @param r
	 * @return
	 */
	public List<R> queryModelList(R r);
	
	/**
	 * 更新
	 * @param r
	 * @return
	 */
	public int update(R r);
	
	
	/**
	 * 删除
	 * @param r
	 * @return
	 */
	public int delete(R r);


	/**
	 * 支持分页
	 * @param r
	 * @return
	 */
	public Page getPageList(R r,Page de);

	
}
