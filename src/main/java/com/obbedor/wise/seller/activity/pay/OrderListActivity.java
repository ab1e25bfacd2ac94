/*
 * Shows a paged list of the user's orders on top of BaseListActivity. requestData asks
 * OrderService for page pageNo, and handle passes the returned array to showOrders. showOrders
 * copies each order's fields named in prepareViews into a map in dataList, then refreshes the
 * adapter, the paging flags and the scroll position. Tapping a row opens OrderDetailActivity with
 * that order's number, time and pay status. onCreate calls initScreen first, because requestData
 * uses the orderService created there.
 */
package com.obbedor.wise.seller.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MapUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.OrderListAdapter;
import com.obbedor.wise.seller.service.OrderService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缴费记录
 */
public class OrderListActivity extends BaseListActivity {

	private String tag = "ReceivePayablesListActivity";
	private TitleBarView titleBar = null;
	private OrderService orderService;

	private void initScreen() {
		orderService = new OrderService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("缴费记录");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on positions past the end of dataList are ignored.
		if (position < dataList.size()) {

			// showOrders stores only the keys present in the JSON, so an order without
			// KEY_ORDER_NO makes toString throw here.
			String orderNo = dataList.get(position)
					.get(OrderListAdapter.KEY_ORDER_NO).toString();
			String time = MapUtil.getMapString(dataList.get(position),
					OrderListAdapter.KEY_TIME);
			// A purely numeric time is converted with DateUtil before it is passed on. Other
			// strings are passed as they are.
			if (StringUtils.isNumeric(time))
				time = DateUtil.formatDate(Long.valueOf(time));
			String payStatusDes = MapUtil.getMapString(
					dataList.get(position),
					OrderListAdapter.KEY_PAY_STATUS);
			Intent intent = new Intent();
			intent.setClass(this, OrderDetailActivity.class);
			// These keys are the ones OrderDetailActivity reads in initViews.
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("Time", time);
			intent.putExtra("PayStatusDes", payStatusDes);
			startActivity(intent);
		}
	}

	@Override
	public void showEmptyState(boolean isEmpty) {
		if (isEmpty) {
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	public void showOrders(JSONArray list) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			Map<String, Object> data = new HashMap<String, Object>();
			// Only the keys in fieldNames are copied, and a missing key is left out of the map.
			// JSON null prints as "null", so it is stored as "". For example, {"name":null} gives
			// name "".
			for (String fieldName : (List<String>) fieldNames) {
				if (list.getJSONObject(i).has(fieldName)) {
					Object obj = list.getJSONObject(i).get(fieldName);
					if (obj != null && !"null".equals(obj.toString()))
						data.put(fieldName, obj);
					else
						data.put(fieldName, "");
				}
			}
			dataList.add(data);
		}

		// A full page of exactly PAGE_SIZE orders means there may be more to load. When the total
		// is an exact multiple of PAGE_SIZE, one further request returns an empty page, and that
		// sets hasMore to false.
		if (list.length() == AppConstants.PAGE_SIZE) {// 继续加载下一页
			hasMore = true;
		} else {
			hasMore = false;
		}
		listView.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		listView.setVisibility(View.VISIBLE);
		if (pageNo > 1) {// 修改选择位置
			listView.setSelection(totalCount - headerCount + 2);
		}

		// A count of 1 is treated as no data, so the list is expected to hold one row besides the
		// orders.
		if (listView.getCount() == 1) {// 显示没有数据
			showEmptyState(true);
		} else {
			showEmptyState(false);
		}

		// Later pages scroll back to lastPosition, which is the last row of the previous load.
		if (pageNo == 1) {
			loadData();
		} else {
			listView.setSelectionFromTop(lastPosition, 0);
		}

		// For example, 20 rows in the adapter give lastPosition 19.
		lastPosition = adapter.getCount() - 1;

		// When refreshing is off, loading more is turned off whatever the page size.
		if (!refreshable) {
			hasMore = false;
			pullDownView.disableLoadMore();
		}
		endPage();
	}

	@Override
	public void handle(Object result, MessageType type) {
		try {
			if (result instanceof ServerResponse) {
				JSONObject json = ((ServerResponse) result).getJson();
				// Uses the same STATUS, MSG and Message handling as OrderDetailActivity.handle.
				if (json.has("STATUS")) {// 请求订单接口
					if ("1".equals(json.getString("STATUS"))) {
						JSONObject dataJson = json.getJSONObject("DATA");
						showOrders(dataJson.getJSONArray("orderList"));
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		requestData();
	}

	@Override
	public int getLayoutId() {
		return R.layout.buy_record_list;
	}

	@Override
	public void requestData() {
		try {
			// Requests page pageNo for the session user id; the answer comes back to handle.
			orderService.requestOrders(AppSession.getInstance().getUserId(),
					getString(R.string.order_url), pageNo,
					AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public ArrayAdapter createAdapter() {
		return new OrderListAdapter(this, dataList);
	}

	@Override
	public void prepareViews() {
		// The adapter reads rows by these keys, and showOrders copies only these keys.
		fieldNames.add(OrderListAdapter.KEY_NAME);
		fieldNames.add(OrderListAdapter.KEY_TIME);
		fieldNames.add(OrderListAdapter.KEY_ORDER_NO);
		fieldNames.add(OrderListAdapter.KEY_CONTACT);
		fieldNames.add(OrderListAdapter.KEY_AMOUNT);
		fieldNames.add(OrderListAdapter.KEY_COUNT);
		fieldNames.add(OrderListAdapter.KEY_PAY_STATUS);
	}

	@Override
	public void reload() {
		super.reload();
	}
}
