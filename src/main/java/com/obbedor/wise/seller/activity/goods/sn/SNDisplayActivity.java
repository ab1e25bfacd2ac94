/*
 * Shows the serial numbers attached to one business detail line. initData reads the product, the
 * business ids and the flags from the Intent, and queryDetail then asks BorrowInService for
 * inventory serials, using WarehouseId, when isInvertory is set, or for bill serials with IsIO and
 * BillIsOpenIO otherwise. handle fills the list from the Data array of a successful
 * ACTION_QUERY_BILL_SN response or shows the empty view. onCreate sets the layout, then runs
 * initViews and then initData, in that order.
 */
package com.obbedor.wise.seller.activity.goods.sn;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.SnDisplayAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 此类用于显示序列号信息
 */
public class SNDisplayActivity extends BaseActivity {
	/**
	 * 页头
	 */
	private TitleBarView titleBar = null;
	/**
	 * 产品名称
	 */
	private TextView productNameView = null;
	/**
	 * 序列号ListView
	 */
	private ListView listView = null;
	/**
	 * 产品ID
	 */
	private String productId = "";
	/**
	 * 序列号管理Service
	 */
	BorrowInService snService = null;
	/**
	 * 当前业务明细id
	 */
	private String busiDetailId = "";
	
	private String busiId = "";
	
	private String productName = "";
	
	/**
	 * 序列号适配器
	 */
	SnDisplayAdapter adapter = null;
	/**
	 * 序列号JsonArray对象
	 */
	JSONArray dataArray = new JSONArray();
	/**
	 * Shown in place of the list when the Data array is empty.
	 */
	ImageView emptyView = null;
	/**
	 * 是否从盘点中查看序列号
	 */
	private boolean isInvertory = false;
	/**
	 * 是否是出库开关为true出库关闭为false出库
	 */
	private boolean isIO = false;
	/**
	 * Read from the Intent with default 0 and passed unchanged to queryBillSn.
	 */
	private int billIsOpenIO = 0;

	/*
	 * 初始化控件
	 */
	public void initViews() {
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		productNameView = (TextView) findViewById(R.id.productName);
		listView = (ListView) findViewById(R.id.list_view);
		emptyView = (ImageView) findViewById(R.id.llNoDataRoot);
		productNameView.setVisibility(View.VISIBLE);
	}
	public void setEmptyState(boolean isEmpty){
		// Exactly one of the list and the empty view is visible after either branch.
		if(isEmpty){
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}
	/*
	 * 初始化参数并查询数据列表
	 */
	public void initData() {
		titleBar.setTitle("\u5e8f\u5217\u53f7");
		// Missing extras fall back to false, 0 and false; the string extras become null.
		isIO = this.getIntent().getBooleanExtra("IsIO", false);
		billIsOpenIO = this.getIntent().getIntExtra("BillIsOpenIO", 0);
		isInvertory = this.getIntent().getBooleanExtra("isInvertory", false);
		productId = getIntent().getStringExtra("ProductId");
		busiDetailId = getIntent().getStringExtra("BusiDetailId");
		busiId = getIntent().getStringExtra("BusiId");
		productName = getIntent().getStringExtra("ProductName");
		productNameView.setText(productName);
		snService = new BorrowInService(this);
		// The query starts as soon as init ends, so snService and the fields above must already be
		// set.
		queryDetail();
	}

	/**
	 * 查询序列号列表
	 */
	public void queryDetail() {
		try {
			// Only the inventory path reads WarehouseId, and it reads it at query time rather than
			// in initData.
			if(this.isInvertory){
				String warehouseId = getIntent().getStringExtra("WarehouseId");
				snService.queryInventorySn(warehouseId, productId, busiId, busiDetailId);
			}else {
				snService.queryBillSn(productId, busiId, busiDetailId, isIO,billIsOpenIO);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 消息处理(non-Javadoc)
	 * 
	 * @see com.obbedor.app.core.activity.BaseActivity#handle(java.lang.Object,
	 * com.obbedor.app.core.common.MessageType)
	 */
	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
			if (obj instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) obj;
				if (response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
					// A new adapter is built for each response. An empty array only swaps in the
					// empty view and leaves the old adapter on the list.
					if (BorrowInService.ACTION_QUERY_BILL_SN.equals(response.getAction())) {
						dataArray = response.getJson().getJSONArray("Data");
						if(dataArray==null){
							setEmptyState(true);
						}else if(dataArray.length()==0){
							setEmptyState(true);
						}else{
							setEmptyState(false);
							// isInvertory is passed to the adapter along with the rows.
							adapter = new SnDisplayAdapter(this, dataArray,isInvertory);
							listView.setAdapter(adapter);
						}
					}
				} else {
					sendMessageToActivity(response.getJson().getString(
							ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews finds its views, and initViews must run before
		// initData, which writes to titleBar and productNameView.
		setContentView(R.layout.sn_display_list);
		initViews();
		initData();
	}
}
