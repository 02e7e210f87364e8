/*
 * Stores chat messages through MsgModelMapper and skips a fixed set of message types. save fills
 * in a missing time and message id before writing. insertBatch runs each item through save.
 * getPageList reads a page and, for each unread message of type 1 on it, sends a P2P_READ through
 * the TimService singleton.
 */
package com.galdeno.service.impl;

import com.galdeno.entity.MsgModel;
import com.galdeno.entity.Page;
import com.galdeno.mapper.MsgModelMapper;
import com.galdeno.service.IMsgModelService;
import com.lanlevio.TimService;
import com.lanlevio.protocol.MessagesType;
import com.utils.DateUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MsgModelService extends BaseService<MsgModel> implements IMsgModelService{
	private MsgModelMapper mapper = new MsgModelMapper();

	@Override
	public void save(MsgModel msgModel) {
		int imType = msgModel.getImType();

		// imType is compared as text, so only the values 7, 8, 9, 10, 12, 13 and 14 are dropped
		// without a write, and the caller is not told.
		if (
				Arrays.asList("7","8","9","10","12","13","14").contains(String.valueOf(imType))
			) {
			// 这些消息类型不存储
		} else{
			if (msgModel.getTime() == null) {
				// Keeps the first ten characters of getMillis; a 13-digit millisecond count such
				// as 1700000000123 becomes 1700000000, a value in seconds.
				String time = String.valueOf(DateUtil.getMillis(new Date())).substring(0, 10);
				msgModel.setTime(time);
			}
			// A null or empty id is replaced with a random UUID, so each stored row has an id for
			// later update and queryModelById lookups.
			if (msgModel.getMsgId() == null || "".equals(msgModel.getMsgId())) {
				msgModel.setMsgId(UUID.randomUUID().toString());
				System.out.println("没有消息主键" + msgModel.getContent());
			}
			mapper.save(msgModel);
		}
	}

	@Override
	public MsgModel queryModelById(MsgModel msgModel) {
		return mapper.queryModelById(msgModel);
	}

	@Override
	public int update(MsgModel msgModel) {
		return mapper.update(msgModel);
	}

	@Override
	public int delete(MsgModel msgModel) {
		return mapper.delete(msgModel);
	}
	
	@Override
	public void insertBatch(List<MsgModel> msgModelList) {
		// Each item goes through save, so the type filter and the time and id defaults apply to
		// every element.
		for (MsgModel msgModel : msgModelList) {
			this.save(msgModel);
		}
	}


	@Override
	public List<MsgModel> queryModelList(MsgModel msgModel) {
		return mapper.queryModelList(msgModel, null);
	}

	@Override
	public Page getPageList(MsgModel msgModel, Page page) {
		Page p = this.mapper.getPageList(msgModel,page);

		List<MsgModel> list = (List<MsgModel>)p.getResult();

		if(list !=null){
			for(MsgModel mm : list){
				// Each unread incoming message on the page sends its own read notice, addressed to
				// its userId and carrying its msgId.
				if(mm.getIsRead()==0 && mm.getType()==1){
					TimService.build().send(MessagesType.P2P_READ,mm.getUserId(),mm.getMsgId());
				}
			}
		}

		return p;
	}
}
