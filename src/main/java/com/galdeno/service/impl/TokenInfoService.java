/*
 * Keeps at most one token record: save updates the record in place, and if no row changes it
 * empties the table and inserts a new one. getTokenInfo returns a record only when exactly one row
 * is stored.
 */
package com.galdeno.service.impl;

import com.galdeno.entity.TokenInfo;
import com.galdeno.mapper.TokenInfoMapper;
import com.galdeno.service.ITokenInfoService;

import java.util.List;

public class TokenInfoService extends BaseService<TokenInfo> implements ITokenInfoService {
	private TokenInfoMapper tokenInfoMapper = new TokenInfoMapper();

	@Override
	public void save(TokenInfo tokenInfo) {
		int i = tokenInfoMapper.update(tokenInfo);
		// Zero rows updated means no matching row, so the table is cleared before the insert and
		// ends up with a single row.
		if (i <= 0) {
			tokenInfoMapper.cleanTable();
			tokenInfoMapper.save(tokenInfo);
		}
	}

	@Override
	public int delete(TokenInfo tokenInfo) {
		return tokenInfoMapper.delete(tokenInfo);
	}

	@Override
	public TokenInfo queryModelById(TokenInfo tokenInfo) {
		return tokenInfoMapper.queryModelById(tokenInfo);
	}

	@Override
	public TokenInfo getTokenInfo() {
		List<TokenInfo> tokenInfos = tokenInfoMapper.queryModelList(null, null);
		TokenInfo tokenInfo = null;
		// Zero rows, or more than one, give null.
		if (tokenInfos.size() == 1) {
			tokenInfo = tokenInfos.get(0);
		}

		return tokenInfo;
	}
}
