/*
 * Token store contract that adds reading back the single saved token.
 */
package com.galdeno.service;

import com.galdeno.entity.TokenInfo;

public interface ITokenInfoService extends IBaseService<TokenInfo> {
	
	public void save(TokenInfo tokenInfo);

	public TokenInfo getTokenInfo();
}
