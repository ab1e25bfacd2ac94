/*
 * Lets the user build the list of serial numbers for one product in one warehouse, entered one at
 * a time or as a batch made from a prefix, a starting number and a count. Serials arrive through
 * the SnList extra, and each becomes an SnItemView row held in snViews. The visible count is
 * snViews.size() minus deletedCount, kept in snCountView and read back from it to enforce per-type
 * maximums. The ClassType extra chooses the duplicate-check scope, whether rows appear at once or
 * after a server check, and how the result is returned. Leaving through the back key or the title
 * bar runs exitWithResult, which collects the rows and finishes.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SnItemView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedProductEditActivity;
import com.obbedor.wise.seller.activity.goods.io.in.IOInAddActivity;
import com.obbedor.wise.seller.activity.goods.io.in.IOInProductEditActivity;
import com.obbedor.wise.seller.activity.goods.io.in.IONotInDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加SN页面
 */
public class SNAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in initData; used here only for loadConfig and saveSerialList, whose responses come
	 * back through handle.
	 */
	BorrowInService serialManager = null;

	ActionConstants commonBusiness = null;

	/**
	 * Exactly one of the two input panels is visible at a time, matching bulkMode; toggleBulkInput
	 * and initViews keep them in step.
	 */
	private LinearLayout singleAddLayout = null;

	private LinearLayout bulkAddLayout = null;

	private ImageView bulkInputIcon = null;

	/**
	 * Single-serial input; its remark comes from remarkEdit, while batch-added rows always get an
	 * empty remark.
	 */
	private FormEditText snEdit = null;

	private FormEditText remarkEdit = null;

	/**
	 * Prefix, starting number and count for batch entry; validateInput copies their trimmed text
	 * into prefix, firstNo and bulkCount.
	 */
	private FormEditText prefixEdit = null;

	private FormEditText firstNoEdit = null;

	private FormEditText countEdit = null;

	/**
	 * Holds only the rows on screen; old saved serials removed by the user leave this layout but
	 * stay in snViews.
	 */
	LinearLayout snListLayout = null;

	/**
	 * Its text is always rewritten as snViews.size() - deletedCount and is parsed back as an int
	 * by appendSnView, so it must hold a plain number.
	 */
	TextView snCountView = null;

	/**
	 * False at creation, so the single-entry panel shows first.
	 */
	private boolean bulkMode = false;

	/**
	 * Filled by validateInput and read later by submitSerials and appendSnView; appendSnView may
	 * run later from handle, so these must still match the input then.
	 */
	private String singleSerialNo = "";

	private String prefix = "";

	private String firstNo = "";

	private int bulkCount = 0;

	/**
	 * Every row in the order it was added, including hidden rows flagged as deleted, so
	 * collectResult can still report those deletions.
	 */
	List snViews = null;

	/**
	 * Built by collectResult and sent by finishWithResult; created lazily, only when it is still
	 * null.
	 */
	JSONArray snResultArray = null;

	/**
	 * Serials passed in by the caller, parsed from the SnList extra; an empty extra gives an empty
	 * array. collectResult edits these objects in place.
	 */
	JSONArray oldSnArray = null;

	/**
	 * When false, rows are read-only and a long press does nothing.
	 */
	boolean editable = true;

	/**
	 * Quantity shown in the stock label; removeSnView lowers it by one per removal and
	 * appendSnView may raise it to the row count.
	 */
	int productCount = 0;

	/**
	 * Both come from the intent and are stamped into every record that buildSerialJson makes.
	 */
	private String warehouseId = "";

	private String productId = "";
	
	/**
	 * Gives each SnItemView a distinct id counting up from 0, whether the row was loaded or added.
	 */
	private int viewIdCounter = 0;
	
	/**
	 * Builds a record for a serial with no server identity: state 0, not deleted, and no SerialId.
	 * Records made here never carry SerialId, and removeSnView relies on SerialId to tell saved
	 * serials from unsaved ones.
	 */
	private JSONObject buildSerialJson(String serialNo, String remark) {
		JSONObject json = new JSONObject();
		try {
			json.put("ProductId", productId);
			json.put("WarehouseId", warehouseId);
			json.put("SerialNo", serialNo);
			json.put("SerialState", 0);
			json.put("SerialRemark", remark);
			json.put("IsDel", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Looks up the form views and sets panel visibility from bulkMode. Must run before initData,
	 * because loadSerials writes into snListLayout and snCountView. Both registered click
	 * listeners lead to onClick.
	 */
	private void initViews() {
		bulkInputIcon = (ImageView) findViewById(R.id.is_bulk_input);
		singleAddLayout = (LinearLayout) findViewById(R.id.single_add_ll);
		bulkAddLayout = (LinearLayout) findViewById(R.id.bulk_add_ll);
		snCountView = (TextView) findViewById(R.id.sn_count);
		bulkInputIcon = (ImageView) findViewById(R.id.is_bulk_input);
		snEdit = (FormEditText) findViewById(R.id.sn);
		snListLayout = (LinearLayout) findViewById(R.id.sn_list);

		remarkEdit = (FormEditText) findViewById(R.id.remark);

		prefixEdit = (FormEditText) findViewById(R.id.prefix);

		firstNoEdit = (FormEditText) findViewById(R.id.first_no);

		countEdit = (FormEditText) findViewById(R.id.count);

		if (bulkMode) {
			bulkInputIcon.setImageResource(R.drawable.able);
			bulkAddLayout.setVisibility(View.VISIBLE);
			singleAddLayout.setVisibility(View.GONE);
		} else {
			bulkAddLayout.setVisibility(View.GONE);
			singleAddLayout.setVisibility(View.VISIBLE);
			bulkInputIcon.setImageResource(R.drawable.unable);
		}

		findViewById(R.id.add_sn).setOnClickListener(this);
		bulkInputIcon.setOnClickListener(this);
	}
	
	/**
	 * Read from the ClassType extra in initData. Several methods call classType.equals directly,
	 * so the caller must supply it.
	 */
	public String classType;
	
	/**
	 * Number of rows kept in snViews but flagged as deleted; it is subtracted everywhere the count
	 * is shown.
	 */
	int deletedCount = 0;
	
	/**
	 * A row whose text matches an old serial that has a SerialId is hidden, flagged IsDel, taken
	 * off the layout and kept in snViews, so collectResult can report the deletion. Any other row
	 * leaves snViews entirely. Example: three rows, the user removes a saved one: size 3,
	 * deletedCount 1, label 2.
	 */
	private void removeSnView(SnItemView snView) throws JSONException{
		boolean hasDeleted = false ;
		if(oldSnArray !=null){
			for(int j = 0,k = oldSnArray.length();j<k;j++){
				if(snView.getSnText().equals(oldSnArray.getJSONObject(j).getString("SerialNo"))){
					if(oldSnArray.getJSONObject(j).has("SerialId")){
						hasDeleted = true;
						snView.setVisibility(View.INVISIBLE);
						snView.setIsDel(true);
						snListLayout.removeView(snView);
						deletedCount++;
						snCountView.setText(""+(snViews.size() - deletedCount));
					}	
				}
			}
		}
		
		if(!hasDeleted) {
			snViews.remove(snView);
			snListLayout.removeView(snView);
			snCountView.setText(""+(snViews.size() - deletedCount));
		}
		
		// For referenced products the stock quantity is not changed by removals.
		if(getIntent().getBooleanExtra("IsReferenced", false))
			return;
		
		productCount--;
		String unitName = getIntent().getStringExtra("UnitName");
		
		TextView stockCount = (TextView)findViewById(R.id.stock_count);
		// The config value IsOpenIO picks the label wording: 0 shows stock quantity, 1 shows
		// current stock. Any other value leaves the label unchanged.
		if(IsOpenIO == 0)
			stockCount.setText("【库存数量 "+productCount+unitName+"】");
		else if(IsOpenIO == 1)
			stockCount.setText("【当前存货 "+productCount+unitName+"】");
	}

	/**
	 * Passes the candidate serials and the productId to the service; JSON errors are only printed,
	 * so nothing is added on failure.
	 */
	private void saveSerials(JSONArray serials) {
		try {
			serialManager.saveSerialList(serials, productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each record into a row, but only while editable is true. Records with IsDel 0 are
	 * shown and counted. Others are kept hidden in snViews and raise deletedCount, so they stay
	 * out of the count. A record lacking SerialNo, SerialRemark or IsDel throws and stops the rest
	 * of the load.
	 */
	private void loadSerials(JSONArray serials, boolean isFilterSales) {
		try {
			if (serials != null && serials.length() != 0) {
				// The list container appears only when there is at least one serial to load.
				findViewById(R.id.sn_list_ll).setVisibility(View.VISIBLE);
				for (int i = 0; i < serials.length(); i++) {
					JSONObject serial = serials.getJSONObject(i);
					SnItemView snView = new SnItemView(this);
					snView.setId(viewIdCounter++);
					snView.setSnInfo(serial.getString("SerialNo"), serial.getString("SerialRemark"));
					if (editable) {
						snView.setReadOnly(false);
						snView.setOnClickListener(new SnItemClickListener(SNAddActivity.this,snView));
						snView.setOnLongClickListener(new SnItemLongClickListener(SNAddActivity.this,snView));
						if(serial.getInt("IsDel") == 0){
							snListLayout.addView(snView);
							snViews.add(snView);
						}
						else{
							snView.setVisibility(View.INVISIBLE);
							snView.setIsDel(true);
							snViews.add(snView);
							deletedCount++;
							snCountView.setText(""+(snViews.size() - deletedCount));
						}
					}
				}
				snCountView.setText(""+(snViews.size() - deletedCount));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true, after a toast, if serialNo is already taken. The scope depends on classType:
	 * the whole purchase list, other rows of the same product in an edit list, or other warehouses
	 * plus snJSONArray. Its own rows in snViews are always checked last, hidden deleted ones too.
	 * Stored values are trimmed and lowercased before comparing, and the candidate is lowercased,
	 * so "AB1" matches a stored " ab1 ".
	 */
	private boolean checkSerialExists(String serialNo) throws JSONException {		
		if(classType.equals("addPurchaseMerchandise")){
			// For a new purchase, serials of every product row count, not only rows of this
			// product.
			int dSize = PurchasedAddActivity.productList.size();
			for (int j = 0; j < dSize; j++) {
				Map tmap = (Map) PurchasedAddActivity.productList.get(j);
				if (tmap.containsKey("SNList")) {
					JSONArray sList = (JSONArray) tmap
							.get("SNList");
					if (sList != null) {
						int size = sList.length();
						for (int i = 0; i < size; i++) {
							if (sList.getJSONObject(i)
									.getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
								ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
								return true;
							}
						}
					}
				}
			}
		}else if("PurchaseMerchandiseEdit".equals(classType)){
			// Position is this product's own row, skipped so its old serials don't clash with
			// themselves; without the extra, row 0 is skipped.
			int sPos = getIntent().getIntExtra("Position", 0);
			int dSize = PurchasedAddActivity.productList.size();
			for (int j = 0; j < dSize; j++) {
				if (sPos == j)
					continue;
				Map tmap = (Map) PurchasedAddActivity.productList.get(j);
				// Every row in the list needs a ProductId, since toString is called on it without
				// a null check.
				String productId = tmap.get("ProductId").toString();
				if (tmap.containsKey("SNList") && this.productId.equals(productId)) {
					JSONArray sList = (JSONArray) tmap
							.get("SNList");
					if (sList != null) {
						int size = sList.length();
						for (int i = 0; i < size; i++) {
							if (sList.getJSONObject(i)
									.getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
								ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
								return true;
							}
						}
					}
				}
			}
		}else if("addSaleReturnProductEdit".equals(classType)){
			int sPos = getIntent().getIntExtra("Position", 0);
			int dSize = SaleReturnAddActivity.selectedProducts.size();
			for (int j = 0; j < dSize; j++) {
				if (sPos == j)
					continue;
				Map tmap = (Map)SaleReturnAddActivity.selectedProducts.get(j);
				String productId = tmap.get("ProductId").toString();
				if (tmap.containsKey("SNList") && productId.equals(this.productId)) {
					JSONArray sList = (JSONArray) tmap
							.get("SNList");
					if (sList != null) {
						int size = sList.length();
						for (int i = 0; i < size; i++) {
							if (sList.getJSONObject(i)
									.getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
								ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
								return true;
							}
						}
					}
				}
			}
		}else if("IOIn".equals(classType)){
			int sPos = getIntent().getIntExtra("Position", 0);
			int dSize = IONotInDetailActivity.detailItems.size();
			for (int j = 0; j < dSize; j++) {
				if (sPos == j)
					continue;
				Map tmap = IONotInDetailActivity.detailItems.get(j);
				String productId = tmap.get("ProductId").toString();
				if (tmap.containsKey("SNList") && productId.equals(this.productId)) {
					JSONArray sList = (JSONArray) tmap
							.get("SNList");
					if (sList != null) {
						int size = sList.length();
						for (int i = 0; i < size; i++) {
							if (sList.getJSONObject(i)
									.getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
								ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
								return true;
							}
						}
					}
				}
			}
		}else if("IOInEdit".equals(classType)){
			int sPos = getIntent().getIntExtra("Position", 0);
			int dSize = IOInAddActivity.productList.size();
			for (int j = 0; j < dSize; j++) {
				if (sPos == j)
					continue;
				Map tmap = (Map)IOInAddActivity.productList.get(j);
				String productId = tmap.get("ProductId").toString();
				if (tmap.containsKey("SNList") && productId.equals(this.productId)) {
					JSONArray sList = (JSONArray) tmap
							.get("SNList");
					if (sList != null) {
						int size = sList.length();
						for (int i = 0; i < size; i++) {
							if (sList.getJSONObject(i)
									.getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
								ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
								return true;
							}
						}
					}
				}
			}
		}else{
			// For other types, the SnWarehouseArray extra lists serials already taken in other
			// warehouses.
			if(getIntent().hasExtra("SnWarehouseArray")){
				String warehouseArray = getIntent().getStringExtra("SnWarehouseArray");
				if(StringUtils.isNotEmpty(warehouseArray)){
					JSONArray arr = new JSONArray(warehouseArray);
					if(arr != null && arr.length() != 0){
						for (int i = 0; i < arr.length(); i++) {
							JSONObject wm = arr.getJSONObject(i);
							String warehouseId = wm.getString("WarehouseId");
							// This warehouse is skipped because its serials are the rows on this
							// screen, which are checked below.
							if(this.warehouseId.equals(warehouseId))
								continue;
							
							if(wm.has("SnList")){
								JSONArray snListArr = wm.getJSONArray("SnList");
								if (snListArr != null) {
									int size = snListArr.length();
									for (int j = 0; j < size; j++) {
										JSONObject m = snListArr.getJSONObject(j);
										// Here IsDel is compared as the string "0", so deleted
										// serials in other warehouses don't block reuse.
										if (m.getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase()) 
												&& m.getString("IsDel").equals("0")
												) {
											ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
			
			if(snJSONArray != null){
				for (int i = 0; i < snJSONArray.length(); i++) {
					String sno = snJSONArray.getJSONObject(i).getString("SerialNo");
					if(serialNo.toLowerCase(Locale.getDefault()).equals(sno.toLowerCase())){
						ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
						return true;
					}
				}
			}
		}
		
		// This also covers rows hidden by a deletion, so a removed serial cannot be entered again
		// on the same screen.
		if(snViews != null) {
			for (int i = 0; i < snViews.size(); i++) {
				SnItemView sv = (SnItemView) snViews.get(i);
				if(serialNo.toLowerCase(Locale.getDefault()).equals(sv.getSnText().toLowerCase())){
					ToastUtil.showToast(this, serialNo+"序列号已添加", Toast.LENGTH_LONG);
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Requests the config first; its reply reaches handle later and sets IsOpenIO and the stock
	 * label. It then reads the extras and parses SnList. snViews is created before loadSerials,
	 * which adds to it.
	 */
	private void initData() {
		serialManager = new BorrowInService(this);
		requestConfig();
		String snList = getIntent().getStringExtra("SnList");
		productId = getIntent().getStringExtra("ProductId");
		if(getIntent().hasExtra("ProductCount"))
			productCount = getIntent().getIntExtra("ProductCount", 0);
		try {
			if(StringUtils.isNotEmpty(snList))
				oldSnArray = new JSONArray(snList);
			else 
				oldSnArray = new JSONArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// If SnList held invalid JSON, the catch above leaves oldSnArray unset before this call.
		LogUtil.debug("oldSnJSONArray", oldSnArray.toString());
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("序列号管理");
		// The title bar back button follows the same exit path as the hardware back key.
		titleBarView.setBtnLeftOnClickListener(new SnBackClickListener(this));
		snViews = new LinkedList();
		warehouseId = getIntent().getStringExtra("WarehouseId");
		classType = getIntent().getStringExtra("ClassType");
		String branchName = getIntent().getStringExtra("BranchName");
		String warehouseName = getIntent().getStringExtra("WarehouseName");
		
		TextView wareName = (TextView)findViewById(R.id.warehouse_name);
		// The heading shows the branch and warehouse names as formatted by PermissionUtil.
		wareName.setText(PermissionUtil.formatWarehouseName(branchName,warehouseName));
		loadSerials(oldSnArray,false);
		
	}
	
	/**
	 * Checks the active panel's fields in order, alerts on the first rule that fails and returns
	 * true only when all pass. Batch rules: the prefix is optional but must be a valid code, the
	 * start is a non-negative integer, and the count is non-empty, not "0", numeric and at most
	 * 100. Example: count "150" is rejected with a request to split the batch.
	 */
	private boolean validateInput(){
		boolean result = false;
		if (bulkMode) {
			prefix = prefixEdit.getText().toString().trim();
			firstNo = firstNoEdit.getText().toString().trim();
			String count = countEdit.getText().toString().trim();

			// 前缀可为空，非空时需格式正确
			if (!StringUtils.isEmpty(prefix) && !StringUtils.isValidCode(prefix)) {
				alert("请输入正确的前缀，如：字母,数字,下划线,横线");
			}else if (StringUtils.isEmpty(firstNo)) {
				alert("请输入起始号");
			} else if (!StringUtils.isNonNegativeInteger(firstNo)) {
				alert("请输入0或正整数起始号，如0或1");
			} else if (StringUtils.isEmpty(count)) {
				alert("请输入个数");
			} else if("0".equals(count)){
				alert("序列号个数不能为0");
			} else if(!StringUtils.isNonNegativeInteger(count)){
				alert("请输入正整数个数,如1");
			} else if (StringUtils.toDouble(count) > 100.0d) {
				alert("批量新增序列号个数一次不能超过100,如大于100，请分多次添加");
			} else {
				bulkCount = StringUtils.toInt(count);
				result = true;
			}
		} else {
			singleSerialNo = snEdit.getText().toString().trim();
			// Length is checked before emptiness, so an over-long entry gets the length message
			// first.
			if(singleSerialNo.length()>50){
				alert("序列号长度不允许大于50");
			}else if (StringUtils.isEmpty(singleSerialNo)) {
				alert("请输入序列号");
			}else if (!StringUtils.isValidCode(singleSerialNo)) {
				alert("请输入正确的序列号，如：字母,数字,下划线,横线");
			}else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * After validation, builds each candidate as prefix plus current number, stepping with
	 * StringUtils.increment. Every candidate must stay within 50 characters and pass
	 * checkSerialExists; the first failure returns with nothing added. Merchandise types add rows
	 * at once through appendSnView. Purchase and stock-in types pass the list to saveSerials
	 * instead. Any other ClassType adds nothing here.
	 */
	private void submitSerials() throws JSONException {
		if (validateInput()) {
			JSONArray serials = new JSONArray();
			ToastUtil.showLoading(this);

			if (classType.equals("AddMerchandise")
					|| classType.equals("CopyMerchandise")
					|| classType.equals("EditMerchandise")
					|| classType.equals("AddSaleOrBuyMerchandise")){
				if (bulkMode) {
					String tempFirstNo = firstNo;
					for (int i = 0; i < bulkCount; i++) {
						String sn = prefix + tempFirstNo;
						// Checked again for each generated serial, because prefix plus an
						// incremented number can grow past 50 even when the inputs passed.
						if(sn.length()>50){
							alert("序列号长度不允许大于50");
							return;
						}
						if(checkSerialExists(sn))
							return;

						JSONObject obj = new JSONObject();
						// Serials sent onward are lowercased, while the rows appendSnView builds
						// keep the case as typed.
						obj.put("SerialNo", sn.toLowerCase());
						serials.put(obj);
						tempFirstNo = StringUtils.increment(tempFirstNo);
					}
				} else {
					if(singleSerialNo.length()>50){
						alert("序列号长度不允许大于50");
						return;
					}
					if(checkSerialExists(singleSerialNo))
						return;

					JSONObject obj = new JSONObject();
					obj.put("SerialNo",snEdit.getText().toLowerCase().trim());
					serials.put(obj);
				}
				appendSnView();
			}else if("addPurchaseMerchandise".equals(classType) || 
					"PurchaseMerchandiseEdit".equals(classType) ||
					"addSaleReturnProductEdit".equals(classType) ||
					"IOIn".equals(classType) ||
					classType.equals("IOInEdit")){
				// These types add no rows here; rows come only when handle receives a check
				// response with SnExist 0.
				if (bulkMode) {
					String tempFirstNo = firstNo;
					for (int i = 0; i < bulkCount; i++) {
						String sn = prefix + tempFirstNo;
						if(sn.length()>50){
							alert("序列号长度不允许大于50");
							return;
						}
						if(checkSerialExists(sn))
							return;

						JSONObject obj = new JSONObject();
						obj.put("SerialNo", sn.toLowerCase());
						serials.put(obj);
						tempFirstNo = StringUtils.increment(tempFirstNo);
					}
				} else {
					if(singleSerialNo.length()>50){
						alert("序列号长度不允许大于50");
						return;
					}
					
					if(checkSerialExists(singleSerialNo))
						return;

					JSONObject obj = new JSONObject();
					obj.put("SerialNo",snEdit.getText().toLowerCase().trim());
					serials.put(obj);
				}
				saveSerials(serials);
			}
		}
	}
	
	/**
	 * Refuses the addition when the current count plus the rows to add would exceed the type's
	 * maximum taken from the intent. Example: IONCount "5" with 4 shown allows one single add (5 <
	 * 5 is false), and with 5 shown it is refused. It then builds the rows, updates the count and
	 * may raise productCount.
	 */
	private void appendSnView() {
		if(!bulkMode){
			if (classType.equals("BorrowOutReturnReturn")) {
				int needReturnCount = getIntent().getIntExtra("maxReturnCount", 0);
				if (needReturnCount < StringUtils.toInt(snCountView
						.getText().toString())+1) {
					alert("最大归还序列号数量为"+needReturnCount);
					return;
				}
			}else if (classType.equals("returnedSale_selectBuy")) {
				int maxReturnCount = StringUtils.toInt(getIntent().getStringExtra("ReturnCount"));
				if (maxReturnCount < StringUtils.toInt(snCountView
						.getText().toString())+1) {
					alert("最大退货序列号数量为" + maxReturnCount);
					return;
				}
			}
			else if(classType.equals("addSaleReturnProductEdit")){
				// Without the NeedReturnCount extra the limit is Integer.MAX_VALUE; this type is
				// limited only in single mode.
				double needReturnCount = 2147483647;
				if(getIntent().hasExtra("NeedReturnCount"))
					needReturnCount = getIntent().getDoubleExtra("NeedReturnCount", 0);
				if (needReturnCount < StringUtils.toInt(snCountView
						.getText().toString())+1) {
					alert("最大退货序列号数量为"+needReturnCount);
					return;
				}
			}else if (classType.equals("IOIn") || classType.equals("IOInEdit")) {
				int maxInCount = StringUtils.toInt(getIntent().getStringExtra("IONCount"));
				if (maxInCount < StringUtils.toInt(snCountView
						.getText().toString())+1) {
					alert("最大入库序列号数量为"+maxInCount);
					return;
				}
			}
			
			snEdit.setText("");
			ToastUtil.showToast(this, "添加成功",
					Toast.LENGTH_LONG);
			remarkEdit.clearFocus();
			snEdit.clearFocus();
			SnItemView snView = new SnItemView(this);
			// The remark is read before the next line clears the field. The row shows the trimmed
			// serial in the case it was typed.
			snView.setSnInfo(singleSerialNo,remarkEdit.getText().toString());
			remarkEdit.setText("");
			snView.setId(viewIdCounter++);
			if (editable){
				snView.setReadOnly(false);
				snView.setOnClickListener(new SnNewItemClickListener(SNAddActivity.this,snView));
			}
			else{
				snView.setReadOnly(true);
			}
			// Set whether or not editable; the handler itself returns false when editing is off.
			snView.setOnLongClickListener(new SnNewItemLongClickListener(SNAddActivity.this,snView));
			snViews.add(snView);			
			snListLayout.addView(snView);
			snCountView.setText(""+(snViews.size() - deletedCount));
			findViewById(R.id.sn_list_ll).setVisibility(View.VISIBLE);
		}else{		
			if (classType.equals("BorrowOutReturnReturn")) {
				int needReturnCount = getIntent().getIntExtra("maxReturnCount", 0);
				if (needReturnCount < StringUtils.toInt(snCountView
						.getText().toString())+bulkCount) {
					alert("最大归还序列号数量为"+needReturnCount);
					return;
				}
			}else if (classType.equals("returnedSale_selectBuy")) {
				int maxReturnCount = StringUtils.toInt(getIntent().getStringExtra("ReturnCount"));
				if (maxReturnCount < StringUtils.toInt(snCountView
						.getText().toString())+bulkCount) {
					alert("最大退货序列号数量为" + maxReturnCount);
					return;
				}
			}
			else if (classType.equals("IOIn") || classType.equals("IOInEdit")) {
				int maxInCount = StringUtils.toInt(getIntent().getStringExtra("IONCount"));
				if (maxInCount < StringUtils.toInt(snCountView
						.getText().toString())+bulkCount) {
					alert("最大入库序列号数量为"+maxInCount);
					return;
				}
			}
			
			prefixEdit.setText("");
			countEdit.setText("");
			ToastUtil.showToast(SNAddActivity.this, "添加成功",
					Toast.LENGTH_LONG);
			// Set before the loop because the new rows are not in snViews yet; adding bulkCount
			// gives the final count.
			snCountView.setText(""+(snViews.size() + bulkCount - deletedCount));
			// Reads the start number again so the rows repeat the same sequence that submitSerials
			// checked, then clears the field.
			firstNo = firstNoEdit.getText().toString().trim();
			firstNoEdit.setText("");
			String tempFirstNo = firstNo;
			for (int i = 0; i < bulkCount; i++) {
				String sn = prefix + tempFirstNo;
				SnItemView snView = new SnItemView(SNAddActivity.this);
				snView.setId(viewIdCounter++);
				// Batch rows get prefix plus number without lowercasing and an empty remark.
				snView.setSnInfo(sn, "");
				if (editable){
					snView.setReadOnly(false);
				  	snView.setOnClickListener(new SnBulkItemClickListener(SNAddActivity.this,snView));
				}
				else
					snView.setReadOnly(true);
				snView.setOnLongClickListener(new SnBulkItemLongClickListener(SNAddActivity.this,snView));
				snListLayout.addView(snView);
				snViews.add(snView);
				tempFirstNo = StringUtils.increment(tempFirstNo);
				
			}
			findViewById(R.id.sn_list_ll).setVisibility(View.VISIBLE);
		}
		// The label now holds the new row count. Example: productCount 10 and 3 rows leaves 10,
		// unless MerchandiseSaveActivity.isAddMode is set, which makes it 3. Referenced products
		// are never changed.
		int count = Integer.valueOf(snCountView.getText().toString());
		
		if((productCount<count || MerchandiseSaveActivity.isAddMode)
				&& !getIntent().getBooleanExtra("IsReferenced", false)){
			productCount = Integer.valueOf(snCountView.getText().toString());
			
			String unitName = getIntent().getStringExtra("UnitName");
			TextView stockCount = (TextView)findViewById(R.id.stock_count);
			
			if(IsOpenIO == 0)
				stockCount.setText("【库存数量 "+productCount+unitName+"】");
			else if(IsOpenIO == 1)
				stockCount.setText("【当前存货 "+productCount+unitName+"】");
		}
		
	}
	
	/**
	 * Flips the mode and swaps the panels; text already typed in the hidden panel stays in its
	 * fields.
	 */
	private void toggleBulkInput(){
		if(bulkMode){
			bulkMode = false;
			bulkInputIcon.setImageResource(R.drawable.unable);
			bulkAddLayout.setVisibility(View.GONE);
			singleAddLayout.setVisibility(View.VISIBLE);
		}else{
			bulkMode = true;
			bulkInputIcon.setImageResource(R.drawable.able);
			bulkAddLayout.setVisibility(View.VISIBLE);
			singleAddLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The layout must be set before initViews looks up its views, and initViews must run before
	 * initData fills them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sn_manage);
		initViews();
		initData();
	}
	
	/**
	 * Turns snViews into the result for the calling screen. For edit, inventory and return types,
	 * each row is matched case-insensitively to an old record, which is reused. A deleted row sets
	 * SerialState 1 for invertory, isNotReturn for returns, or IsDel 1 otherwise. A kept row
	 * copies its remark, and an unmatched row becomes a new record. Example (EditMerchandise): old
	 * A and B, B deleted, C added gives [A, B with IsDel 1, new C].
	 */
	private void collectResult() throws JSONException{
		if (classType.equals("EditMerchandise")
				||
				classType.equals("invertory")
				||
				classType.equals("BorrowOutReturnReturn")
				||
				classType.equals("returnedSale_selectBuy")
				) {
			if(snResultArray == null){
				snResultArray = new JSONArray();
			}
			for (int i = 0; i < snViews.size(); i++) {
				SnItemView snView = (SnItemView) snViews.get(i);
				boolean existedFlag = false;
				for (int j = 0,k = oldSnArray.length();j<k;j++){
					JSONObject oldSn = oldSnArray.getJSONObject(j); 
					String sn = snView.getSnText();
					if (oldSn.getString("SerialNo").toLowerCase(Locale.getDefault()).equals(sn.toLowerCase())) {
						if (snView.getIsDel()) {
							if (classType.equals("invertory"))
								oldSn.put("SerialState", 1);
							else if(classType.equals("BorrowOutReturnReturn")
									||
									classType.equals("returnedSale_selectBuy")
									)
								oldSn.put("isNotReturn", true);
							else {
								oldSn.put("IsDel", 1);
							}
						}
						else {
							oldSn.put("SerialRemark", snView.getRemarkText());
						}
						snResultArray.put(oldSn);
						existedFlag = true;
						break;
					}
				}
				if(!existedFlag){
					JSONObject obj = buildSerialJson(snView.getSnText(), snView.getRemarkText());
					snResultArray.put(obj);
				}
			}
			finishWithResult();
		}else if(classType.equals("AddMerchandise")
				|| classType.equals("CopyMerchandise")
				|| classType.equals("AddSaleOrBuyMerchandise")
				|| "addSaleReturnProductEdit".equals(classType)
				) {
			if(snResultArray == null){
				snResultArray = new JSONArray();
			}
			// For these types every row in snViews, hidden ones included, is written as a fresh
			// record from buildSerialJson.
			for (int i = 0; i < snViews.size(); i++) {
					SnItemView snView = (SnItemView) snViews.get(i);
					JSONObject obj = buildSerialJson(snView.getSnText(), snView.getRemarkText());
					snResultArray.put(obj);
			}
			
			finishWithResult();
		}else if (classType.equals("addPurchaseMerchandise")) {
			snJSONArrayPerMerchandise = new JSONArray();
			for (int i = 0; i < snViews.size(); i++) {
				SnItemView snView = (SnItemView) snViews.get(i);
				JSONObject obj =  buildSerialJson(snView.getSnText(), snView.getRemarkText());
				snJSONArrayPerMerchandise.put(obj);
			}
			finishWithResult();
		}else if("PurchaseMerchandiseEdit".equals(classType)){
			// The edit flow gets its serials through a static field rather than an intent result;
			// exitWithResult finishes afterwards.
			PurchasedProductEditActivity.snList = new JSONArray();
			for (int i = 0; i < snViews.size(); i++) {
				SnItemView snView = (SnItemView) snViews.get(i);
				JSONObject obj =  buildSerialJson(snView.getSnText(), snView.getRemarkText());
				PurchasedProductEditActivity.snList.put(obj);
			}
		}else if("IOIn".equals(classType)){
			// Only rows not flagged deleted are kept. Their number becomes the row's IOCount and
			// fills its amount field: three rows with one deleted give 2.
			JSONArray snList = new JSONArray();
			for (int i = 0; i < snViews.size(); i++) {
				SnItemView snView = (SnItemView) snViews.get(i);
				if(!snView.getIsDel()){
					JSONObject obj =  buildSerialJson(snView.getSnText(), snView.getRemarkText());
					snList.put(obj);
				}
			}
			
			//更新json item
			Map<String,Object> item = IONotInDetailActivity.detailItems.get(getIntent().getIntExtra("Position", 1));
			item.put("SNList",snList);
			item.put("IOCount",snList.length()+"");
			EditText count = (EditText)IONotInDetailActivity.itemViews.get(getIntent().getIntExtra("Position", 1)).findViewById(R.id.amount);
			count.setText(snList.length()+"");
		}else if("IOInEdit".equals(classType)){
			JSONArray snList = new JSONArray();
			for (int i = 0; i < snViews.size(); i++) {
				SnItemView snView = (SnItemView) snViews.get(i);
				JSONObject obj =  buildSerialJson(snView.getSnText(), snView.getRemarkText());
				snList.put(obj);
			}
			
			IOInProductEditActivity.snList = snList;
		}
	}
	
	/**
	 * Sets the activity result for the types that return one. Merchandise types get result code 1
	 * with SnList and ProductCount. Sale-return editing gets code 2 with SN_LIST_ACTION and
	 * SNList. A new purchase gets code 1 with SNList, or an empty string when no array was built.
	 * The key spellings differ between branches, and each caller must read the one its branch
	 * uses.
	 */
	private void finishWithResult(){
		Intent intent = new Intent();
		if(classType.equals("AddMerchandise")
			|| classType.equals("CopyMerchandise")
			|| classType.equals("EditMerchandise")
			){
			intent.putExtra("SnList", snResultArray.toString());
			intent.putExtra("ProductCount", productCount);
			setResult(1, intent);
			finish();
		}else if("addSaleReturnProductEdit".equals(classType)){
			intent.setAction(IntentActions.SN_LIST_ACTION);
			intent.putExtra("SNList", snResultArray.toString());
			setResult(2, intent);
			finish();
		}else if("addPurchaseMerchandise".equals(classType)){
			if (snJSONArrayPerMerchandise != null) {
				intent.putExtra("SNList", snJSONArrayPerMerchandise.toString());
			}else{
				intent.putExtra("SNList", "");
			}
			setResult(1, intent);
			finish();
		}
	}
	
	/**
	 * For returnedSale_selectBuy, copies each record in snJSONArray that has no isNotReturn flag
	 * into a map of its fields, stored in perSelectedSerialIds. SerialType is optional. Every
	 * other listed field must be present, or the JSONException stops the copy.
	 */
	private void buildSelectedSerialIds() throws JSONException{
		if(snJSONArray != null){
			//新建一个存放选中的序列号Id列表
			perSelectedSerialIds = new ArrayList<Map>();
			//遍历选中的可退货序列号列表，将选中的序列号Id信息放到列表中
			for (int i = 0; i < snJSONArray.length(); i++) {
				Map<String, Object> m = new HashMap<String, Object>();
				JSONObject jobj = snJSONArray.getJSONObject(i);
				if(!jobj.has("isNotReturn")){
					
					m.put("serialId", jobj.getString("SerialId"));
					m.put("ContactId", jobj.getString("ContactId"));
					m.put("SOBId", jobj.getString("SOBId"));
					m.put("WarehouseId", jobj.getString("WarehouseId"));
					m.put("BusiDetailId", jobj.getString("BusiDetailId"));
					if(jobj.has("SerialType"))
						m.put("SerialType", jobj.getString("SerialType"));
					m.put("ProductId", jobj.getString("ProductId"));
					m.put("SerialNo", jobj.getString("SerialNo"));
					m.put("SerialState", jobj.getInt("SerialState"));
					m.put("InDate", jobj.getString("InDate"));
					m.put("SerialRemark", jobj.getString("SerialRemark"));
					m.put("CreateUserId", jobj.getString("CreateUserId"));
					m.put("CreateDate", jobj.getString("CreateDate"));
					m.put("IsDel", jobj.getInt("IsDel"));
					m.put("ShowOrder", jobj.getString("ShowOrder"));
					perSelectedSerialIds.add(m);
				}
			}
		}
	}
	
	/**
	 * Collects results before clearing snViews, because collectResult reads the rows. If
	 * collecting throws, finish is not reached and the screen stays open.
	 */
	final void exitWithResult() throws JSONException {
		if (snViews!=null&&snViews.size()>=0) {
			collectResult();
			if(classType.equals("returnedSale_selectBuy"))
				buildSelectedSerialIds();
			snViews.clear();
		}
		finish();
	}
	
	/**
	 * Sends the config request; the reply is handled in handle under ACTION_QUERY_CONFIG.
	 */
	private void requestConfig(){
		try {
			serialManager.loadConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes successful server replies by action; a failed reply shows its message in a dialog. A
	 * check reply with SnExist 0 runs appendSnView, which reads bulkMode, bulkCount, prefix and
	 * the fields as they are at that moment. A config reply sets IsOpenIO from the ConfigCode
	 * entries and then draws the stock label.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {

		try {
			if (data instanceof ServerResponse) {
				ServerResponse r = (ServerResponse) data;
				if (r.getJsonData().getBoolean(ServerResponse.SUCCESS_KEY)) {
					if (BorrowInService.ACTION_CHECK_SN.equals(r.getAction())) {
						JSONObject jobj = r.getJsonData().getJSONObject(ServerResponse.DATA_KEY);
						int isExists = jobj.getInt("SnExist");
						
						if (isExists == 0) {
							appendSnView();
						}else{
							ToastUtil.showToast(this, "序列号已存在", Toast.LENGTH_LONG);
						}
					}else if(BorrowInService.ACTION_QUERY_CONFIG.equals(r.getAction())){
						JSONArray configs = r.getJsonData().getJSONArray("Data");
						if(configs.length() > 0){
							for(int i = 0; i < configs.length();i++){
								JSONObject c = configs.getJSONObject(i);
								if(c.getString(("ConfigCode")).equals("IsOpenIO")){
									IsOpenIO = c.getInt("ConfigValue");
								}
							}
						}
						// The stock label is shown only when the caller passed ProductCount.
						if(getIntent().hasExtra("ProductCount")){
							String unitName = getIntent().getStringExtra("UnitName");
							// 按IsOpenIO显示库存数量或当前存货
							TextView stockCount = (TextView)findViewById(R.id.stock_count);
							stockCount.setVisibility(View.VISIBLE);
							if(IsOpenIO == 0)
								stockCount.setText("【库存数量 "+productCount+unitName+"】");
							else if(IsOpenIO == 1)
								stockCount.setText("【当前存货 "+productCount+unitName+"】"); 

						}
					}
				}else{
					String msg = r.getJsonData().getString(ServerResponse.MESSAGE_KEY);
					sendMessageToActivity(msg,MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// Both bulk-input ids lead to the same toggle; a JSON error while adding is only printed.
		switch (view.getId()) {
		case R.id.is_bulk_input_group:
			toggleBulkInput();
			break;
		case R.id.is_bulk_input:
			toggleBulkInput();
			break;
		case R.id.add_sn:
			try {
				submitSerials();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// Resets the shared arrays these types use so the next screen starts empty. The purchase
		// result has already been copied into the intent as a string, so clearing it here does not
		// change that result.
		if(classType.equals("addPurchaseMerchandise")){
			snJSONArrayPerMerchandise = null;
		}else if(classType.equals("returnedSale_selectBuy")){
			snJSONArray = null;
			perSelectedSerialIds = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// The back key collects and returns the serials before the default back handling runs.
			if(keyCode == KeyEvent.KEYCODE_BACK)
				exitWithResult();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A tap on a serial number shows it with its remark.
	 */
	static class SnItemClickListener implements View.OnClickListener {
		SNAddActivity activity;
		SnItemView snView;

		SnItemClickListener(SNAddActivity activity, SnItemView snView) {
			this.activity = activity;
			this.snView = snView;
		}

		@Override
		public void onClick(View v) {
			// The remark line is appended only when the remark is non-empty.
			String remark = snView.getRemarkText();
			activity.alert("序列号：" + snView.getSnText() + (StringUtils.isEmpty(remark) ? "" : "\n备注：" + remark));
		}
	}

	/**
	 * A long press on a serial number asks before taking it off the list.
	 */
	static class SnItemLongClickListener implements View.OnLongClickListener {
		SNAddActivity activity;
		SnItemView snView;

		SnItemLongClickListener(SNAddActivity activity, SnItemView snView) {
			this.activity = activity;
			this.snView = snView;
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning false leaves the long press unconsumed when the screen is read-only.
			if (!activity.editable)
				return false;
			// The row is removed only after the user confirms the dialog.
			activity.confirm("确定要删除序列号【" + snView.getSnText() + "】吗？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						activity.removeSnView(snView);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		}
	}

	/**
	 * Behaves the same as SnItemClickListener; rows added one at a time get this type.
	 */
	static class SnNewItemClickListener extends SnItemClickListener {
		SnNewItemClickListener(SNAddActivity activity, SnItemView snView) {
			super(activity, snView);
		}
	}

	/**
	 * Behaves the same as SnItemLongClickListener; rows added one at a time get this type, and
	 * removal follows the same saved-or-unsaved rule.
	 */
	static class SnNewItemLongClickListener extends SnItemLongClickListener {
		SnNewItemLongClickListener(SNAddActivity activity, SnItemView snView) {
			super(activity, snView);
		}
	}

	/**
	 * Behaves the same as SnItemClickListener; rows added as a batch get this type.
	 */
	static class SnBulkItemClickListener extends SnItemClickListener {
		SnBulkItemClickListener(SNAddActivity activity, SnItemView snView) {
			super(activity, snView);
		}
	}

	/**
	 * Behaves the same as SnItemLongClickListener; rows added as a batch get this type.
	 */
	static class SnBulkItemLongClickListener extends SnItemLongClickListener {
		SnBulkItemLongClickListener(SNAddActivity activity, SnItemView snView) {
			super(activity, snView);
		}
	}

	/**
	 * The title bar's back button returns the serial numbers, as the back key does.
	 */
	static class SnBackClickListener implements View.OnClickListener {
		SNAddActivity activity;

		SnBackClickListener(SNAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			try {
				// JSON errors are only printed; the activity then stays open because finish is not
				// reached.
				activity.exitWithResult();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
