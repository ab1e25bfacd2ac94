package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.ProductClassLDBusiness;

import org.json.JSONException;

/**
 * 商品分类
 * The product classes under one parent class (ProductClassLDBusiness).
 */
public class ProductClassService extends BaseService {
	public static final String ACT_QUERY_PRODUCT_CLASS = "ProductClassBusiness.QueryProductClassList";

	public ProductClassService(BaseActivity activity) {
		super(activity);
	}

	public void queryProductClass(String parentClassId) throws JSONException {
		local(ACT_QUERY_PRODUCT_CLASS, new ProductClassLDBusiness(), "queryProductClassList",
				Params.of("ParentClassId", parentClassId));
	}
}
