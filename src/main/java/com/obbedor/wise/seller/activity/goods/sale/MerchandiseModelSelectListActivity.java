/*
 * Lists the user's product templates for one warehouse, paged and filtered by a search keyword,
 * and turns a tapped template into sale rows appended to SaleAddActivity.productList. requestData
 * sends the query and handle passes the reply to onDataLoaded. onItemClick turns away templates
 * flagged with a stopped product and hands the others to checkPackageStock. checkPackageStock
 * weighs each component's needed quantity, plus what the sale list already uses, against its
 * current stock. It calls addPackageProduct for the components it accepts, then finishes with
 * result 1, either at once or once the shortage dialog is closed. searchKeyword, type and
 * isSaleType are static, so the nested listeners and buildSaleItem read them without an instance,
 * and their values outlive one screen.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.PackageKeys;
import com.obbedor.wise.seller.adapter.PackageListAdapter;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择商品模板
 * 
 *
 */
public class MerchandiseModelSelectListActivity extends BaseListActivity {
	public static String lastKeyword = "";
	/**
	 * Shared by the nested search listeners and sent trimmed by requestData. Because it is static,
	 * onCreate and onDestroy blank it so one screen's search does not carry into the next.
	 */
	public static String searchKeyword = "";
	/**
	 * Set from the "Type" extra. addPackageProduct appends rows only when it is "1"; a missing
	 * extra leaves it null, so nothing is added.
	 */
	public static String type = "1";
	BorrowInService packageService = null;
	ActionConstants commonBusiness = null;
	AppRecommendService storeService = null;
	
	/**
	 * Picks SalePrice or PFPrice in addPackageProduct, and PriceType "1" or "2" in buildSaleItem,
	 * so it must be set before any row is built.
	 */
	public static boolean isSaleType = true;
	/**
	 * Read from the "WarehouseId" extra in onCreate and sent with every template query.
	 */
	private String warehouseId = "";
	/**
	 * When 1, components short of stock are still added and the screen closes without the shortage
	 * dialog. Any other value, 0 by default, leaves them out and shows the dialog.
	 */
	private int oweState;
	/**
	 * Stays true only until the first showEmptyState call, so only an empty first page shows the
	 * "no templates" tips.
	 */
	private boolean isFirstLoad = true;
	public EditText searchEdit = null;

	/**
	 * Packs one sale row into the key/value map that SaleAddActivity.productList holds. salePrice
	 * is stored as both RefPrice and SalePrice, and storeCount goes to CurStoreCount. Rows built
	 * here carry an empty PTId, so a later checkPackageStock counts them as plain rows, not as
	 * template rows.
	 */
	public static Map buildSaleItem(String productImg,String saleCount,
			                        String snManage,String taxRate,String taxAmt,
			                        String afterTaxAmt,String productCode,String productUnit,
			                        String productName,String productId,String saleAmt,
			                        String salePrice,String contactId,String sobId,
			                        String productUnitName,String isDecimal,String storeCount,String minPrice)
	{
		Map sItem = new HashMap();
		sItem.put("ProductImg",productImg);
		sItem.put("SNManage",snManage);
		sItem.put("RefPrice",salePrice);
		sItem.put("TaxRate",taxRate);
		sItem.put("TaxAmt",taxAmt);
		sItem.put("AfterTaxAmt",afterTaxAmt);
		sItem.put("ProductCode",productCode);
		sItem.put("ProductUnitName",productUnitName);
		sItem.put("ProductUnit",productUnit);
		sItem.put("ProductName", productName);
		sItem.put("ProductId", productId);
		sItem.put("PTId", "");//为空表示不是商品模板中的成分商品
		sItem.put("SaleAmt", saleAmt);
		sItem.put("SalePrice", salePrice);
		sItem.put("SaleCount", saleCount);
		sItem.put("IsDecimal", isDecimal);
		sItem.put("ContactId", contactId);
		sItem.put("SOBId", sobId);
		sItem.put("CurStoreCount",storeCount);
		if(isSaleType)
		{
			sItem.put("PriceType", "1");
		}
		else
		{
			sItem.put("PriceType", "2");	
		}
		sItem.put("LowSalePrice", minPrice);
		return sItem;
	}
	
	
	/**
	 * Splits a basic-unit stock count into whole larger units plus a remainder. Example: ratio
	 * "12" and count "30" give 30/12 = 2 (integer division) and remainder 30.0 - 24 = 6.0, so the
	 * text is "2"+basicUnitName+"6"+mainUnitName.
	 */
	public static String formatStockUnits(String unitRatio,String basicUnitName,String mainUnitName,String curStoreCount)
	{
		int unitRatioInt = StringUtils.toInt(unitRatio);
		int count = StringUtils.toInt(curStoreCount);
		double refCount = StringUtils.toDouble(curStoreCount);
		int fixedStockNum = count;
		String fixedStockNumInfo = "";
		// A ratio of 0 keeps the whole count as fixedStockNum, so there is no division by zero,
		// and the remainder below is then forced to 0.
		if(unitRatioInt != 0)
		{
			fixedStockNum = count/unitRatioInt;
		}
		double remiander = unitRatioInt == 0 ? 0 : refCount - (unitRatioInt * fixedStockNum);
		if(0 < remiander)
		{
			fixedStockNumInfo = fixedStockNum + basicUnitName + StringUtils.formatNumber(remiander) + mainUnitName;
		}else{
			// With no positive remainder, the whole larger units are shown with basicUnitName only
			// (the raw count string when the ratio is 0).
			fixedStockNumInfo = (unitRatioInt == 0 ? curStoreCount : String.valueOf(fixedStockNum)) + basicUnitName;
		}
		
		return fixedStockNumInfo;
	}
	
	/**
	 * Checks every component of the tapped template against stock and appends the accepted ones to
	 * SaleAddActivity.productList. A component is short when CurStoreCount < toSaleCount +
	 * saleUsedCount, with both sides scaled by unit ratios. Example: ratio 12 and PTCount 2 give
	 * 24; if the sale list already uses 10 and stock is 30, then 34 > 30 and the component is
	 * short. Returns whether any component was short. Without PRODUCT_LIST it does nothing and
	 * returns false without finishing.
	 */
	private boolean checkPackageStock(Map sItem,boolean isShowToast)
	{
		boolean isStockNotEnough = false;
		// Holds every component of the template, not only the short ones.
		JSONArray stockNotEnoughList = (JSONArray)sItem.get(PackageKeys.PRODUCT_LIST);
		if(stockNotEnoughList != null)
		{
			StringBuffer stockNotEnoughNames = new StringBuffer();
			for(int i=0;i<stockNotEnoughList.length();i++)
			{
				try {
					JSONObject product = stockNotEnoughList.getJSONObject(i);
					String productId = PermissionUtil.getJsonValue(product, "ProductId");
					String uId = PermissionUtil.getJsonValue(product, "ProductUnit");
					String pName = PermissionUtil.getJsonValue(product, "ProductName");
					String basicUnitName = PermissionUtil.getJsonValue(product, "UnitName");
					
					String volume = PermissionUtil.getJsonValue(product, "PTCount");
					String curStore = PermissionUtil.getJsonValue(product, "CurStoreCount");
					String unitRatio = "";
					String mainUnitName = "";
					
					// getJSONArray throws when UnitList is absent, so that component jumps to the
					// catch below and is neither checked nor added.
					JSONArray unitList = product.getJSONArray("UnitList");
					if(unitList != null)
					{
						for(int x=0;x<unitList.length();x++)
						{
							JSONObject unitItem = unitList.getJSONObject(x);
							String isMainUnit = PermissionUtil.getJsonValue(unitItem, "IsMainUnit");
							String unitId = PermissionUtil.getJsonValue(unitItem, "UnitId");
							// The main unit's name is also written back into the component as
							// MainUnitName. unitRatio comes from the entry whose UnitId matches
							// the component's ProductUnit and stays empty if none matches.
							if(isMainUnit.equals("1"))
							{
								mainUnitName = PermissionUtil.getJsonValue(unitItem, "UnitName");
								product.put("MainUnitName", mainUnitName);
							}
							if(unitId.equals(uId))
							{
								unitRatio = PermissionUtil.getJsonValue(unitItem, "UnitRatio");
							}
						}
					}
					
				   // Quantity of this product already on the sale list. Rows appended earlier in
				   // this same loop are already in productList, so they count here too.
				   double saleUsedCount = 0.00;
				   if(SaleAddActivity.productList != null)
				   {
					   for(int j=0;j<SaleAddActivity.productList.size();j++)
					   {
						   Map pItem = SaleAddActivity.productList.get(j);
						   
						   String ptId = PermissionUtil.getMapValue(pItem, "PTId");
						   String PItemId = PermissionUtil.getMapValue(pItem, "ProductId");
						   String PItemCount = PermissionUtil.getMapValue(pItem, "SaleCount");
						   
						   if(!StringUtils.isEmpty(ptId))//如果是成分子计算库存数量
						   {
							   // A template row containing this product adds this component's
							   // PTCount × unitRatio × that row's SaleCount. Only the first match
							   // in the row is counted, and the template's own figures are used,
							   // not the row's list entry.
							   JSONArray pList = (JSONArray) pItem.get(PackageKeys.PRODUCT_LIST);
							   
							   if(pList != null)
							   {
								   for(int k=0;k<pList.length();k++)
								   {
									   JSONObject pProduct = pList.getJSONObject(k);
									   if(PermissionUtil.getJsonValue(pProduct, "ProductId").equals(productId))
									   {
										   double pCount = StringUtils.multiply(StringUtils.toDouble(volume), StringUtils.toDouble(unitRatio));
										   saleUsedCount = StringUtils.add(StringUtils.multiply(pCount, StringUtils.toDouble(PItemCount)), saleUsedCount);
										   break;
									   }
								   }
							   }
						   }else{
							   
							   // A plain row adds SaleCount × its own UnitRatio, or the ratio of its
							   // ProductUnit when that is empty.
							   if(PItemId.equals(productId))
							   {
								   String pUnitRatio = PermissionUtil.getMapValue(pItem, "UnitRatio");
								   if(StringUtils.isEmpty(pUnitRatio))
									   pUnitRatio = MerchandisePackageSelectListActivity.unitRatioOf(unitList, PermissionUtil.getMapValue(pItem, "ProductUnit"));
								   saleUsedCount = StringUtils.add(StringUtils.multiply(StringUtils.toDouble(PItemCount), StringUtils.toDouble(StringUtils.isEmpty(pUnitRatio) ? "1" : pUnitRatio)), saleUsedCount);
							   }
						   }
					   }
				   }
					
					
				   // Quantity this template needs: this entry's PTCount × its ratio, using 1 when
				   // the ratio is unknown, plus the loop below. Example: entries of 2 at ratio 12
				   // and 3 at ratio 1 for one product give 24 + 3 = 27 for each of the two
				   // entries.
				   double toSaleCount = 0.00;
				   toSaleCount += StringUtils.multiply(StringUtils.toDouble(volume),StringUtils.toDouble(StringUtils.isEmpty(unitRatio) ? "1" : unitRatio));
					   
				   for(int y=0;y<stockNotEnoughList.length();y++)
				   {
					   JSONObject pProduct = stockNotEnoughList.getJSONObject(y);
					   String pProductId = PermissionUtil.getJsonValue(pProduct, "ProductId");
					   String pProductUId = PermissionUtil.getJsonValue(pProduct, "ProductUnit");
					   // Entries in the same unit, this one included, are skipped, so a product
					   // listed twice in one unit is not summed.
					   if(pProductId.equals(productId) && !pProductUId.equals(uId))
					   {
						   String pCount = PermissionUtil.getJsonValue(pProduct, "PTCount");
						   String pUnitRatio = "";
						   if(unitList != null)
							{
								for(int x=0;x<unitList.length();x++)
								{
									JSONObject unitItem = unitList.getJSONObject(x);

									if(PermissionUtil.getJsonValue(unitItem, "UnitId").equals(pProductUId))
									{
										pUnitRatio = PermissionUtil.getJsonValue(unitItem, "UnitRatio");
									}
								}
							}
						   double pVolume = StringUtils.toDouble(pCount);

						   toSaleCount += StringUtils.multiply(pVolume,StringUtils.toDouble(StringUtils.isEmpty(pUnitRatio) ? "1" : pUnitRatio));
					   }
				   }
				   
				   double curStoreCount = StringUtils.toDouble(curStore);
				   if(curStoreCount < (toSaleCount + saleUsedCount))
				   {
					   stockNotEnoughNames.append("\n");
					   stockNotEnoughNames.append(pName + "\n");
					   
					   stockNotEnoughNames.append(StringUtils.coloredText("库存数量：","库存数量：",Color.GRAY));
					   
					   String curStoreCountFiexdFormat = formatStockUnits(unitRatio,basicUnitName,mainUnitName,curStore);
					   String showCount = curStoreCountFiexdFormat;
					   stockNotEnoughNames.append(StringUtils.emphasizedText(showCount, showCount) + "\n");
					   
					   isStockNotEnough = true;
					   
					   // With OweState 1 a short component is still added. Otherwise it only
					   // appears in the dialog text.
					   if(1 == oweState)
					   {
						   addPackageProduct(product);
					   }
					   
				   }else{
					   addPackageProduct(product);
				   }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// With isShowToast false the else branch finishes even after a shortage. onItemClick
			// always passes true.
			if(isStockNotEnough && isShowToast)
			{
				// Either way the accepted components are already on the sale list. Without
				// OweState 1, CloseDialogListener finishes the screen once the dialog's button is
				// pressed.
				if(1 == oweState)
				{
					finishWithResult();
				}else{
					ToastUtil.createDialog(baseAct, stockNotEnoughNames.toString(), "该商品模板中以下商品库存不足，无法添加全部商品。", "知道了", null, new CloseDialogListener(this),null,true).show();
				}
				
			}else{
				finishWithResult();
			}
		}
		
		return isStockNotEnough;
	}
	
	/**
	 * Turns one template component into a sale row and appends it only when type is "1"; it
	 * returns true either way. SaleCount is PTCount, and SaleAmt is PTCount × price as a plain
	 * double string, so 3 × 10 gives "30.0". The unit name is fixed to 个, the code and minimum
	 * price are empty, and CurStoreCount is "0".
	 */
	public boolean addPackageProduct(JSONObject product)
	{
		String contactId = AppSession.getInstance().getContactId();
		String sobId = AppSession.getInstance().getSobId();
		String snManage = PermissionUtil.getJsonValue(product, "SNManage");
		String productImg = PermissionUtil.getJsonValue(product, "ProductImg");
		String uId = PermissionUtil.getJsonValue(product, PackageKeys.PRODUCT_UNIT);
		String pName = PermissionUtil.getJsonValue(product, BillFieldKeys.PRODUCT_NAME);
		String unitName = "个";
		String price = "";
		if(isSaleType)
		{
			price = PermissionUtil.getJsonValue(product, PackageKeys.SALE_PRICE);
		}else{
			price = PermissionUtil.getJsonValue(product, "PFPrice");
		}
		
		String minPrice = "";
		String pId = PermissionUtil.getJsonValue(product, BillFieldKeys.PRODUCT_ID);
		String volume = PermissionUtil.getJsonValue(product,PackageKeys.PT_COUNT);
		String isDecimal = "0";
		String storeSnNums = "0";

		String taxAmt = "";
		String afterTaxAmt = "";
		final double price_double = StringUtils.toDouble(price);
		double total = StringUtils.multiply(StringUtils.toDouble(volume),price_double);
		String showTotal = String.valueOf(total);
		String taxRate = MerchandiseModelSelectListActivity.defaultSaleTaxRate;
		// With the tax switch at 1, TaxAmt applies the shared defaultSaleTaxRate to the line total
		// and AfterTaxAmt applies it to the unit price. Rate 13 on 3 × 10 gives 30 × 13 / 100 =
		// 3.9 and 10 + 13 × 10 / 100 = 11.3, both passed through formatDecimal. Otherwise both
		// stay empty.
		if(isOpenSaleTaxRate == 1)
		{
			double dTaxAmt = StringUtils.toDouble(showTotal) * StringUtils.toDouble(taxRate) / 100;
			taxAmt = StringUtils.formatDecimal(dTaxAmt + "");
			afterTaxAmt = StringUtils.formatDecimal((price_double + StringUtils.toDouble(taxRate) * price_double / 100) + "");
		}
		
		if("1".equals(type)){
			Map sItem = buildSaleItem(productImg, volume, snManage, taxRate, taxAmt, afterTaxAmt, "", uId, pName, pId, showTotal, price, contactId, sobId, unitName, isDecimal, storeSnNums, minPrice);
			SaleAddActivity.productList.add(sItem);
		}
		return true;
	}
	
	/**
	 * Reads the intent extras, creates the services and wires the search
	 * and back listeners. It must run before the first reload.
	 */
	private void initScreen()
	{
		isSaleType = getIntent().getBooleanExtra("IsSaleType",true);
		
		packageService = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		storeService = new AppRecommendService(this);

		oweState = getIntent().getIntExtra("OweState", 0);
		type = getIntent().getStringExtra("Type");
		
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("选择模板");
		titleBar.backLayout.setOnClickListener(new BackClickListener(this));
		
		searchEdit = (EditText) findViewById(R.id.search_key);
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		findViewById(R.id.btn_clear_search).setOnClickListener(new ClearSearchClickListener(this));
		
	}
	
	/**
	 * Every path through checkPackageStock that closes the screen ends here with result code 1;
	 * the back button finishes without setting a result.
	 */
	final void finishWithResult()
	{
		setResult(1);
		finish();
	}
	
	/**
	 * Copies the reply's STATE into the inherited state field. A missing key throws to the catch
	 * in handle.
	 */
	public void parseState(ServerResponse serverRet) throws JSONException {
		JSONObject data = serverRet.getData();
		state = data.getInt(ServerResponse.STATE);
	}
	
	/**
	 * An empty first load means there are no templates at all, so the search bar is hidden and the
	 * help tips shown. A later empty result, such as a search with no match, keeps the search bar,
	 * hides the tips and uses the generic image. isFirstLoad is cleared after the first call
	 * whether or not the list was empty.
	 */
	@Override
	public void showEmptyState(boolean show)
	{
		if(show){
			
			if(isFirstLoad)
			{
				noDataView.setImageResource(R.drawable.no_package_data_img);
				findViewById(R.id.ll_search).setVisibility(View.GONE);
				
				findViewById(R.id.no_data_tips).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tips_text_1)).setText("您还没有任何商品模板");
				((TextView)findViewById(R.id.tips_text_2)).setText("1、通过商品模板可以快速选择一组商品。");
				((TextView)findViewById(R.id.tips_text_3)).setText("2、您可以在网页版软件管理商品模板。");
			}else{
				noDataView.setImageResource(R.drawable.no_data_img);
				findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
				findViewById(R.id.no_data_tips).setVisibility(View.GONE);
			}
			
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			
		}else
		{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
		
		if(isFirstLoad)
			isFirstLoad = false;
	}
	

	/**
	 * Queries the current page with the trimmed keyword and warehouseId. A JSONException while
	 * building the request is only printed, and super.requestData still runs.
	 */
	@Override
	public void requestData() {
		try {
			packageService
					.queryPackageList(searchKeyword.trim(),warehouseId,
							"2",pageNo,AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new PackageListAdapter(this, dataList);
	}

	@Override
	public int getLayoutId() {
		return R.layout.merchandise_package_list;
	}

	/**
	 * Registers the field keys kept for each template row. PRODUCT_LIST is the component array
	 * that checkPackageStock later reads back from dataList.
	 */
	@Override
	public void prepareViews() {

		fieldNames.add(PackageKeys.PT_ID);
		fieldNames.add(PackageKeys.PT_NAME);
		fieldNames.add(PackageKeys.PT_CODE);
		fieldNames.add(PackageKeys.PRODUCT_UNIT);
		fieldNames.add(PackageKeys.PRODUCT_LIST);
		fieldNames.add(PackageKeys.SALE_PRICE);
		fieldNames.add(PackageKeys.PT_COUNT);
		fieldNames.add(PackageKeys.PT_PRICE);
		fieldNames.add(PackageKeys.PT_AMT);
		fieldNames.add(PackageKeys.PT_REMARK);
		fieldNames.add(PackageKeys.PRODUCT_COUNT);
		fieldNames.add(PackageKeys.PT_STATE);
		fieldNames.add(PackageKeys.HAS_STOPPED_PRODUCT);

	}

	/**
	 * Routes successful replies by action. The template query goes to onDataLoaded, clears
	 * isSearching and moves focus to the request_focus view. A removal shows its message and
	 * reloads. A state update sets state to 1 here and in AppSession. A state query goes to
	 * parseState. An unsuccessful reply only shows its message.
	 */
	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse serverRet = (ServerResponse) data;
				if (serverRet.getData().getBoolean(ServerResponse.SUCCESS)) {
					if (BorrowInService.ACT_QUERY_PACKAGE_LIST.equals(serverRet
							.getAction())) {

						onDataLoaded(serverRet,"");
						isSearching = false;
						findViewById(R.id.request_focus).requestFocus();
					} else if ("ACT_RemoveMerchandise".equals(serverRet.getAction())) {
						sendMessageToActivity(serverRet.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
						this.reload();
					} else if(ActionConstants.ACT_UPDATE_STATE.equals(serverRet.getAction())){
						sendMessageToActivity(serverRet.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
						
						state = 1;
						AppSession.getInstance().setState(state);
					}else if (BorrowInService.ACT_GET_STATE.equals(serverRet.getAction())) {
						parseState(serverRet);
					}
				} else {
					sendMessageToActivity(serverRet.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * warehouseId is read before super.onCreate, and searchKeyword is blanked before initScreen
	 * and the first reload, so the first page is unfiltered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		warehouseId = this.getIntent().getStringExtra("WarehouseId");
		super.onCreate(savedInstanceState);
		searchKeyword = "";
		initScreen();
		this.reload();
		BaseListActivity.needReload = false;
	}

	@Override
	public void onDestroy() {
		searchKeyword = "";
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	/**
	 * The stopped-product flag is parsed with Integer.parseInt, so it must hold a number. A
	 * flagged template only shows a long toast. Otherwise checkPackageStock runs first, and the
	 * base class then handles the click.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int index, long id) {
		
		if(1 == Integer.parseInt(dataList.get(index).get(PackageListAdapter.HAS_STOPPED_PRODUCT).toString()))
		{
			ToastUtil.showToast(this, "对不起，该模板中部分商品已停用。暂不能使用。",Toast.LENGTH_LONG);
		}
		else
		{
			checkPackageStock(dataList.get(index),true);
			super.onItemClick(av, v, index, id);
		}
		
	}

	/**
	 * The back key also drops perSelectedSerialIds before the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			perSelectedSerialIds = null;
		}
		return super.onKeyDown(keyCode, event);
	};
	
	

	/** The back button: leaves without a template. */
	static class BackClickListener implements View.OnClickListener {
		private final MerchandiseModelSelectListActivity activity;

		BackClickListener(MerchandiseModelSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/** An emptied search box lists every template again. */
	static class SearchTextWatcher implements android.text.TextWatcher {
		private final MerchandiseModelSelectListActivity activity;

		SearchTextWatcher(MerchandiseModelSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Reloads only when a search was active, so emptying a box that never searched sends
			// no request.
			if (s.length() == 0 && searchKeyword.length() > 0) {
				searchKeyword = "";
				activity.reload();
			}
		}
	}

	/** The keyboard's search key: lists the templates matching the text. */
	static class SearchEditorActionListener implements android.widget.TextView.OnEditorActionListener {
		private final MerchandiseModelSelectListActivity activity;

		SearchEditorActionListener(MerchandiseModelSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
			// Any editor action searches with the raw text (requestData trims it) and consumes the
			// event.
			searchKeyword = activity.searchEdit.getText().toString();
			activity.reload();
			return true;
		}
	}

	/** The search box's clear button. */
	static class ClearSearchClickListener implements View.OnClickListener {
		private final MerchandiseModelSelectListActivity activity;

		ClearSearchClickListener(MerchandiseModelSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Emptying the text fires SearchTextWatcher, which reloads the full list if a search
			// was active.
			activity.searchEdit.setText("");
		}
	}

	/** "知道了" on the stock shortage list: closes it; the template's other products are added. */
	static class CloseDialogListener implements android.content.DialogInterface.OnClickListener {
		private final MerchandiseModelSelectListActivity activity;

		CloseDialogListener(MerchandiseModelSelectListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Closing the dialog ends the screen with result 1, as the other paths do.
			dialog.dismiss();
			activity.finishWithResult();
		}
	}
}
