/*
 * Builds a tappable list of a product's units from a JSON array passed in the launching intent,
 * and returns the tapped unit's data as the activity result. init sets the title and parses the
 * UnitList extra. showUnitList then makes two passes over the array: the first finds the main
 * unit's name and decimal flag, and the second inflates one row per unit. Each row is labelled
 * relative to the main unit, checked if it matches the UnitId extra, and given a
 * UnitSelectListener that holds that row's values.
 */
package com.obbedor.wise.seller.activity.goods;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillProductUnitSelectActivity extends BaseActivity{
	private String tag = "BillProductUnitSelectActivity";
	private TitleBarView titleBar = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_product_unit_select);
		init();
	}

	private void init() {		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
        titleBar.setTitle("选择单位");
        
        try {
			// If UnitList is not valid JSON, the exception is only printed, so the screen shows
			// the title and no rows.
			showUnitList(new JSONArray(getIntent().getStringExtra("UnitList")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showUnitList(JSONArray unitList){
		try {
			String currUnitId = getIntent().getStringExtra("UnitId");//当前选中的单位ID

			LinearLayout unit_container = (LinearLayout)findViewById(R.id.unitList);
			
			// The first pass stops at the first item whose IsMainUnit is "1". If no item matches,
			// mainUnitName and mainUnitIsDecimal stay empty, so the other rows get labels ending
			// in an empty name and their ratio goes through the integer formatter.
			int size = unitList.length();
			String mainUnitName = "";
			String mainUnitIsDecimal = "";
			
			//取主单位,取出isDecimal来
			for(int i=0;i<size;i++){
				JSONObject item = unitList.getJSONObject(i);
				String IsMainUnit = item.getString("IsMainUnit");
				if(IsMainUnit.equals("1")){
					mainUnitName = item.getString("UnitName");
					mainUnitIsDecimal = item.getString("IsDecimal");
					break;
				}
			}
			
			for(int i=0;i<size;i++){
				JSONObject item = unitList.getJSONObject(i);
				
				View v = getLayoutInflater().inflate(R.layout.bill_product_unit_select_list_item, null);
				
				String unitName = item.getString("UnitName");
				String unitId = item.getString("UnitId");
				String buyPrice = item.getString("BuyPrice");
				String isDecimal = item.getString("IsDecimal");
				String salePrice = item.getString("SalePrice");
				String IsMainUnit = item.getString("IsMainUnit");
				String unitRatio = item.getString("UnitRatio");
				// LowerPrice goes through PermissionUtil.getJsonString, and NearPrice is optional
				// with an empty-string fallback. Every other key is read with getString, so a
				// missing key throws JSONException, which ends the loop and keeps only the rows
				// already added.
				String lowerPrice = PermissionUtil.getJsonString(item,"LowerPrice");
				String PFPrice = item.getString("PFPrice");
				String NearPrice = "";
				if(item.has("NearPrice"))
					NearPrice = item.getString("NearPrice");
				
				TextView tv_unit_name = (TextView)v.findViewById(R.id.unitName);
				ImageView iv_check = (ImageView)v.findViewById(R.id.iv_check);
				if(IsMainUnit.equals("1")){
					tv_unit_name.setText(unitName);
				}else{
					// The ratio format follows the main unit's IsDecimal, not this unit's. For
					// example, unit Box with UnitRatio "12" under main unit Bottle reads "Box ( =
					// " + ratio + "Bottle )". The ratio is formatDecimal(parseDecimal("12")) if
					// the main unit is decimal, and formatInteger("12") otherwise.
					if("1".equals(mainUnitIsDecimal)){
						String ratio = StringUtils.formatDecimal(StringUtils.parseDecimal(unitRatio));
						tv_unit_name.setText(unitName + " ( = "  + ratio + mainUnitName + " )");
					}else{
						tv_unit_name.setText(unitName + " ( = "  + StringUtils.formatInteger(unitRatio) + mainUnitName + " )");
					}
				}
				
				// Every row whose UnitId equals the UnitId extra shows the check image, and every
				// other row hides it.
				if(currUnitId.equals(unitId)){
					iv_check.setVisibility(View.VISIBLE);
				}else{
					iv_check.setVisibility(View.GONE);
				}
				
				final String f_unitId = unitId;
				final String f_unitName = unitName;
				final String f_isDecimal = isDecimal;
				final String f_IsMainUnit = IsMainUnit;
				final String f_unitRatio = unitRatio;
				final String f_buyPrice = buyPrice;
				final String f_salePrice = salePrice;
				final String f_lowerPrice = lowerPrice;
				final String f_PFPrice = PFPrice;
				final String f_NearPrice = NearPrice;
				
				View ll_select = v.findViewById(R.id.ll_select);
				// Each row gets its own listener instance carrying that row's ten values, so a tap
				// returns the unit shown on that row.
				ll_select.setOnClickListener(new UnitSelectListener(this,f_buyPrice,f_salePrice,f_PFPrice,f_unitId,f_unitName,f_isDecimal,f_IsMainUnit,f_unitRatio,f_lowerPrice,f_NearPrice));				
				
				unit_container.addView(v);
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** A unit row: hands the chosen unit and its prices back to the product edit screen and closes. */
	static class UnitSelectListener implements View.OnClickListener {
		private final BillProductUnitSelectActivity activity;
		private final String buyPrice, salePrice, pfPrice, unitId, unitName, isDecimal, isMainUnit, unitRatio, lowerPrice, nearPrice;

		UnitSelectListener(BillProductUnitSelectActivity activity, String buyPrice, String salePrice, String pfPrice,
				String unitId, String unitName, String isDecimal, String isMainUnit, String unitRatio, String lowerPrice, String nearPrice) {
			this.activity = activity;
			this.buyPrice = buyPrice;
			this.salePrice = salePrice;
			this.pfPrice = pfPrice;
			this.unitId = unitId;
			this.unitName = unitName;
			this.isDecimal = isDecimal;
			this.isMainUnit = isMainUnit;
			this.unitRatio = unitRatio;
			this.lowerPrice = lowerPrice;
			this.nearPrice = nearPrice;
		}

		@Override
		public void onClick(View v) {
			// The extras reuse the JSON key names of a unit item, so the result can be read with
			// the same keys that were used to build the row.
			android.content.Intent data = new android.content.Intent();
			data.putExtra("UnitId", unitId);
			data.putExtra("UnitName", unitName);
			data.putExtra("IsDecimal", isDecimal);
			data.putExtra("IsMainUnit", isMainUnit);
			data.putExtra("UnitRatio", unitRatio);
			data.putExtra("BuyPrice", buyPrice);
			data.putExtra("SalePrice", salePrice);
			data.putExtra("PFPrice", pfPrice);
			data.putExtra("LowerPrice", lowerPrice);
			data.putExtra("NearPrice", nearPrice);
			activity.setResult(RESULT_OK, data);
			activity.finish();
		}
	}
}
