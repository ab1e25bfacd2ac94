/*
 * Builds a return slip for goods lent out. On create it asks the service for a new business
 * number, the lending's detail and whether serial numbers are switched on, and each answer comes
 * back through handle, keyed by its action name. A detail answer is copied into itemArray as one
 * map of displayKeys values per line, and renderItems draws one row per map; the row's buttons and
 * watcher write the return count back into that map. With serials on, a row opens a serial picker
 * screen, and on coming back onResume uses the static needsRefresh and selectedSnCount to update
 * the row at position and merges the pick into the static snList. Saving checks every row's count
 * and serial count, then sends itemArray and snList to saveReturn; a successful reply clears
 * snList and closes the page.
 */
package com.obbedor.wise.seller.activity.goods.borrow.out;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FromDataPicker;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowItemKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增归还单
 */
public class BorrowOutReturnSaveActivity extends BaseActivity {
	private String tag = "BorrowInReturnSaveActivity";
	/**
	 * Read in onResume, which applies the pending serial pick and resets it to false; nothing in
	 * this class sets it to true.
	 */
	public static boolean needsRefresh = false;
	/**
	 * Scratch text shared by renderItems and validateAndSave; each row overwrites it, so it only
	 * means something while that row is being handled.
	 */
	public static String returnAmount = "";
	public static JSONArray pendingSnArray = null;
	public static int currentQty = 0;
	/**
	 * Number of serials picked on the last trip to the picker; onResume copies it into the row's
	 * amount box and its SN_COUNT. Nothing in this class assigns it.
	 */
	public static int selectedSnCount = 0;
	BorrowInService bService = null;
	/**
	 * Every serial chosen for this return across all rows, as JSON objects carrying ProductId and
	 * BusiDetailId. It is loaded from the lending's serial list when serials are on, rebuilt by
	 * mergeSnList and sent with the save. Being static, it outlives this screen unless the
	 * successful-return path sets it to null.
	 */
	static JSONArray snList = null;
	/**
	 * Set in onCreate before initView; used as the Toast context.
	 */
	private Context context = null;
	private TitleBarView title = null;

	/**
	 * From the "Id" extra; when not empty, bindDetail keeps only the detail line whose DETAIL_ID
	 * equals it, so the return covers that single line instead of the whole lending.
	 */
	private String borrowId = "";
	/**
	 * From the "LendId" extra; keys the detail and serial queries and is sent with the save.
	 */
	private String lendId = "";
	private String lendOrderId = "";
	/** the lending's client, whom the return names */
	private String sourceId = "";
	/**
	 * From the "WarehouseId" extra; passed to the serial picker and to saveReturn.
	 */
	String warehouseId = "";

	/**
	 * 商品信息集合
	 */
	List itemArray = new ArrayList();
	
	/**
	 * 0：按正常，1：按序列号，2：选填序列号
	 */
	int product_isopen_sn = 0;
	
	/**
	 * 所有的商品行View集合
	 */
	List viewArray = null;
	
	/**
	 * Index in itemArray and viewArray of the row whose serials are being picked;
	 * SelectSnClickListener sets it before the picker opens, and onResume and setItemCount read it
	 * after it closes.
	 */
	int position = 0;
	
	View viewItem = null;

	String warehouseName = "";
	
	//当前选中的商品ID
	String select_product_id = "";
	//当前选中的商品BusiDetailId
	String mSelectDetailId = "";

	/**
	 * 商品明细需要读取的字段
	 */
	public List displayKeys = new ArrayList();
	
	/**
	 * Stores on the row at position how many serials it now has; validateAndSave compares this
	 * SN_COUNT with the return count. position must be a valid index into itemArray.
	 */
	private void setItemCount(int sn_array_len) {
		Map itemMap = (Map)itemArray.get(position);
		itemMap.put(BorrowFieldKeys.SN_COUNT, sn_array_len);
	}

	/**
	 * 更新指定明细的归还数量
	 * @param productId 明细ID
	 * @param productNumber  归还数量
	 */
	final void updateReturnAmount(String productId, String productNumber){
		// Linear search by DETAIL_ID: the first match gets the new count as text and the loop
		// stops, so a later row with the same DETAIL_ID is never touched; with no match nothing
		// changes.
		int len= itemArray.size();
		for(int i=0;i<len;i++){
			Map p = (Map)itemArray.get(i);
			if(p.get(BorrowItemKeys.DETAIL_ID).toString().equals(productId)){
				p.put(BorrowItemKeys.RETURN_COUNT,productNumber);
				break;
			}
		}
	}

	/**
	 * 判断数据合法性
	 */
	final void validateAndSave() {
		// Exceptions from the checks or from the save request are printed and dropped here, with
		// no message shown.
		try {
			int len = itemArray.size();
			for (int i = 0; i < len; i++) {
				Map p = (Map) itemArray.get(i);
				// Rows have RETURN_COUNT once renderItems has drawn them. The checks stop at the
				// first failing row with an alert and nothing is sent.
				if(p.containsKey(BorrowItemKeys.RETURN_COUNT)){
					returnAmount = p.get(BorrowItemKeys.RETURN_COUNT).toString();
					String name = p.get(BorrowItemKeys.PRODUCT_NAME).toString();
					String type = p.get(BorrowItemKeys.IS_DECIMAL).toString();


					if (StringUtils.isEmpty(returnAmount)){
						alert("请检查归还数量是否填写完整！");
						return;
					}

					// Only the exact text "0" is caught here; other spellings of zero such as
					// "0.0" get past this check.
					if(returnAmount.equals("0")){
						alert("归还数量不能为0！");
						return;
					}
					// IS_DECIMAL "0" marks a product counted in whole units, so a value like "2.5"
					// is refused for it.
					if("0".equals(type)){
						if(!DateUtil.isInteger(returnAmount)){
							alert("商品名称为："+name+" 的商品数量必须输入整数");
							return;
						}
					}
				}

				// Serial checks depend on the row's SN_TYPE: type 1 needs exactly as many serials
				// as the return count, while type 2 allows up to that many. Example: return 3 with
				// SN_COUNT 1 under type 1 asks for 2 more; SN_COUNT 5 under type 1 or 2 asks to
				// delete 2.
				if(isOpenSn){
					// currentQty是当前商品的数量
					currentQty = StringUtils.toInt(p.get(BorrowFieldKeys.PRODUCT_COUNT).toString());
					select_product_id = p.get(BorrowFieldKeys.PRODUCT_ID).toString();
					int sn_type = StringUtils.toInt(p.get(BorrowFieldKeys.SN_TYPE).toString());
					int sn_array_len = StringUtils.toInt(p.get(BorrowFieldKeys.SN_COUNT).toString());
					if (sn_type == 1 && sn_array_len < StringUtils.toInt(returnAmount)) {
						alert("请为"+p.get(BorrowFieldKeys.PRODUCT_NAME).toString()+"再添加"+(StringUtils.toInt(returnAmount)-sn_array_len)+"个序列号");
						return;
					}else if(sn_type == 1 && sn_array_len > StringUtils.toInt(returnAmount)){
						alert("请为"+p.get(BorrowFieldKeys.PRODUCT_NAME).toString()+"删除"+(sn_array_len-StringUtils.toInt(returnAmount))+"个序列号");
						return;
					}else if(sn_type == 2 && sn_array_len > StringUtils.toInt(returnAmount)){
						alert("请为"+p.get(BorrowFieldKeys.PRODUCT_NAME).toString()+"删除"+(sn_array_len-StringUtils.toInt(returnAmount))+"个序列号");
						return;
					}
				}
			}

			// Header fields are read only after every row has passed, straight from the form
			// widgets.
			String busiNo = ((FormEditText)findViewById(R.id.lendNo)).getText();
			String busiDate = ((FromDataPicker)findViewById(R.id.busiDate)).getText();
			String remark = ((EditText)findViewById(R.id.remark)).getText().toString();

			String sessionId = AppSession.getInstance().getSessionId();
			String accountId = AppSession.getInstance().getAccountId();
			String createUser = AppSession.getInstance().getUserId();
			List sns = new ArrayList();
			// snList is copied item by item into a plain list; a null snList, as when serials are
			// off, sends an empty list.
			for (int i = 0; snList != null && i < snList.length(); i++) sns.add(snList.get(i));
			// The reply arrives later in handle as ACT_BorrowOut_Return; this call does not close
			// the page itself.
			bService.saveReturn(warehouseId, busiNo, lendId, sourceId, busiDate, "", remark, createUser,
					AppSession.getInstance().getUserName(), sessionId, itemArray, sns);

			// Drops any serial pick that onResume has not merged yet.
			snJSONArray = null;
		}catch (Exception ignored) {
			ignored.printStackTrace();

		}
	}
	
	

	/**
	 * Rebuilds the rows from scratch: old views are removed and viewArray is replaced, so
	 * viewArray and itemArray share indices.
	 */
	private void renderItems() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.listView);
		ll.removeAllViews();

		this.viewArray = new ArrayList();

		int len = itemArray.size();
		for (int i = 0; i < len; i++) {
			View viewItem = getLayoutInflater().inflate(R.layout.borrow_return_merchandise_list_item, null);
			viewArray.add(viewItem);
			Map p = (Map) itemArray.get(i);
			// This field is overwritten on every row, so after the loop it holds the last row's
			// mode.
			product_isopen_sn = StringUtils.toInt(p.get(CommonFieldKeys.IS_OPEN_SN).toString());
			
			((TextView) viewItem.findViewById(R.id.productName)).setText(String.valueOf(p.get(BorrowItemKeys.PRODUCT_NAME)));// 商品名称
			((TextView) viewItem.findViewById(R.id.productCode)).setText(String.valueOf(p.get(BorrowItemKeys.PRODUCT_CODE)));// 商品条码
			((TextView) viewItem.findViewById(R.id.product_id)).setText(p.get(BorrowItemKeys.PRODUCT_ID).toString());// 商品ID
			((TextView) viewItem.findViewById(R.id.curStoreCount)).setText(p.get(BorrowItemKeys.CUR_STORE_COUNT).toString());// 当前可还数量

			// Holds the row's DETAIL_ID, which the long-press handler uses to find and remove the
			// row's map.
			String product_id = p.get(BorrowItemKeys.DETAIL_ID).toString();

			final EditText amount = (EditText) viewItem.findViewById(R.id.amount); //归还数量
			// 把最大归还数设为输入内容
			returnAmount = p.get(BorrowFieldKeys.PRODUCT_COUNT).toString();
			final double _returnAmount =  Double.parseDouble(returnAmount);
			amount.setText(StringUtils.formatNumber(_returnAmount));
			// Stored before the watcher is attached, so the starting value reaches the map without
			// passing through AmountTextWatcher.
			p.put(BorrowItemKeys.RETURN_COUNT, amount.getText().toString());
			
			final Button short_btn = (Button) viewItem.findViewById(R.id.short_btn); // 缩小按钮
			final Button plus_btn = (Button) viewItem.findViewById(R.id.plus_btn); // 放大按钮

			// Each listener captures this row's map, box and limit, so rows never act on each
			// other's data.
			short_btn.setOnClickListener(new MinusClickListener(this, amount, p, _returnAmount));
			plus_btn.setOnClickListener(new PlusClickListener(this, amount, _returnAmount, p));

			// Attached after the initial setText, so filling the box above does not trigger it.
			amount.addTextChangedListener(new AmountTextWatcher(this, amount, _returnAmount, p));


			final LinearLayout list_main = (LinearLayout) viewItem.findViewById(R.id.list_main);
			final ImageView arrow_icon = (ImageView) viewItem.findViewById(R.id.arrow_icon);
			final Button select_sn_btn = (Button) viewItem.findViewById(R.id.select_sn_btn); //选择序列号

			
			//单个商品被点
			viewItem.setOnClickListener(new ItemClickListener(this, p, viewItem, select_sn_btn, arrow_icon, amount));
			
			final Button must_select_sn_btn = (Button) viewItem.findViewById(R.id.must_select_sn_btn); //必选序列号

			final LinearLayout  arrow_icon_ll  = (LinearLayout) viewItem.findViewById(R.id.arrow_icon_ll);
			// Rows use whatever isOpenSn holds when the detail answer arrives; a later
			// ACT_Config_Sn answer does not redraw them.
			if (!isOpenSn) {
				select_sn_btn.setVisibility(View.GONE);
				must_select_sn_btn.setVisibility(View.GONE);
				arrow_icon.setVisibility(View.GONE);
			}else{
				//0：正常模式，1：所有商品走序列号模式，2：自选序列号模式。
				must_select_sn_btn.setVisibility(View.VISIBLE);
				// Mode 1 shows only the must-pick button and makes the amount box unfocusable, so
				// its count changes only through serial picking. Mode 2 keeps plus and minus and
				// shows the arrow area. Mode 0 hides both serial buttons.
				switch (product_isopen_sn) {
				case 0: //正常模式
					select_sn_btn.setVisibility(View.GONE);
					must_select_sn_btn.setVisibility(View.GONE);
					short_btn.setVisibility(View.VISIBLE);
					amount.setFocusable(true);
					plus_btn.setVisibility(View.VISIBLE);
					arrow_icon_ll.setVisibility(View.GONE);
					break;
				case 1: //1：所有商品走序列号模式。
					select_sn_btn.setVisibility(View.GONE);
					must_select_sn_btn.setVisibility(View.VISIBLE);
					short_btn.setVisibility(View.GONE);
					amount.setFocusable(false);
					plus_btn.setVisibility(View.GONE);
					arrow_icon_ll.setVisibility(View.GONE);
					break;
				case 2: //2：自选序列号模式。
					must_select_sn_btn.setVisibility(View.GONE);
					short_btn.setVisibility(View.VISIBLE);
					plus_btn.setVisibility(View.VISIBLE);
					arrow_icon_ll.setVisibility(View.VISIBLE);
					amount.setFocusable(true);
					break;
				default:
					break;
				}
				
				//点击选择序列号按钮
				select_sn_btn.setOnClickListener(new SelectSnClickListener(this, p, i, amount));
				
				//必须序列号模式选择序列号
				must_select_sn_btn.setOnClickListener(new MustSelectSnClickListener(this, i, amount, p));
			}
			

			//长按删除商品
			viewItem.setOnLongClickListener(new ItemLongClickListener(this, product_id, ll, viewItem));

			ll.addView(viewItem);

		}
		
		
	}
	
	/**
	 * displayKeys and bService are set up before any query is sent, because bindDetail reads
	 * displayKeys and handle calls bService.
	 */
	private void initView() {
        this.addDisplayKeys();
		bService = new BorrowInService(this);

		title = (TitleBarView) findViewById(R.id.titleBar);

		lendId = getIntent().getStringExtra("LendId");
		borrowId = getIntent().getStringExtra("Id");
		warehouseId = getIntent().getStringExtra("WarehouseId");

		title.setTitle("归还单");

		this.queryIsOpenSn();

		((Button)findViewById(R.id.btnSave)).setOnClickListener(new SaveClickListener(this));
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(new CancelClickListener(this));

		title.backLayout.setOnClickListener(new BackClickListener(this));

		try{
	        String sessionId = AppSession.getInstance().getSessionId();
			String accountId = AppSession.getInstance().getAccountId();
			// Both replies come back through handle: the number fills lendNo and the detail builds
			// the rows.
			bService.queryBusiNo(ActionConstants.BORROW_RETURN, sessionId, accountId);
			bService.queryDetail(lendId);
		}catch(JSONException e){
			e.printStackTrace();
		}

		((FromDataPicker)findViewById(R.id.busiDate)).setText(DateUtil.getToday());//初始化日期控件
	}


	//把本次选择的序列号（snJSONArray）合并进snList，存储所有商品的序列号
	//同一商品同一明细的旧序列号会被替换
	private void mergeSnList() {
		// Example: snList holds A/d1, A/d2 and B/d3, and a pick for product A, detail d1 brings
		// two entries; the result keeps A/d2 and B/d3 and appends the two new ones. The pick is
		// appended only if its first entry belongs to select_product_id, so an empty pick just
		// removes that row's old serials.
		if (snList == null)
			snList = new JSONArray();

		// 新的snList
		JSONArray temList = new JSONArray();

		// With no pending pick, snList is only created empty and otherwise left unchanged.
		if (snJSONArray != null) {
			int len = snList.length();
			try {
				for (int i = 0; i < len; i++) {
					if (snList.length() != 0
							&& (!snList.getJSONObject(i).getString("ProductId").equals(select_product_id))) {
						temList.put(snList.getJSONObject(i));

					}else if(snList.length()!=0
							&&(snList.getJSONObject(i).getString("ProductId").equals(select_product_id))
							&&(!snList.getJSONObject(i).getString("BusiDetailId").equals(mSelectDetailId))){
						temList.put(snList.getJSONObject(i));
					}
				}
				int tem_len = snJSONArray.length();
				if(snJSONArray.length()!=0 && snJSONArray.getJSONObject(0).getString("ProductId").equals(select_product_id)){
					for (int j = 0; j < tem_len; j++) {
						temList.put(snJSONArray.getJSONObject(j));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			snList = temList;
			
			// Clearing the pick makes a second call change nothing.
			snJSONArray = null;
		}

	}
	
	/**
	 * Only these keys are copied from each detail line into the row maps; renderItems and
	 * validateAndSave read them from there.
	 */
	public void addDisplayKeys(){
        displayKeys.add(BorrowItemKeys.UNIT_NAME);
        displayKeys.add(BorrowItemKeys.PRODUCT_FORM);
        displayKeys.add(BorrowItemKeys.BORROW_COUNT);
        displayKeys.add(BorrowItemKeys.IS_DECIMAL);
        displayKeys.add(BorrowItemKeys.PRODUCT_CODE);

        displayKeys.add(BorrowItemKeys.RETURN_COUNT);//归还数量
        displayKeys.add(BorrowItemKeys.OUT_PRICE);
        displayKeys.add(BorrowItemKeys.OUT_AMOUNT);
        displayKeys.add(BorrowItemKeys.DETAIL_ID);
        displayKeys.add(BorrowItemKeys.PRODUCT_NAME);//商品名称
        displayKeys.add(BorrowItemKeys.PRODUCT_ID);
        displayKeys.add(BorrowItemKeys.CUR_STORE_COUNT);// 可还库存

        displayKeys.add(BorrowItemKeys.WAREHOUSE_ID);
        displayKeys.add(BorrowItemKeys.PRODUCT_UNIT_ID);
        displayKeys.add(BorrowFieldKeys.PRODUCT_COUNT);
        displayKeys.add(BorrowFieldKeys.RETURN_AMOUNT);
        displayKeys.add(BorrowFieldKeys.SN_TYPE);//序列号
        displayKeys.add(BorrowFieldKeys.SN_COUNT);//已选序列号个数

	}
    /**
     * Header fields are read with getString, which throws JSONException when one is missing;
     * handle then prints it and no rows are drawn.
     */
    public void bindDetail(ServerResponse response) throws JSONException {
        JSONObject jb = response.getData().getJSONObject(ServerResponse.KEY_DATA);

        ((FormEditText)findViewById(R.id.createUser)).setText(jb.getString(BorrowItemKeys.CREATE_USER));
        ((FormEditText)findViewById(R.id.createTime)).setText(jb.getString(BorrowItemKeys.CREATE_TIME));

        ((FormEditText)findViewById(R.id.client)).setText(jb.getString(BorrowItemKeys.CLIENT_NAME));

        warehouseName = jb.getString(BorrowFieldKeys.WAREHOUSE_NAME);
        ((FormEditText)findViewById(R.id.warehouse)).setText(warehouseName);

        lendOrderId = jb.getString(BorrowItemKeys.ORDER_ID);
        sourceId = jb.getString(BorrowFieldKeys.SOURCE_ID);

        JSONArray items = new JSONArray();
        if(!StringUtils.isEmpty(borrowId)){
            JSONArray jbItems = jb.getJSONArray(BorrowItemKeys.DETAIL_LIST);
            int len = jbItems.length();
            for(int i = 0;i<len;i++){
                if(jbItems.getJSONObject(i).getString(BorrowItemKeys.DETAIL_ID).equals(borrowId)){
                    items.put(jbItems.getJSONObject(i));
                    break;
                }
            }
        }else{
            // With no borrowId, every detail line of the lending becomes a row.
            items = jb.getJSONArray(BorrowItemKeys.DETAIL_LIST);
        }

        itemArray.clear();
        int len2 = items.length();
        for(int j = 0;j<len2;j++){
            Map p = new HashMap();
            // A key absent from the line is left out of the map, while a JSON null or the text
            // "null" becomes "", so present keys never hold null.
            for(String key : (List<String>)displayKeys){
                if(items.getJSONObject(j).has(key)){
                    Object obj = items.getJSONObject(j).get(key);
                    if(obj != null && !"null".equals(obj.toString())){
                        p.put(key, obj);
                    }else{
                        p.put(key, "");
                    }
                }
            }
            itemArray.add(p);
        }
        // Replaces all rows, including any amounts already typed.
        this.renderItems();
    }

    public void closePage(){
        finish();
    }
    
    public void bindLendNo(ServerResponse response) throws JSONException {
    	JSONObject jb = response.getData().getJSONObject(ServerResponse.KEY_DATA);
    	String busiNo = jb.getString(BorrowKeys.BUSI_NO);
    	((FormEditText)findViewById(R.id.lendNo)).setText(busiNo);
    }

	@Override
	public void handle(Object result, MessageType action) {
		try {

			if (result instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) result;
				
				if (response.getData().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if("ACT_BorrowOut_QueryDetail".equals(response.getAction())){
                        this.bindDetail(response);
                    }else if("ACT_BorrowOut_Return".equals(response.getAction())){
						String msg = response.getData().getString(ServerResponse.KEY_MESSAGE);
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						// Flags list screens for reload and clears the static snList so the next
						// return starts without old serials.
						BaseListActivity.needReload = true;
						snList = null;
						this.closePage();
					//查询单号
					}else if(BorrowInService.ACT_QUERY_BUSI_NO.equals(response.getAction())){
						this.bindLendNo(response);
					}else if("ACT_Config_Sn".equals(response.getAction())){
						//是否开启序列号开关  返回ConfigValue 0：关闭序列号，1：开启序列号
						JSONObject jbSnValue = response.getData().getJSONObject("Data");
						// Values other than 0 and 1 leave isOpenSn as it was; only when it is 1 is
						// the lending's serial list requested.
						int isShowSn = jbSnValue.getInt("ConfigValue");
						if(isShowSn == 0){
							isOpenSn = false;
						}else if(isShowSn == 1){
							isOpenSn = true;
							bService.querySnList(lendId);
						}
					}else if("ACT_Product_QueryBorrowSaleSnList".equals(response.getAction())){
						// Replaces snList as a whole with the server's list.
						snList = response.getData().getJSONArray(ServerResponse.KEY_DATA);
					}					
				}else {
					sendMessageToActivity(response.getData().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		}catch (JSONException e) {	
          e.printStackTrace(); 
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borrow_out_return_save);
		context = this;
		this.initView();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		// Runs before super.onResume. Only with a pending pick and at least one row is the row at
		// position updated. Example with 3 serials picked: in mode 2 an amount of 1 becomes 3
		// while 5 stays 5; mode 1 always sets 3. The merge runs whether or not a row was updated.
		if (needsRefresh){
			if (snJSONArray != null && itemArray.size() != 0) {
				View lv = (View) viewArray.get(position);
				EditText amount = (EditText) lv.findViewById(R.id.amount);
				switch (StringUtils.toInt(String.valueOf(((Map) itemArray.get(position)).get(CommonFieldKeys.IS_OPEN_SN)))) {
				case 2: //自选序列号
					int borrow_return_amount = StringUtils.toInt(amount.getText().toString());
					// 把归还数量改为所选序列号数量
					if (borrow_return_amount < selectedSnCount) {
						amount.setText(selectedSnCount +"");
					}
					setItemCount(selectedSnCount);
							
					break;
				case 1:
					// 多序列号,数量不可改
					amount.setText(selectedSnCount +"");
					setItemCount(selectedSnCount);
					break;
				default:
					break;
				}
			}
			
			mergeSnList();
			needsRefresh = false;
		}
		super.onResume();
	}

	/** The minus button of a row: one less, not below zero. */
	static class MinusClickListener implements View.OnClickListener {
		final BorrowOutReturnSaveActivity a;
		final EditText amount;
		final Map item;
		final double maxCount;

		MinusClickListener(BorrowOutReturnSaveActivity a, EditText amount, Map item, double maxCount) {
			this.a = a;
			this.amount = amount;
			this.item = item;
			this.maxCount = maxCount;
		}

		public void onClick(View v) {
			// Example: 0.5 becomes 0 and 3 becomes 2; the new text then goes through
			// AmountTextWatcher, which stores it on the row.
			double count = StringUtils.toDouble(amount.getText().toString()) - 1;
			amount.setText(StringUtils.formatNumber(count < 0 ? 0 : count));
		}
	}

	/** The plus button of a row: one more, up to what is still lent. */
	static class PlusClickListener implements View.OnClickListener {
		final BorrowOutReturnSaveActivity a;
		final EditText amount;
		final double maxCount;
		final Map item;

		PlusClickListener(BorrowOutReturnSaveActivity a, EditText amount, double maxCount, Map item) {
			this.a = a;
			this.amount = amount;
			this.maxCount = maxCount;
			this.item = item;
		}

		public void onClick(View v) {
			double count = StringUtils.toDouble(amount.getText().toString()) + 1;
			// Example: with maxCount 5, 4.5 becomes 5 and 5 stays 5.
			amount.setText(StringUtils.formatNumber(count > maxCount ? maxCount : count));
		}
	}

	/** The amount of a row: never more than what is still lent; kept on the row. */
	static class AmountTextWatcher implements android.text.TextWatcher {
		final BorrowOutReturnSaveActivity a;
		final EditText amount;
		final double maxCount;
		final Map item;

		AmountTextWatcher(BorrowOutReturnSaveActivity a, EditText amount, double maxCount, Map item) {
			this.a = a;
			this.amount = amount;
			this.maxCount = maxCount;
			this.item = item;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * An over-limit value is replaced by the limit; that setText fires this watcher again,
		 * which then stores the limit, so the over-limit text never reaches the row map.
		 */
		public void afterTextChanged(android.text.Editable s) {
			double count = StringUtils.toDouble(s.toString());
			if (count > maxCount) {
				amount.setText(StringUtils.formatNumber(maxCount));
				return;
			}
			a.updateReturnAmount(PermissionUtil.getMapValue(item, BorrowItemKeys.DETAIL_ID), s.toString());
		}
	}

	/** A tap on a row edits its amount. */
	static class ItemClickListener implements View.OnClickListener {
		final BorrowOutReturnSaveActivity a;
		final Map item;
		final View itemView;
		final Button selectSnBtn;
		final ImageView arrowIcon;
		final EditText amount;

		ItemClickListener(BorrowOutReturnSaveActivity a, Map item, View itemView, Button selectSnBtn, ImageView arrowIcon, EditText amount) {
			this.a = a;
			this.item = item;
			this.itemView = itemView;
			this.selectSnBtn = selectSnBtn;
			this.arrowIcon = arrowIcon;
			this.amount = amount;
		}

		public void onClick(View v) {
			// Only moves focus to the amount box; the other captured views are not touched.
			amount.requestFocus();
		}
	}

	/** "选择序列号": picks the serial numbers given back with this row. */
	static class SelectSnClickListener implements View.OnClickListener {
		final BorrowOutReturnSaveActivity a;
		final Map item;
		final int position;
		final EditText amount;

		SelectSnClickListener(BorrowOutReturnSaveActivity a, Map item, int position, EditText amount) {
			this.a = a;
			this.item = item;
			this.position = position;
			this.amount = amount;
		}

		public void onClick(View v) {
			// The row's index is looked up from its map instead of the captured position, so it
			// stays right after rows above it were deleted.
			a.position = a.itemArray.indexOf(item);
			a.select_product_id = PermissionUtil.getMapValue(item, BorrowItemKeys.PRODUCT_ID);
			a.mSelectDetailId = PermissionUtil.getMapValue(item, BorrowItemKeys.DETAIL_ID);
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "BorrowOutReturn");
			intent.putExtra("ProductId", a.select_product_id);
			intent.putExtra("WarehouseId", a.warehouseId);
			intent.putExtra("BusiDetailId", a.mSelectDetailId);
			// IONCount hands the picker the amount currently typed for this row.
			intent.putExtra("IONCount", amount.getText().toString());
			a.startActivity(intent);
		}
	}

	/** "选择序列号" of a row that must have serial numbers. */
	static class MustSelectSnClickListener implements View.OnClickListener {
		final BorrowOutReturnSaveActivity a;
		final int position;
		final EditText amount;
		final Map item;

		MustSelectSnClickListener(BorrowOutReturnSaveActivity a, int position, EditText amount, Map item) {
			this.a = a;
			this.position = position;
			this.amount = amount;
			this.item = item;
		}

		public void onClick(View v) {
			// Same action as the optional serial button; only the button it is attached to
			// differs.
			new SelectSnClickListener(a, item, position, amount).onClick(v);
		}
	}

	/** A long press on a row: asks whether to leave the product out of the return. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final BorrowOutReturnSaveActivity a;
		final String detailId;
		final LinearLayout list;
		final View itemView;

		ItemLongClickListener(BorrowOutReturnSaveActivity a, String detailId, LinearLayout list, View itemView) {
			this.a = a;
			this.detailId = detailId;
			this.list = list;
			this.itemView = itemView;
		}

		public boolean onLongClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes the first map with this DETAIL_ID and then the row's view, keeping
					// itemArray and viewArray aligned; serials already picked for the row stay in
					// snList.
					for (int i = 0; i < a.itemArray.size(); i++) {
						if (detailId.equals(PermissionUtil.getMapValue(a.itemArray.get(i), BorrowItemKeys.DETAIL_ID))) {
							a.itemArray.remove(i);
							break;
						}
					}
					a.viewArray.remove(itemView);
					list.removeView(itemView);
				}
			});
			// Returning true consumes the long press, so the row's click handler does not also
			// fire.
			return true;
		}
	}

	/** "保存": checks the amounts and saves the return. */
	static class SaveClickListener implements View.OnClickListener {
		final BorrowOutReturnSaveActivity a;

		SaveClickListener(BorrowOutReturnSaveActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.validateAndSave();
		}
	}

	/** "取消": leaves without returning anything. */
	static class CancelClickListener implements View.OnClickListener {
		final BorrowOutReturnSaveActivity a;

		CancelClickListener(BorrowOutReturnSaveActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.finish();
		}
	}

	/**
	 * The title-bar back button inherits Cancel's onClick and so simply finishes the screen.
	 */
	static class BackClickListener extends CancelClickListener {

		BackClickListener(BorrowOutReturnSaveActivity a) {
			super(a);
		}
	}
}
