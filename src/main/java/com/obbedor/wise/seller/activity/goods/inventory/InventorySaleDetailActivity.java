/*
 * Shows a read-only price line for each unit listed in the UnitList JSON extra. Each line shows
 * the sale price when PriceType is 1, which is the default, and the PFPrice otherwise. Lines for
 * units other than the main unit also show the conversion ratio followed by the UnitName extra.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.PriceUnitView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AccountPeriodService;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多单位销售价格
 */
public class InventorySaleDetailActivity extends BaseActivity{
	AccountPeriodService unitBusiness = null;
	BorrowInService snBusiness = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_sale_detail);
        initData();
    }
    
    private void initData() {
    	snBusiness = new BorrowInService(this);
    	unitBusiness = new AccountPeriodService(this);
        TitleBarView tbv = (TitleBarView)findViewById(R.id.titleBar);
        tbv.setTitle("多单位价格");
        try {
			loadUnitPrices();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A missing or empty UnitList adds nothing. Malformed JSON throws here; initData catches it,
     * and no line is added.
     */
    public void loadUnitPrices() throws JSONException {
    	String unitListString = getIntent().getStringExtra("UnitList");
    	if(StringUtils.isNotEmpty(unitListString)){
    		JSONArray unitArray = new JSONArray(unitListString);
    		int priceType = getIntent().getIntExtra("PriceType", 1);
    		if(unitArray != null){
    			LinearLayout listviewLayout = (LinearLayout)this.findViewById(R.id.list_view);
    			for(int i = 0; i < unitArray.length(); i ++){
    				String mainUnitName = getIntent().getStringExtra("UnitName");		
    				JSONObject jo = unitArray.getJSONObject(i);
    				String unitName = PermissionUtil.getJsonValue(jo, "UnitName");
    	        	String isMainUnit = PermissionUtil.getJsonValue(jo, "IsMainUnit");
    	        	String unitRatio = PermissionUtil.getJsonValue(jo, "UnitRatio");
    	        	PriceUnitView puv = new PriceUnitView(this);
    	        	if(priceType == 1){
    	        		String salePrice = PermissionUtil.getJsonValue(jo, "SalePrice");
			        	puv.setUnitName("单位："+unitName);
			        	puv.setSalePrice(StringUtils.formatAmount(salePrice));
    	        	}else{
    	        		String pfPrice = PermissionUtil.getJsonValue(jo, "PFPrice");
			        	puv.setUnitName("单位："+unitName);
			        	puv.setPFPrice(StringUtils.formatAmount(pfPrice));
    	        	}
        			puv.setFormEnable(false);
    	        	// Only IsMainUnit "0" gets ratio text. For example, UnitRatio "12" with
    	        	// UnitName "pcs" shows "12pcs". A value of "1" hides that text; any other
    	        	// value leaves it visible but with no text set here.
    	        	if("0".equals(isMainUnit)){
    	        		puv.setUnitTime(unitRatio+mainUnitName);
    	        	}
    	        	if("1".equals(isMainUnit)){
    	        		puv.setUnitTimeVisiable(false);
    	        	}else{
    	        		puv.setUnitTimeVisiable(true);
    	        	}
    	        	listviewLayout.addView(puv);
    			}
    		}
    	}
    }
    
}
