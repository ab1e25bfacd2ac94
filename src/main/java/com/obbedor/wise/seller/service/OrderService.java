package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 产品订单
 * The account's paid-service orders, kept by the server: create one, list them, read one. The
 * order server answers with STATUS ("1" = done), MSG and DATA. The orderUrl argument names that
 * server in the screens; the requests go to the app's server.
 */
public class OrderService extends BaseService {
	private static final String ACT_CREATE_ORDER = "OrderBusiness.CreateOrder";
	private static final String ACT_ORDER_LIST = "OrderBusiness.QueryOrderList";
	private static final String ACT_ORDER_DETAIL = "OrderBusiness.QueryOrderDetail";

	public OrderService(BaseActivity activity) {
		super(activity);
	}

	public void createOrder(String userId, String contactCode, String userNum, String years, String amount,
			String orderUrl) throws JSONException {
		remote(ACT_CREATE_ORDER, Params.of("UserId", userId, "ContactCode", contactCode, "UserNum", userNum,
				"ProYears", years, "ProSum", amount));
	}

	public void requestOrders(String userId, String orderUrl, int pageNo, int pageSize) throws JSONException {
		remote(ACT_ORDER_LIST, Params.of("UserId", userId, "CurPage", pageNo, "PageSize", pageSize));
	}

	public void requestOrderDetail(String orderNo, String orderUrl) throws JSONException {
		remote(ACT_ORDER_DETAIL, Params.of("OrderNo", orderNo));
	}
}
