/*
 * Shows a menu of four beginning-data rows and opens the matching list screen when one is tapped.
 * One listener instance is shared by all four rows; it reads the tapped view's id, maps it to an
 * intent action string and starts the activity registered for that action.
 */
package com.obbedor.wise.seller.activity.init;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 期初信息查询
 */
public class BeginningDataQueryActivity extends BaseActivity {
	
	@SuppressWarnings("unused")
	private String logTag = "BeginningDataQueryActivity";
	
	/**
	 * 界面创建时执行
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.beginning_data_query); 
		initViews();
	}
	
	/**
	 * Created when the activity is constructed, before onCreate, so it already exists when
	 * initViews attaches it; holding the activity lets the static listener call startActivity on
	 * it.
	 */
	private View.OnClickListener clickListener = new BeginningDataClickListener(BeginningDataQueryActivity.this);
	
	private void initViews()
	{
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
    	titleBar.setTitle("期初信息");

    	findViewById(R.id.init_product).setOnClickListener(clickListener);//期初商品
		findViewById(R.id.init_client).setOnClickListener(clickListener);//客户欠款
		findViewById(R.id.init_supplier).setOnClickListener(clickListener);//供应商欠款
		findViewById(R.id.init_account).setOnClickListener(clickListener);//期初账户余额
		
	}

	/**
	 * Opens the beginning-data list of the row that was tapped.
	 */
	static class BeginningDataClickListener implements View.OnClickListener {
		BeginningDataQueryActivity activity;

		BeginningDataClickListener(BeginningDataQueryActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// An id not matched below leaves action null, and the null check then skips starting
			// anything.
			String action = null;
			if (v.getId() == R.id.init_product)
				action = IntentActions.INIT_PRODUCT_LIST;
			else if (v.getId() == R.id.init_client)
				action = IntentActions.INIT_RECEIVE_LIST;
			else if (v.getId() == R.id.init_supplier)
				action = IntentActions.INIT_PAY_LIST;
			else if (v.getId() == R.id.init_account)
				action = IntentActions.INIT_ACCOUNT_LIST;
			if (action != null)
				activity.startActivity(new Intent(action));
		}
	}
}
