/*
 * Shows a template's component products, read from the "PackageDetail" extra as a JSON array
 * string. showPackageDetail sets the title and writes the component count into the header. It then
 * inflates one row per component with its name, quantity plus unit name, and money-formatted price
 * and amount, and adds each row to product_list. onCreate sets the content view first, since
 * showPackageDetail looks views up by id.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.os.Bundle;
import android.view.View;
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

/**
 * 商品模板详情
 *
 */
public class ProductPackageInfoActivity extends BaseActivity {
	private TitleBarView titleBar = null;
	
	private void showPackageDetail()
	{
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("成分商品");
		
		
		// Without the extra only the title is set. A string that does not parse prints the
		// JSONException and leaves the list empty. A bad item stops the loop, keeping only the
		// rows added before it.
		if(getIntent().hasExtra("PackageDetail"))
		{
			String detail = getIntent().getStringExtra("PackageDetail");
			try {
				JSONArray list = new JSONArray(detail);
				
				if(list != null)
				{
					int length = list.length();
					((TextView)findViewById(R.id.title)).setText("共"+ length +"种商品");
					
					LinearLayout pt_product_list = (LinearLayout)findViewById(R.id.product_list);
					for(int i=0;i<list.length();i++)
					{
						View v = getLayoutInflater().inflate(R.layout.pt_product_list_item, null);
						// Only the first row hides its first_line view; every later row shows it.
						if(i == 0)
						{
							v.findViewById(R.id.first_line).setVisibility(View.GONE);
						}
						JSONObject item = list.getJSONObject(i);
						
						String ProductName =  PermissionUtil.getJsonValue(item, "ProductName");
						String PTPrice = PermissionUtil.getJsonValue(item, "PTPrice");
						String PTCount = PermissionUtil.getJsonValue(item, "PTCount");
						String PTAmt =  PermissionUtil.getJsonValue(item, "PTAmt");
						String UnitName =  PermissionUtil.getJsonValue(item, "UnitName");
						
						
						TextView productName = (TextView)v.findViewById(R.id.productName);
						TextView count = (TextView)v.findViewById(R.id.count);
						TextView price = (TextView)v.findViewById(R.id.price);
						TextView totalAmt = (TextView)v.findViewById(R.id.totalAmt);
						
						productName.setText(ProductName);
						price.setText(StringUtils.formatMoney(PTPrice));
						count.setText(PTCount + UnitName);
						totalAmt.setText(StringUtils.formatMoney(PTAmt));
						
						pt_product_list.addView(v);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pt_product_detail);
		
		this.showPackageDetail();
	}

}
