package com.galdeno.mapper;

import com.galdeno.entity.Page;

import java.util.List;

/**
 * Default no-op implementations. save returns 0, queryModelById echoes its argument,
 * queryModelList returns null, and getPageList returns the page unchanged.
 */
public abstract class BaseMapper<R> {
	/**
	 * 添加模型
	 * @param entity
	 */
	public long save(R entity) {
		return 0;
	}

	/**
	 * 根据模型的id来查找模型
	 * @param entity
	 * @return
	 */
	public R queryModelById(R entity) {
		return entity;
	}

	/**
	 * 根据模型条件来查找模型集合
	 * @param entity
	 * @return
	 */
	public List<R> queryModelList(R entity,Page page){
		return null;
	}
	
	/**
	 * 更新模型
	 * @param entity
	 * @return
	 */
	public int update(R entity) {
		return 0;
	}
	
	/**
	 * 删除模型
	 * @param entity
	 * @return
	 */
	public int delete(R entity) {
		return 0;
	}
	
	/**
	 * 获取分页信息
	 * @param r
	 * @return
	 */
	public Page getPageList(R r,Page page) {
		return page;
	}
	
	public void cleanTable(){}
}
