package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

/**
 * 商品
 * The product screen keeps one for its requests; it has no call of its own yet.
 */
public class MerchandiseService extends BaseService {

	public MerchandiseService(BaseActivity activity) {
		super(activity);
	}
}
