/*
 * Shows one order's details. The header fields come from the launching Intent and from the session
 * user name. The item rows are requested from the server by order number and added when the
 * response reaches handle. onCreate must call initViews before loadOrderDetail, because the
 * request needs orderService and orderNo, and the rows are added to itemsContainer, all of which
 * initViews sets.
 */
package com.obbedor.wise.seller.activity.pay;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.OrderService;
import com.obbedor.wise.seller.views.OrderItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缴费详情
 */
public class OrderDetailActivity extends BaseActivity {

	private String tag = "ReceivePayablesListActivity";
	private TitleBarView titleBar = null;
	private FormEditText contactNameEdit = null;
	private FormEditText orderNoEdit = null;
	private FormEditText timeEdit = null;
	private FormEditText payStatusEdit = null;
	private LinearLayout itemsContainer = null;
	/**
	 * Set from the "orderNo" extra in initViews. Until then it is the empty string, and after that
	 * it is null if the extra was not passed.
	 */
	String orderNo = "";

	private OrderService orderService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_order_detail);
		initViews();
		loadOrderDetail();
	}

	private void initViews() {
		orderService = new OrderService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("订单详情");

		// These extra keys must match the ones OrderListActivity puts: "orderNo", "Time" and
		// "PayStatusDes".
		orderNo = getIntent().getStringExtra("orderNo");
		String time = getIntent().getStringExtra("Time");
		String payStatusDes = getIntent().getStringExtra("PayStatusDes");

		contactNameEdit = (FormEditText) findViewById(R.id.contact_name);
		orderNoEdit = (FormEditText) findViewById(R.id.order_no);
		timeEdit = (FormEditText) findViewById(R.id.time);
		payStatusEdit = (FormEditText) findViewById(R.id.pay_status);
		itemsContainer = (LinearLayout) findViewById(R.id.p_items);

		// The contact name is the session's user name, not a value taken from the order.
		contactNameEdit.setText(AppSession.getInstance().getUserName());
		orderNoEdit.setText(orderNo);
		timeEdit.setText(time);
		payStatusEdit.setText(payStatusDes);

	}

	/**
	 * 加载订单详情
	 */
	public void loadOrderDetail() {
		try {
			// Nothing is returned here; the server's answer arrives later in handle. If building
			// the request throws, the error is only logged, and the screen keeps its header fields
			// with no item rows.
			orderService.requestOrderDetail(orderNo,
					getString(R.string.order_url));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each element must have the string fields name, type, startData, endDate and price. A missing
	 * key makes getString throw, which stops the loop and leaves the earlier rows in place. The
	 * exception goes up to handle, which logs it.
	 */
	public void showOrderItems(JSONArray list) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			JSONObject jsonObject = list.getJSONObject(i);

			OrderItemView orderItemView = new OrderItemView(this);
			itemsContainer.addView(orderItemView.createView(
					jsonObject.getString("name"),
					jsonObject.getString("type"),
					jsonObject.getString("startData"),
					jsonObject.getString("endDate"),
					jsonObject.getString("price"), true));
		}
	}

	@Override
	public void handle(Object result, MessageType type) {
		try {
			if (result instanceof ServerResponse) {
				JSONObject json = ((ServerResponse) result).getJson();
				// STATUS "1" shows the rows. Any other STATUS alerts MSG or, failing that,
				// Message, and shows nothing if neither is present. With no STATUS, Message is
				// read directly, so a missing Message throws and is caught below.
				if (json.has("STATUS")) {// 请求订单接口
					if ("1".equals(json.getString("STATUS"))) {
						JSONObject dataJson = json.getJSONObject("DATA");
						showOrderItems(dataJson.getJSONArray("orderDetailList"));
					} else {
						if (json.has("MSG"))
							alert(json.getString("MSG"));
						else if (json.has("Message"))
							alert(json.getString("Message"));
					}
				} else {
					alert(json.getString("Message"));
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
			return;
		}
	}

}
