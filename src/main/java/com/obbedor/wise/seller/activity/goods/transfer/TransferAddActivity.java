/*
 * Builds a stock transfer bill that moves goods from an outbound warehouse to an inbound
 * warehouse, then saves it through BorrowInService. onCreate asks for the account-set state, and
 * handleSubmit reacts to that reply: at first it sets up the page through initView, and after the
 * save button it sends saveTransfer. Server replies are routed by action name in handle, and
 * picker screens return through onActivityResult by request code. Bill rows live in the static
 * transferItems list as maps keyed by ProductId and ProductUnit, and adding an existing product
 * and unit raises its TranCount instead of adding a row. Serials travel with each row in an SNList
 * JSONArray, and they are also pooled per product in allSnMap.
 */
package com.obbedor.wise.seller.activity.goods.transfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.TransferJsonKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the warehouse, operator, account, scan, add-product and
 * show-base-data views, and onClick tells them apart by view id.
 */
public class TransferAddActivity extends BaseActivity implements
		OnClickListener {

	// 定义新增活动请求的成员变量
	BorrowInService transferRequest = null;
	String tempText = "";
	/**
	 * Set to true by validateAndSubmit, so the next account-set state reply goes down the save
	 * path of handleSubmit and not the page-setup path.
	 */
	boolean isSubmitClicked = false;
	// 用于标识当前库存不足时的处理方式（0：不可调拨，1：可以调拨）
	int stockCheckMode = 0;
	/**
	 * SNManage of the product most recently scanned or added; non-zero means the product is serial
	 * tracked.
	 */
	private int snManage = 0;
	// 当前待保存的调拨商品列表
	public static List transferItems = new ArrayList();
	public static boolean isLocked = false;
	List cachedList = null;
	// 返回结果对象
	JSONObject responseData = null;
	/**
	 * Becomes true the first time refreshProductView sees rows, so the base-info block is
	 * collapsed only once and stays as the user leaves it afterwards.
	 */
	private boolean isBaseInfoHidden = false;
	private TitleBarView titleBar = null;
	private DropDownView outWarehouseView = null;
	private DropDownView inWarehouseView = null;
	private DropDownView operatorView = null;
	private FormEditText billNoEdit = null;
	private DropDownView accountView = null;

	/**
	 * Non-empty only when the screen opens with a TranId extra; this switches initView to copy
	 * mode, turns on the serial-count check in validateAndSubmit and makes handleSubmit send
	 * serviceType 1.
	 */
	String tranId = "";
	/**
	 * Outbound warehouse id; barcode lookups and the operator picker use it, and a default
	 * warehouse from the server or a copied detail can overwrite it.
	 */
	String warehouseId = "";
	String warehouseName = "";
	// 扫描获取的商品
	private JSONObject currentProduct = null;
	// 详情对象
	JSONObject tranDetail = null;

	/**
	 * Both branch ids start as the session branch in initView; the warehouse pickers and
	 * fillFromDetail replace them, and the operator picker stays blocked while either is empty.
	 */
	private String outBranchId = "";
	private String inBranchId = "";
	/**
	 * Settlement account sent with the bill; validateAndSubmit requires an account name only when
	 * the other fee is non-zero.
	 */
	private String accountId = "";

	/**
	 * Blocks a second saveTransfer while one is in flight; it is cleared by a failed save or
	 * setting reply in handle, or by clearAndFinish.
	 */
	private boolean isSubmitting = false;
	/**
	 * Set by fillFromDetail when it skips a stopped product, so refreshProductView can tell the
	 * user the copied bill was filtered.
	 */
	private boolean hasDisabledProduct = false;

	/**
	 * Per-product totals in base units, rebuilt from scratch on each checkAllStock call.
	 */
	private JSONArray tranDetailList = null;
	View view = null;
	private String productId = "";
	private String currentStoreCount = "";
	private int productCount = 0;
	
	/**
	 * Returns the serials pooled in allSnMap for productId whose SerialId does not appear in
	 * usedList, so a picker can offer only the rest. For example, pooled A, B, C with usedList [B]
	 * gives [A, C]. With nothing pooled, or with a null usedList, it returns an empty array or the
	 * whole pool. An entry whose SerialId cannot be read throws inside the try and is left out of
	 * the result.
	 */
	public static JSONArray getAvailableSnList (String productId, JSONArray usedList) {
		JSONArray snList = new JSONArray();
        if (allSnMap != null && allSnMap.containsKey(productId)) {
            List list = (List) allSnMap.get(productId);
            for (int i = 0; i < list.size(); i++) {
                boolean isFound = false;
                JSONObject sn = (JSONObject) list.get(i);
                try {
                    String serialId = sn.getString("SerialId");
                    if(usedList!=null) {
                        for (int j = 0; j < usedList.length(); j++) {
                            JSONObject jsonObject = usedList.getJSONObject(j);
                            String usedSerialId = jsonObject.getString("SerialId");
                            if (usedSerialId.equals(serialId)) {
                                isFound = true;
                                break;
                            }
                        }
                    }
                    if (!isFound) {
                        snList.put(sn);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return snList;
        }
        return snList;
    }
	
	
	/**
	 * Joins the serials already on a bill row with the SNList of a newly scanned product. When the
	 * row already holds an array, the new entries are put into that same array object, so row [A]
	 * plus scan [B] becomes [A, B] on the row itself. When the row has no SNList key, or the key
	 * holds null, the result is a fresh array with only the scanned entries.
	 */
	private JSONArray mergeSnList(JSONObject sn, Map item) {
    	JSONArray snList = null;
		if(item.containsKey("SNList")) {
	    	snList = (JSONArray) item.get("SNList");
	    	if(snList == null) {
	    		snList = new JSONArray();
            }
	    } else {
			snList = new JSONArray();
		}
		if(sn.has("SNList")) {
			JSONArray thisSnList;
			try {
				thisSnList = sn.getJSONArray("SNList");
				if(thisSnList!=null) {
					for(int i=0; i<thisSnList.length(); i++){
						snList.put(thisSnList.get(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return snList;
	}

	/**
	 * For each serial on the row at position that is also pooled in allSnMap for the same product,
	 * calls SaleAddActivity.removeSerialFromPool. The long-click handler calls this before it
	 * removes the row, because the row is read by position and would be gone afterwards. A row
	 * without an SNList key or with a null list is left alone.
	 */
	private void releaseSnAt(int position) {
        Map item = (Map) transferItems.get(position);
        String productId = item.get("ProductId").toString();
        if (item.containsKey("SNList")) {
            JSONArray snList = (JSONArray) item.get("SNList");
            if (snList == null) {
                return;
            }
            for (int i = 0; i < snList.length(); i++) {
                try {
                    JSONObject sn = snList.getJSONObject(i);
                    String serialId = sn.getString("SerialId");
                    boolean isFound = false;
                    if (allSnMap != null && allSnMap.containsKey(productId)) {
                        List list = (List) allSnMap.get(productId);
                        for (int j = 0; j < list.size(); j++) {
                            JSONObject serial = (JSONObject) list.get(j);
                            String snSerialId = serial.getString("SerialId");
                            if (snSerialId.equals(serialId)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (isFound)
                        {
                            SaleAddActivity.removeSerialFromPool(productId, serialId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	
	
	/**
	 * Drops every pooled entry for productId whose SerialId matches. The i-- after a removal keeps
	 * the loop on the element that slid into the freed slot, so two matches next to each other are
	 * both removed. A null map or no list for the product does nothing.
	 */
	public static void removeSn(String productId, String serialId) {
		if(allSnMap != null ) {
			List list = (List) allSnMap.get(productId);
			if (list == null) {
                return;
            }
			for(int i=0; i<list.size(); i++) {
				JSONObject deleteObj = (JSONObject) list.get(i);
				try {
					if((deleteObj.getString("SerialId")).equals(serialId)) {
						list.remove(i);
						i--;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Static merge entry for rows built elsewhere. When a row with the same ProductId and
	 * ProductUnit exists, the TranCount strings are added through StringUtils.add, so "2" plus "3"
	 * gives formatted 5, and the new row is discarded. Otherwise the given map is appended as is.
	 * Serials are carried over only when the existing row's SNManage equals the string "1" and it
	 * already has an SNList.
	 */
	public static void addProductItem(Map transferItem) {
		if (transferItems == null) {
            transferItems = new ArrayList();
        }
		double t = StringUtils.toDouble((String) transferItem.get("TranCount"));
		// 如果已有包含此商品的项则不添加
		int itemIndex = findItemIndex((String)transferItem.get("ProductId"), (String)transferItem.get("ProductUnit"));
		if(itemIndex != -1) {
			Map oldItem = (Map) transferItems.get(itemIndex);
			String oldT = (String) oldItem.get("TranCount");
			double newT = StringUtils.add(StringUtils.toDouble(oldT).doubleValue(), t);
			oldItem.put("TranCount", StringUtils.formatDouble(newT));
			if(oldItem.get("SNManage").equals("1") 
					&& oldItem.containsKey("SNList")){
				JSONArray list = (JSONArray) transferItem.get("SNList");
				JSONArray oldList = (JSONArray) oldItem.get("SNList");
				for(int i=0; i<list.length(); i++) {
					try {
						oldList.put(list.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			transferItems.add(transferItem);
		}
	}

	/**
	 * Appends scanned serials to the allSnMap pool for productId, creating the map and the
	 * product's list when needed. A null or empty array does nothing, and duplicates are not
	 * filtered.
	 */
	private void cacheSnList(JSONArray list, String productId) {
		if (list == null || list.length() == 0) {
			return;
		}
		if(allSnMap==null) {
			allSnMap = new HashMap();
		}
		if(allSnMap.containsKey(productId)) {
			List snList = (List) allSnMap.get(productId);
			for(int i=0; i<list.length(); i++) {
				try {
					snList.add(list.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, snList);
		} else {
			List snList = new ArrayList();
			for(int i=0; i<list.length(); i++) {
				try {
					snList.add(list.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			allSnMap.put(productId, snList);
		}
		
	}

	/**
	 * With no rows the screen closes at once. Otherwise a dialog asks first, and on confirm it
	 * closes the screen, opens the product list only when the title-bar back button started it,
	 * and empties transferItems. The list is static and outlives this activity, so the clear keeps
	 * old rows off the next transfer screen. Cancel keeps everything.
	 */
	private void confirmExit(final boolean isClickReturn) {
		if(transferItems.size()<=0) {
			finish();
			transferItems.clear();
		} else {
			confirm("您的数据未保存，确定离开?", "确定", "取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
							finish();
					    	if(isClickReturn) {
								backToProductList();
							}
							transferItems.clear();
						}}, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								}});
		}
	}

	/**
	 * Takes t in the scanned unit and converts it to base units with curUnitRatio, where a ratio
	 * of "0" counts as 1, before comparing it with StoreCount of currentProduct. For example, t =
	 * 2 with a ratio of 12 needs 24, so a stock of 20 is short. With stockCheckMode 0 the shortage
	 * is refused with an alert. Any other mode only warns, except in version type 2, and lets the
	 * add go ahead. currentProduct must be set before the call.
	 */
	private boolean checkStock(double t) {
		String productCount = PermissionUtil.getJsonString(currentProduct, BillFieldKeys.STORE_COUNT);
		String unitRatio = PermissionUtil.getJsonString(currentProduct, "curUnitRatio");
		if("0".equals(unitRatio)) unitRatio="1";
		Double dUnitRatio = StringUtils.toDouble(unitRatio);
		t = t * dUnitRatio;
		double curCount = StringUtils.toDouble(productCount);
		if(curCount < t) {
			if(stockCheckMode == 0) {
				alert("库存不足，无法添加扫描商品");
				return false;
			} else {
				if (PermissionUtil.getVersionType() != 2) {
					ToastUtil.show(this, "库存不足，继续调拨将会导致负库存", Toast.LENGTH_LONG);
				}
			}
		}
		return true;
	}
	
	/**
	 * Adds a scanned product of quantity t to the bill. For a new row the stock check is run with
	 * a quantity of 1 before addProduct is called with t. For an existing row with the same
	 * ProductId and UnitId, the check uses the row's TranCount plus t, and the row's serials are
	 * merged when serial tracking applies. On a failed check it returns false and leaves the list
	 * untouched. Otherwise it redraws and returns true.
	 */
	private boolean addScannedProduct(JSONObject product ,int t, String productId) {
		if (transferItems == null || transferItems.size() == 0) {
			if(!checkStock(1)) {
				return false;
			}
			addProduct(product, t);
    		
		} else {
			// A missing UnitId leaves this empty, so no row can match and the product is treated
			// as new.
			String unitId = "";
			try {
				unitId = product.getString("UnitId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		boolean isContain = false;
			// 循环调拨列表查找是否有相同条目
			int size = transferItems.size();
    		int index=0;
			for (int j = 0; j < size; j++) {
				String itemId = ((Map) transferItems.get(j)).get("ProductId").toString();
				String unit = ((Map) transferItems.get(j)).get("ProductUnit").toString();
				if (itemId.equals(productId) && unitId.equals(unit)) {
					isContain = true;
					index = j;
					break;
				}
			}
			if (isContain) {
				Map thisProductItem = (Map) transferItems.get(index);
				String thisTransferCount = thisProductItem.get("TranCount").toString();
				// The new total is what gets checked against stock, not just the added amount. For
				// example, a row of 3 plus a scan of 1 is checked as 4.
				double totalCount = StringUtils.toDouble(thisTransferCount) + t;
				if(!checkStock(totalCount)) {
					return false;
				}
				((Map)transferItems.get(index)).put("TranCount", StringUtils.formatDouble(totalCount));
				// Serials are merged only with serial tracking switched on, IsOpenIO 0 and a row
				// whose SNManage is not "0", the same test used by checkSnCount and the row click
				// handler.
				String ioFlag = thisProductItem.get(ProductKeys.SN_MANAGE).toString();
				if(isOpenSn && IsOpenIO==0 && !(ioFlag.equals("0"))) {
					JSONArray snList = mergeSnList(product, thisProductItem);
					((Map)transferItems.get(index)).put("SNList", snList);
				}
			} else {
				if(!checkStock(1)) {
					return false;
				}
				addProduct(product, t);
			}
		}
		this.refreshProductView();
		return true;
	}

	/**
	 * Applies the ACT_GET_DEFAULT_SETTINGS reply and does nothing unless the DefaulstWarehouseList
	 * key is present. The first default warehouse fills both the outbound and inbound pickers, and
	 * the default operator, only while both pickers are still empty, so a choice the user made is
	 * not overwritten. The account gets the first DefaulstAccountList entry when either branch id
	 * is set, and is cleared in every other case.
	 */
	private void applyDefaultWarehouse(JSONObject data) {
		try {
			if(data.has("DefaulstWarehouseList")) {
				JSONArray list = data.getJSONArray("DefaulstWarehouseList");
				if(StringUtils.isEmpty(inWarehouseView.getText())
						&& StringUtils.isEmpty(outWarehouseView.getText())) {
					if(list.length()>0) {
						warehouseId = list.getJSONObject(0).getString("WarehouseId");
						warehouseName = list.getJSONObject(0).getString("WarehouseName");

						outWarehouseView.setSelectedValue(warehouseId, PermissionUtil.joinBranchName(
								AppSession.getInstance().getBranchName(), warehouseName));
						inWarehouseView.setSelectedValue(warehouseId, PermissionUtil.joinBranchName(
								AppSession.getInstance().getBranchName(), warehouseName));

						setDefaultOperator();
					}
				}
				if(StringUtils.isNotEmpty(outBranchId) || StringUtils.isNotEmpty(inBranchId)) {
					if (data.has("DefaulstAccountList")) {
						JSONArray accountList = data.getJSONArray("DefaulstAccountList");
						if(accountList.length()>0) {
							accountId = accountList.getJSONObject(0).getString("AccountId");
							accountView.setSelectedValue(accountId, accountList
									.getJSONObject(0).getString("AccountName"));
						} else {
							accountId = "";
							accountView.setSelectedValue(accountId, "");
						}
					} else {
						accountId = "";
						accountView.setSelectedValue(accountId, "");
					}
				} else {
					accountId = "";
					accountView.setSelectedValue(accountId, "");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the rules in order and alerts only the first one that fails: outbound chosen, inbound
	 * chosen, then the two ids differ.
	 */
	private boolean validateWarehouses(String outWarehouseId,
			String inWarehouseId) {
		boolean isValid = false;
		if(StringUtils.isEmpty(outWarehouseId))
			alert("请选择出库仓库");
		else if(StringUtils.isEmpty(inWarehouseId))
			alert("请选择入库仓库");
		else if(outWarehouseId.equals(inWarehouseId))
			alert("出库仓库和入库仓库不能相同");
		else
			isValid = true;
		return isValid;
	}

	/**
	 * Linear search on ProductId and ProductUnit that returns -1 when nothing matches. It uses
	 * String.equals against the stored values, so a row whose values are not Strings never
	 * matches.
	 */
	private static int findItemIndex(String productId, String unitId) {
		// 循环调拨列表查找是否有相同条目
		for (int i = 0; i < transferItems.size(); i++) {
			Map item = (Map) transferItems.get(i);
			if (productId.equals(item.get("ProductId")) && unitId.equals(item.get("ProductUnit"))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 *  初始化页面
	 */
	private void initView() {
		// Can run more than once, from handleSubmit and from the ACT_REFRESH_PAGE reply, so each
		// run resets the branch ids and clears the static row list.
		outBranchId = AppSession.getInstance().getBranchId();
		inBranchId = AppSession.getInstance().getBranchId();
		// Clears rows that may be left over from an earlier transfer screen, since transferItems
		// is static.
		transferItems.clear();

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		accountView = (DropDownView)findViewById(R.id.account);
		accountView.setOnClickListener(this);
		titleBar.setRightFirstButton(R.drawable.title_finish_btn, new OnClickListener() {
			@Override
			public void onClick(View view) {
				validateAndSubmit();
			}}, "保存");
		
		// A TranId extra puts the screen in copy mode, which the branch further down acts on.
		if(getIntent().hasExtra("TranId")) {
			tranId = getIntent().getStringExtra("TranId");
		}
		// The save button stays off until refreshProductView finds at least one row.
		titleBar.setBtnRightFirst(false);
		try {
			new AppRecommendService(this).queryRecommend(AppSession.getInstance().getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply, ACT_Config_Sn, sets isOpenSn in handle and decides whether serial selection
		// is used.
		queryIsOpenSn();

		titleBar.setBtnLeftOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmExit(true);
			}
		});
			
		findViewById(R.id.show_base_data).setOnClickListener(this);

		outWarehouseView = (DropDownView)findViewById(R.id.warehouse_out);
		outWarehouseView.setOnClickListener(this);
		
		inWarehouseView = (DropDownView)findViewById(R.id.warehouse_in);
		inWarehouseView.setOnClickListener(this);
		
		operatorView = (DropDownView)findViewById(R.id.operator);
		operatorView.setOnClickListener(this);

		ImageButton codeBtn = (ImageButton)findViewById(R.id.code_btn);
		codeBtn.setOnClickListener(this);
		
		billNoEdit = (FormEditText)findViewById(R.id.BillNo);
		
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		
		// Sets the date to now and asks for the user setting; transferRequest must already exist,
		// which onCreate ensures.
		initDateAndUser();
		
		// A new bill asks the server for a bill number, which arrives through showBillNo. A copy
		// loads the header and rows from the TranDetail JSON instead.
		if (StringUtils.isEmpty(tranId)) {
			titleBar.setTitle("新增调拨");
			try {
				transferRequest.queryBillNo(AppSession.getInstance().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			titleBar.setTitle("复制新增调拨");
			if (getIntent().hasExtra("TranDetail")) {
				String detail = getIntent().getStringExtra("TranDetail");
				if (StringUtils.isNotEmpty(detail)) {
					try {
						tranDetail = new JSONObject(detail);
						fillFromDetail();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Empties the static rows before opening the product list, so they do not leak into the next
	 * screen.
	 */
	final void backToProductList() {
		transferItems.clear();
		Intent intent = new Intent();
		intent.setAction(IntentActions.PRODUCT_LIST);
		startActivity(intent);
	}

	/**
	 * Sums every row's TranCount times UnitRatio per ProductId, ignoring case, into
	 * tranDetailList, keeping the CurStoreCount of the first row seen for that product. It then
	 * collects the names of products whose total exceeds that stock. For example, a row of 2 boxes
	 * at ratio 12 plus a row of 5 pieces at ratio 1 needs 29, so a stock of 25 lists the product.
	 * One alert names all short products, and the method returns false.
	 */
	private boolean checkAllStock() {
		try {
			tranDetailList = new JSONArray();
			int count = transferItems.size();
			for (int j = 0; j < count; j++) {
				Map itemTmp = (Map) transferItems.get(j);

				Double productItemCount = StringUtils.toDouble(itemTmp.get(TransferJsonKeys.TRAN_COUNT)
						.toString());
				String productId = itemTmp.get(ProductKeys.PRODUCT_ID).toString()
						.toLowerCase();
				String productName = itemTmp.get(CommonFieldKeys.PRODUCT_NAME)
						.toString();
				Double dunitRatio = StringUtils.toDouble(itemTmp.get(CommonFieldKeys.UNIT_RATIO).toString());
				Double productCount = StringUtils.toDouble(itemTmp.get(CommonFieldKeys.CUR_STORE_COUNT).toString());
				LogUtil.debug("dddddd","当前库存"+productCount + "----"+"单位换算比例:" + dunitRatio);
				boolean isExist = false;
				for (int k = 0; k < tranDetailList.length(); k++) {
					JSONObject tmp = tranDetailList.getJSONObject(k);
					if (tmp.getString(ProductKeys.PRODUCT_ID).toLowerCase()
							.equals(productId)) {
						isExist = true;
						Double itemCount = StringUtils.toDouble(tmp.getString(TransferJsonKeys.TRAN_COUNT));
						tranDetailList.getJSONObject(k).put(TransferJsonKeys.TRAN_COUNT,
								itemCount + productItemCount * dunitRatio);
						break;
					}
				}
				if (!isExist) {
					JSONObject product = new JSONObject();
					product.put(ProductKeys.PRODUCT_NAME, productName);
					product.put(TransferJsonKeys.TRAN_COUNT,
							productItemCount * dunitRatio);
					product.put(ProductKeys.PRODUCT_ID, productId);
					product.put(CommonFieldKeys.CUR_STORE_COUNT, productCount);
					tranDetailList.put(product);
				}
			}
			String lackProducts = "";
			int total = tranDetailList.length();
			for (int k = 0; k < total; k++) {
				JSONObject tmp = tranDetailList.getJSONObject(k);
				String productName = tmp.getString(BillFieldKeys.PRODUCT_NAME);
				Double storeCount = StringUtils.toDouble(tmp.getString(CommonFieldKeys.CUR_STORE_COUNT));
				Double needCount = StringUtils.toDouble(tmp.getString(TransferJsonKeys.TRAN_COUNT));
				if (needCount > storeCount) {
					if (!StringUtils.isEmpty(lackProducts))
						lackProducts += ",";
					lackProducts += productName;
				}
			}

			if(StringUtils.isNotEmpty(lackProducts)) {
				alert("新增调拨失败,{"+lackProducts+"}库存不足");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Serial-tracked rows must carry exactly as many serials as their TranCount. The int count is
	 * compared with the double quantity, so 3 serials match "3" and no count can match "2.5". A
	 * row missing the SNList key fails, and an empty list passes.
	 */
	private boolean checkSnCount() {
		if(transferItems==null || transferItems.size()==0)
			return true;
		for(int i=0; i<transferItems.size(); i++) {
			Map item = (Map) transferItems.get(i);
			String ioFlag = item.get(ProductKeys.SN_MANAGE).toString();
			double t = StringUtils.toDouble(item.get(TransferJsonKeys.TRAN_COUNT).toString());
			if(isOpenSn && IsOpenIO==0 && !"0".equals(ioFlag)) {
				if(!item.containsKey("SNList"))
					return false;
				JSONArray list  = (JSONArray) item.get("SNList");
				int c = list!=null?list.length():0;
				if(c != t)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Rebuilds every row view from scratch on each call, so the captured position and item always
	 * match the current list order.
	 */
	private void refreshProductList() {
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.listView);
		listLayout.removeAllViews();
		int size = transferItems.size();
		for (int i = 0; i < size; i++) {
			View child = getLayoutInflater().inflate(
					R.layout.tran_product_list_item, null);
			final Map item = (Map) transferItems.get(i);

			// Hides the divider above the first row only.
			if (i == 0)
				child.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				child.findViewById(R.id.top_line).setVisibility(View.VISIBLE);

			((TextView) child.findViewById(R.id.productName)).setText(String.valueOf(item.get(
					ProductKeys.PRODUCT_NAME)));
			String c = item.get("TranCount").toString();
			// Decimal products get their count reformatted through StringUtils.formatDouble.
			// Others show the stored string as is.
			if(item.get(ProductKeys.IS_DECIMAL).equals("1")) {
				c = StringUtils.formatDouble(StringUtils.toDouble(c));
			}
			// Uses ProductUnitName when present, as addProduct stores it, and falls back to
			// UnitName.
			String unitName = "";
			if (item.containsKey(ProductKeys.PRODUCT_UNIT_NAME)) {
				unitName = item.get(ProductKeys.PRODUCT_UNIT_NAME).toString();
			} else if (item.containsKey("UnitName")) {
				unitName = item.get("UnitName").toString();
			}
			String countStr = c
					+ StringUtils.formatUnitName(unitName);
			((TextView) child.findViewById(R.id.count)).setText(countStr);
			final String productId = item.get(ProductKeys.PRODUCT_ID).toString();
			final int position = i;
			child.findViewById(R.id.item_main).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							// Serial-tracked rows open the serial picker with the row's serials
							// and the pooled serials not on this row. Other rows open the edit
							// screen. Both pass Position and use request code 6, whose result 1
							// triggers a redraw.
							if(isOpenSn && IsOpenIO==0 && !"0".equals(String.valueOf(item.get(ProductKeys.SN_MANAGE)))) {
								intent.setAction(IntentActions.SELECT_SN);
								intent.putExtra("ProductId", productId);
								intent.putExtra("WarehouseId", outWarehouseView.getSelectValue());
								JSONArray snList = (JSONArray) item.get("SNList");
								if (snList != null) {
									intent.putExtra("SNList", snList.toString());
								}
								JSONArray otherList = TransferAddActivity.getAvailableSnList(productId, snList);
								intent.putExtra("OtherSelectedSn", otherList.toString());
							} else {
								intent.setAction(IntentActions.TRANSFER_PRODUCT_EDIT);
							}
							intent.putExtra("Position", position);
							intent.putExtra("classType", "productEdit");
							startActivityForResult(intent, 6);
						}
					});
			child.findViewById(R.id.item_main).setOnLongClickListener(
					new OnLongClickListener() {

						@Override
						public boolean onLongClick(View view) {
							// Long press deletes the row. When serials are attached the user must
							// confirm first, and releaseSnAt always runs before the removal
							// because it reads the row by position.
							if(item.containsKey("SNList")) {
								final JSONArray snList = (JSONArray) item.get("SNList");
								if(snList!=null && snList.length()>0) {
									confirm("此操作将同时删除所对应的序列号，确定删除？", "确定", "取消",
											new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											releaseSnAt(position);
											transferItems.remove(position);
											refreshProductView();
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
								}else{
									releaseSnAt(position);
									transferItems.remove(position);
									refreshProductView();
								}
							} else {
								transferItems.remove(position);
								refreshProductView();
							}
							return true;
						}
					});

			listLayout.addView(child);
		}
	}
	
	/**
	 * Puts in the session operator only when no operator is chosen yet, so a manual pick survives
	 * later warehouse changes.
	 */
	private void setDefaultOperator() {
		String defaultOperatorName = AppSession.getInstance().getOperatorName();
		if(StringUtils.isEmpty(operatorView.getSelectValue())) {
			operatorView.setSelectedValue(AppSession.getInstance().getOperatorId(), defaultOperatorName);
		}
	}

	/**
	 * 填充详情对象
	 * @throws JSONException
	 */
	public void fillFromDetail() throws JSONException {
		// Copies each detail line into a row map, except lines with ProductState 0, which only set
		// hasDisabledProduct. SNList is dropped, so a copied bill starts without serials, and
		// checkSnCount forces them to be picked again before saving. A missing DetailList or
		// ProductState throws JSONException to the caller. The header fields then fill the form,
		// and the outbound warehouse also becomes warehouseId for later scans.
		JSONArray detailList = tranDetail
				.getJSONArray(TransferJsonKeys.DETAIL_LIST);
		for (int i = 0; i < detailList.length(); i++) {
			JSONObject item = detailList.getJSONObject(i);
			if(item.getInt("ProductState")==0) {
				hasDisabledProduct = true;
				continue;
			}
			Map itemMap = new HashMap();
			Iterator<String> keys = item.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				if(!k.equals("SNList")) {
					itemMap.put(k, item.get(k));
				}
			}
			transferItems.add(itemMap);
		}
		String billno = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.BILL_NO);
		String outBranchName = PermissionUtil.getJsonString(tranDetail,
				TransferJsonKeys.OUT_BRANCH_NAME);
		warehouseName = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.OUT_WAREHOUSE_NAME);
		warehouseId = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.OUT_WAREHOUSE_ID);
		String inBranchName = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.IN_BRANCH_NAME);
		String inWarehouseName = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.IN_WAREHOUSE_NAME);
		String inWarehouseId = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.IN_WAREHOUSE_ID);
		inBranchId = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.IN_BRANCH_ID);
		outBranchId = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.OUT_BRANCH_ID);
		String tranDate = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.TRAN_DATE);
		String operatorName = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.OPERATOR_NAME);
		String operatorId = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.OPERATOR_ID);
		String remark = PermissionUtil.getJsonString(tranDetail, TransferJsonKeys.REMARK);
		String otherAmt = PermissionUtil.getJsonString(tranDetail , "OtherFee");
		String accountName = PermissionUtil.getJsonString(tranDetail , "AccountName");
		accountId = PermissionUtil.getJsonString(tranDetail , "AccountId");
		
		((FormEditText) findViewById(R.id.BillNo)).setText(billno);
		((FormEditText) findViewById(R.id.otherAmt)).setText(otherAmt);
		((TextView) findViewById(R.id.billNo_txt)).setText(billno);
		outWarehouseView.setSelectedValue(warehouseId, PermissionUtil.joinBranchName(outBranchName, warehouseName));
		inWarehouseView.setSelectedValue(inWarehouseId, PermissionUtil.joinBranchName(inBranchName, inWarehouseName));
		((DropDownView) findViewById(R.id.tranDate)).setText(tranDate);
		((DropDownView) findViewById(R.id.tranDate)).setShowHMS(true);
		operatorView.setSelectedValue(operatorId, operatorName);
		((FormRemarkEditText) findViewById(R.id.remark))
				.setText(remark);
		accountView.setSelectedValue(accountId, accountName);
		this.refreshProductView();
	}

	/**
	 * Fills both the editable bill-number field and the read-only label from the ACT_GET_BILL_NO
	 * reply.
	 */
	public void showBillNo(ServerResponse result) throws JSONException {
		String billno = result.getResult().getJSONObject(ServerResponse.DATA).getString(BorrowKeys.BILL_NO);
		((FormEditText) findViewById(R.id.BillNo)).setText(billno);
		((TextView) findViewById(R.id.billNo_txt)).setText(billno);
	}

	/**
	 * Keeps the scanned product in currentProduct. A serial-tracked product, with serial tracking
	 * on and IsOpenIO 0, opens the serial picker under request code 21 and stays in currentProduct
	 * until onActivityResult adds it. Any other product is added at once with quantity 1 and then
	 * forgotten. A HasData of false only shows a toast.
	 */
	public void handleScanProduct(JSONObject result) {
		try {			
			
			currentProduct = result.getJSONObject(ServerResponse.DATA);
			boolean hasData = currentProduct
					.getBoolean("HasData");
			
			if (hasData) {
				String CurStoreCount = currentProduct.getString("CurStoreCount");
				snManage = currentProduct.getInt("SNManage");
				productId = currentProduct.getString("ProductId");
				if(isOpenSn && snManage!=0 && IsOpenIO==0) {
					
			    	Intent intent = new Intent();
			    	intent.setAction(IntentActions.SELECT_SN);
					intent.putExtra("CurStoreCount", CurStoreCount);
					intent.putExtra("ProductId", productId);
					intent.putExtra("UnitName", currentProduct.getString(ProductKeys.UNIT_NAME));
			    	intent.putExtra("classType","addSaleScanProduct");
			    	intent.putExtra("WarehouseId", outWarehouseView.getSelectValue());
					// Passes the serials SaleAddActivity reports for this product as already
					// taken, so the picker can leave them out.
					JSONArray usedList = SaleAddActivity.getUnboundSerials(productId, (JSONArray) null);
					if (usedList != null) {
						intent.putExtra("OtherSelectedSn", usedList.toString());
					}
			    	startActivityForResult(intent, 21);
				} else {
					addScannedProduct(currentProduct, 1, productId);
					currentProduct = null;
				}
			} else {
				ToastUtil.show(this, "未扫描到商品", Toast.LENGTH_LONG);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds count to the row with the same ProductId and UnitId, or creates a row. When IsMain is
	 * "0" the unit name and ratio come from the current-unit fields, otherwise from the main-unit
	 * fields. That ratio is what checkAllStock later multiplies by. The product's SNList array is
	 * stored on the row itself, so later merges grow the same array.
	 */
	public void addProduct(JSONObject result, double count) {
		if (transferItems == null) {
			transferItems = new ArrayList();
		}
		try {
			String productId = result.getString("ProductId");
			String unitId = result.getString("UnitId");

			// 循环调拨列表查找是否有相同条目
			int itemIndex = findItemIndex(productId, unitId);
			if(itemIndex != -1) {
				Map oldItem = (Map) transferItems.get(itemIndex);
				String oldT = (String) oldItem.get("TranCount");
				double newT = StringUtils.add(StringUtils.toDouble(oldT).doubleValue(), count);
				oldItem.put("TranCount", StringUtils.formatDouble(newT));
				if(oldItem.get("SNManage").equals("1") 
						&& oldItem.containsKey("SNList")){
					JSONArray list = result.getJSONArray("SNList");
					JSONArray oldList = (JSONArray) oldItem.get("SNList");
					for(int i=0; i<list.length(); i++) {
						oldList.put(list.get(i));
					}
				}
			} else {
				Map item = new HashMap();
				// Stored as the int read from JSON, and readers convert it with toString or
				// String.valueOf before comparing.
				snManage = result.getInt("SNManage");
				String productCode = result.getString("ProductCode");
				String unit;
				String unitRatio;
				if ("0".equals(PermissionUtil.getJsonString(result,"IsMain"))) {
					unit = result.getString("curUnitName");
					unitRatio = result.getString("curUnitRatio");
				} else {
					unit = result.getString("UnitName");
					unitRatio = result.getString("UnitRatio");
				}
				String productName = result.getString("ProductName");
				String isDecimal = result.getString("IsDecimal");
				currentStoreCount = result.getString("CurStoreCount");
				item.put("UnitRatio", unitRatio);
				item.put("SNManage", snManage);
				item.put("ProductCode", productCode);
				item.put("ProductUnitName", unit);
				item.put("ProductUnit", unitId);
				item.put("ProductName", productName);
				item.put(CommonFieldKeys.CUR_STORE_COUNT, currentStoreCount);
				item.put("ProductId", productId);
				item.put("TranCount", StringUtils.formatDouble(count));
				item.put("IsDecimal", isDecimal);
				if(result.has("SNList")) {
					item.put("SNList", result.getJSONArray("SNList"));
				}
				transferItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the transaction date at the current time with hours, minutes and seconds shown, then
	 * requests the OWE_STATE_SETTING setting for this user and account set.
	 */
	public void initDateAndUser() {
		try {
			((DropDownView) findViewById(R.id.tranDate)).setText(DateUtil
					.getCurrentDateTime());
			((DropDownView) findViewById(R.id.tranDate)).setShowHMS(true);
			String userId = AppSession.getInstance().getUserId();
			String sobId = AppSession.getInstance().getSobId();
			transferRequest.querySettingByUserIdAndType(ActionConstants.OWE_STATE_SETTING, userId, sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the account-set state reply. After the save button, and only if canChangeStore(this,
	 * true) allows it, the form is read and saveTransfer is sent once, with serviceType 1 for a
	 * copied bill. Otherwise the state decides the page: 0 runs initView only when
	 * canChangeStore() is false, 2 (sealed) alerts and closes, 3 (locked) offers unlocking or
	 * alerts and closes, and any other value runs initView.
	 */
	public void handleSubmit(ServerResponse result) throws JSONException {
		state = result.getResult().getInt(ServerResponse.DATA);
		if(isSubmitClicked) {
			if(canChangeStore(this, true)) {
				String tranDate = ((DropDownView) findViewById(R.id.tranDate)).getText();
				String operatorId = ((DropDownView) findViewById(R.id.operator))
						.getSelectValue();
				String outWarehouseId = outWarehouseView.getSelectValue();
				String inWarehouseId = inWarehouseView.getSelectValue();
				String rem = ((FormRemarkEditText) findViewById(R.id.remark)).getText();
				String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText();
				String userId = AppSession.getInstance().getOperatorId();
				String branchId = AppSession.getInstance().getBranchId();
				String otherAmt = ((FormEditText) findViewById(R.id.otherAmt)).getText();
				int serviceType = 0;
				if(StringUtils.isNotEmpty(tranId)) {
					serviceType = 1;
				}
				// A second tap while a save is pending only shows a tip, and no request is sent.
				if(!isSubmitting) {
					isSubmitting = true;
					transferRequest.saveTransfer(outWarehouseId, inWarehouseId, billNo, tranDate, operatorId, 
							userId, rem, branchId, transferItems, otherAmt, accountId, serviceType);
					
				} else {
					ToastUtil.show(this,
							this.getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
				}
			}
		} else {
			if (state == 0) {
				if(!canChangeStore()) {
					initView();
				}
			} else if (state == 2) {
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			} else if(3 == state) {
				if(PermissionUtil.canUnlockInventory()) {
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					
				} else {
					alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			} else {
				initView();
			}
		}
	}

	/**
	 * 清空数据并设置成员变量为默认值
	 */
	public void clearAndFinish() {
		transferItems.clear();
		isSubmitting = false;
		finish();
	}

	/**
	 * Validates the bill number (type 4) and the date (type 2). The account becomes required only
	 * for a non-zero other fee, so 0 skips it and both 5 and -5 require it. In copy mode the
	 * serial counts must then match, and the whole-bill stock check runs only when stockCheckMode
	 * is 0. Passing every step does not save: it sets isSubmitClicked and asks for the account-set
	 * state, and handleSubmit then sends the save.
	 */
	public void validateAndSubmit() {
		try {
			String tranDate = ((DropDownView) findViewById(R.id.tranDate)).getText();
			String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText();
			JSONArray FieldArray = new JSONArray();
			// 增加要校验的字段数据
			FieldArray.put(new JSONObject().put(FieldValidator.FIELD_NAME, "单号")
					.put(FieldValidator.IS_REQUIRED, true)
					.put(FieldValidator.FIELD_VALUE, billNo)
					.put(FieldValidator.FIELD_TYPE, 4));
			FieldArray.put(new JSONObject().put(FieldValidator.FIELD_NAME, "业务日期")
					.put(FieldValidator.IS_REQUIRED, true)
					.put(FieldValidator.FIELD_VALUE, tranDate)
					.put(FieldValidator.FIELD_TYPE, 2));
			double t = StringUtils.toDouble(((FormEditText) findViewById(R.id.otherAmt)).getText());
			if(t>0 || t<0) {
				FieldArray.put(new JSONObject().put(FieldValidator.FIELD_NAME, "结算账户")
						.put(FieldValidator.IS_REQUIRED, true)
						.put(FieldValidator.FIELD_VALUE, accountView.getText())
						.put(FieldValidator.FIELD_TYPE, 2));
			}
			JSONObject FieldJson = FieldValidator.validate(FieldArray);
			if (!FieldJson.getBoolean(FieldValidator.IS_VALID)) {
				alert(FieldJson.getString(FieldValidator.MESSAGE));
			} else if(StringUtils.isNotEmpty(tranId) && !checkSnCount()) {
				alert("商品开启序列号，则商品数量和序列号数量需一致");
			} else if(stockCheckMode!=0 || checkAllStock()) {
				// the state answer then leads to saving
				isSubmitClicked = true;
				querySOBState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With rows, it shows the list, redraws it, collapses the base info the first time, shows the
	 * count and enables save. With no rows, it hides the list and disables save. In copy mode with
	 * filtered products, it repeats the stopped-product toast on every redraw.
	 */
	public void refreshProductView() {
		if (transferItems.size() > 0) {
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			refreshProductList();
			if(!isBaseInfoHidden){
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
				outWarehouseView.setFirstLineVisiable(true);
				findViewById(R.id.base_info).setVisibility(View.GONE);
				isBaseInfoHidden = true;
			}
			((TextView)findViewById(R.id.txt_product_tip)).setText("共选择了"+transferItems.size()+"商品");
			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			titleBar.setBtnRightFirst(true);
		} else {
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			((TextView)findViewById(R.id.txt_product_tip)).setText("请选择商品");
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
			titleBar.setBtnRightFirst(false);
		}
		if(StringUtils.isNotEmpty(tranId) && hasDisabledProduct) {
			ToastUtil.show(this, "已为您过滤原单据中停用的商品。", Toast.LENGTH_LONG);
		}
	}

	//extends BaseActivity
	@Override
	public void handle(Object data, MessageType type) {
		// Action names are tested in three separate chains, so one reply can go through more than
		// one branch and each chain is checked for every successful reply.
		try {
			if (data instanceof ServerResponse) {
				ServerResponse result = (ServerResponse) data;
				if (result.getResult().getBoolean(ServerResponse.SUCCESS)) { // 查询或新增请求发送成功并且操作成功
				    if(BorrowInService.ACT_QUERY_SOB_STATE.equals(result.getAction())) {
				    	handleSubmit(result);
				    } else if("SystemConfig.SysConfig".equals(result.getAction())){
						// Stores the stock-shortage mode: 0 refuses shortages, and any other value
						// only warns.
						stockCheckMode = result.getResult().getJSONObject("Data").getInt(
								"ConfigValue");
				    }

					if (BorrowInService.ACT_GET_BILL_NO.equals(result.getAction())) {
						showBillNo(result);
					} else if(BorrowInService.ACT_GET_DEFAULT_SETTINGS.equals(result.getAction())) {
						applyDefaultWarehouse(result.getResult().getJSONObject("Data"));
					}
					
					if ("ACT_Transfer_SaveTransfer".equals(result.getAction())) {
						Toast.makeText(this,
								result.getResult().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG).show();
						// Serials pooled for this bill are dropped once it is saved, so the next
						// bill starts with an empty pool.
						if (allSnMap != null) {
                            allSnMap.clear();
                        }
						BaseListActivity.needReload = true;
						clearAndFinish();
					} else if (ActionConstants.ACT_SOB_INVALID.equals(result.getAction())) {
						sendMessageToActivity(result.getResult()
								.getString(ServerResponse.MESSAGE),
								MessageType.SHOW_DIALOG);
						// A reply reporting the account set as invalid records state 1 both here
						// and in the session.
						state = 1;
						AppSession.getInstance().setSobState(state);
					} else if ("ACT_Config_Sn".equals(result.getAction())) {
						// Values other than 0 and 1 leave isOpenSn as it was.
						int v = result.getResult().getJSONObject("Data").getInt("ConfigValue");
						if(v==0){
							isOpenSn = false;
						} else if(v==1) {
							isOpenSn = true;
						}
					} else if (BorrowInService.ACT_REFRESH_PAGE.equals(result.getAction())) {
						initView();
					} else if (BorrowInService.ACT_SCAN_PRODUCT.equals(result.getAction())) {
						responseData = result.getResult();
						handleScanProduct(responseData);
					}
				} else {
					// Failed save or setting replies release the submit guard so the user can try
					// again. Every failure message is shown as a dialog.
					if ("ACT_Transfer_SaveTransfer".equals(result.getAction())
							|| "ACT_getSettingByUserIdAndType".equals(result.getAction())) {
						isSubmitting = false;
					}
					sendMessageToActivity(
							result.getResult().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//extends BaseActivity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 scan, 2 outbound warehouse, 3 inbound warehouse, 5 product pick, 6 row
		// edit, 7 operator, 21 serial pick for a scan, 100 account. A scanned barcode is looked up
		// in the outbound warehouse held in warehouseId.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK && data != null) {
				String barCode = data.getStringExtra("SCAN_RESULT");
				if (StringUtils.isNotEmpty(barCode)) {
					try {
						transferRequest.queryProductByBarCode(barCode,
								warehouseId,"1","","1","1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (2 == requestCode) {
			if (data != null) {
				// The operator default is applied only once both branches are known.
				outBranchId = data.getStringExtra("BranchId");
				if(StringUtils.isNotEmpty(inBranchId) && StringUtils.isNotEmpty(outBranchId)) {
					setDefaultOperator();
				}
				warehouseId = data.getStringExtra("Id");
				warehouseName = data.getStringExtra("Name");
				String branchName = data.getStringExtra("BranchName");
				outWarehouseView.setSelectedValue(warehouseId, PermissionUtil.joinBranchName(branchName, warehouseName));
				try {
					// Asks for defaults for the new branch pair, which applyDefaultWarehouse then
					// uses to update the account.
					transferRequest.queryDefaultSettings(AppSession.getInstance().getBranchId(), inBranchId, outBranchId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (3 == requestCode) {
			if (data != null) {
				inBranchId = data.getStringExtra("BranchId");
				if(StringUtils.isNotEmpty(inBranchId) && StringUtils.isNotEmpty(outBranchId)) {
					setDefaultOperator();
				}
				String id = data.getStringExtra("Id");
				String branchName = data.getStringExtra("BranchName");
				String inWarehouseName = data.getStringExtra("Name");
				inWarehouseView.setSelectedValue(id, PermissionUtil.joinBranchName(branchName, inWarehouseName));
				try {
					transferRequest.queryDefaultSettings(AppSession.getInstance().getBranchId(), inBranchId, outBranchId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (5 == requestCode && resultCode == 1) {
			this.refreshProductView();
		} else if (6 == requestCode && resultCode == 1) {
			this.refreshProductView();
		} else if (7 == requestCode && data != null) {
			String operatorId = data.getStringExtra("Id");
			String operatorName = data.getStringExtra("Name");
			operatorView.setSelectedValue(operatorId, operatorName);
		} else if (21 == requestCode && resultCode == 1) {
			// The scanned product is added only with at least one chosen serial, and its quantity
			// is the number of serials. For example, 3 serials add 3 units. Serials enter the pool
			// only when addScannedProduct succeeded, so a stock refusal leaves the pool unchanged.
			if(data==null || !data.hasExtra("SNList")) {
				return;
			}
			String snListJson = data.getStringExtra("SNList");
			JSONArray snList = null;
			if(StringUtils.isNotEmpty(snListJson)) {
				try {
					snList = new JSONArray(snListJson);
					currentProduct.put("SNList", snList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(snList==null || snList.length()==0)
				return;
			try {
				String productId = currentProduct.getString("ProductId");
				if(addScannedProduct(currentProduct, snList.length(), productId)) {
					cacheSnList(snList, productId);
				}
				currentProduct = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(100==requestCode && data!=null) {
			accountId = data.getStringExtra("Id");
			accountView.setSelectedValue(accountId,data.getStringExtra("Name"));
		}
	}

	//implements OnClickListener
	@Override
	public void onClick(View view) {
		// Each picker uses its own request code, which onActivityResult relies on to apply the
		// result.
		Intent intent;
		switch (view.getId()) {
		case R.id.warehouse_out:
			intent = new Intent();
			intent.putExtra("SelectedId", outWarehouseView.getSelectValue());
			intent.putExtra("ActionType", "1");
			intent.setAction(IntentActions.SELECT);
			startActivityForResult(intent, 2);
			break;
		case R.id.warehouse_in:
			intent = new Intent();
			intent.putExtra("SelectedId", inWarehouseView.getSelectValue());
			intent.putExtra("ActionType", "1");
			intent.setAction(IntentActions.SELECT);
			startActivityForResult(intent, 3);
			break;
		case R.id.add_product:
			// Products can only be added or scanned once two different warehouses are chosen. The
			// picker receives the shortage mode as OweState and the outbound warehouse for stock.
			if(validateWarehouses(outWarehouseView.getSelectValue(), inWarehouseView.getSelectValue())) {
				intent = new Intent();
				intent.setAction(IntentActions.TRANSFER_SELECT_PRODUCT);
				intent.putExtra("product_state", "1");
				intent.putExtra("OweState", stockCheckMode);
				intent.putExtra("WarehouseId", outWarehouseView.getSelectValue());
				startActivityForResult(intent, 5);
			}
			break;
		case R.id.code_btn:
			if(validateWarehouses(outWarehouseView.getSelectValue(), inWarehouseView.getSelectValue())) {
				startActivityForResult(new Intent(IntentActions.SCAN_CODE), 0);
			}
			break;
		case R.id.operator:
			// Operator choice depends on both branches. In chain mode with the same branch on both
			// sides, the picker is limited to that branch.
			if(StringUtils.isEmpty(inBranchId) || StringUtils.isEmpty(outBranchId)) {
				ToastUtil.show(this, "请先选择出库仓库和入库仓库", Toast.LENGTH_LONG);
			} else {
				intent = new Intent();
				String operatorId = operatorView.getSelectValue();
				intent.putExtra("SelectedId",
						StringUtils.isEmpty(operatorId) ? AppSession.getInstance().getOperatorId()
								: operatorId);
				intent.putExtra("ActionType", "3");
				intent.putExtra("SelectType", "1");
				intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("InWarehouseId", inWarehouseView.getSelectValue());
				intent.putExtra("VerifyWarehousePerm",
						operatorView.getVerifyWarehousePerm());

				if (AppSession.getInstance().isChainMode()
						&& inBranchId.equals(outBranchId)) {
					intent.putExtra("SelectBranchId", inBranchId);
				}
				
				intent.putExtra("BranchId", AppSession.getInstance()
						.getBranchId());
				intent.setAction(IntentActions.SELECT);
				startActivityForResult(intent, 7);
			}
			break;
		case R.id.show_base_data:
			// Expanding the base info hides the toggle and shows the bill number, its divider line
			// and the base-info block.
			findViewById(R.id.show_base_data).setVisibility(View.GONE);
			outWarehouseView.setDisable(false);
			outWarehouseView.setClickable(false);
			inWarehouseView.setDisable(false);
			inWarehouseView.setClickable(false);
			billNoEdit.setEditMode(false, false);
			billNoEdit.setVisibility(View.VISIBLE);
			findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
			findViewById(R.id.base_info).setVisibility(View.VISIBLE);
			break;
		case R.id.account:
			Intent it = new Intent();
			it.putExtra("SelectedId", accountId);
			it.putExtra("SelectType", "1");
			it.putExtra("OutBranchId", outBranchId);
			it.putExtra("ShowPayAccount", false);
			it.putExtra("InBranchId", inBranchId);
			it.putExtra("ActionType", "2");
			it.setAction(IntentActions.SELECT);
			startActivityForResult(it, 100);
			break;
		default:
			break;
		}
	}

	//extends BaseActivity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// transferRequest is created before querySOBState, and the state reply then drives
		// initView through handleSubmit, so the page is wired only after that reply.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transfer_save);
		// The login-timeout dialog is skipped for version type 2.
		if(2 != PermissionUtil.getVersionType() && AppSession.getInstance().isLoginTimeout()) {
			showTimeoutDialog();
		}
		transferRequest = new BorrowInService(this);
		
		querySOBState();
	}

	//extends BaseActivity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key goes through the unsaved-data check without opening the product list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
