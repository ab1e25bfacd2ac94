/*
 * Builds a title bar whose left button closes the screen, adds a JavaScript-enabled web view below
 * it and loads one address assembled from the intent extras.
 */
package com.welsavel.qsm.wise.seller.activity.h5;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.tencent.smtt.sdk.WebView;

/**
 * Shows one web page of the circle: IndexPath under the circle's address, told its route by the
 * routerName and routerPara (JSON) query parameters.
 */
public class H5WebActivity extends BaseActivity {
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discuz_h5_web);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("分享");
		titleBar.setBtnLeftOnClickListener(new BackClickListener(this));
		// The web view is made in code and added with height 0 and weight 1, so it fills whatever
		// height ll_main leaves under the title bar.
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		((LinearLayout) findViewById(R.id.ll_main)).addView(webView,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		String indexPath = getIntent().getStringExtra("IndexPath");
		// A missing IndexPath loads the circle's address itself. Only extras that are present
		// become query parameters, and appendQueryParameter percent-encodes them, so routerPara
		// {"link":"x"} travels as %7B%22link%22%3A%22x%22%7D.
		Uri.Builder url = Uri.parse(DiscuzH5WebActivity.syqUrl + (indexPath == null ? "" : indexPath)).buildUpon();
		if (getIntent().getStringExtra("routerName") != null)
			url.appendQueryParameter("routerName", getIntent().getStringExtra("routerName"));
		if (getIntent().getStringExtra("routerPara") != null)
			url.appendQueryParameter("routerPara", getIntent().getStringExtra("routerPara"));
		webView.loadUrl(url.build().toString());
	}

	static class BackClickListener implements View.OnClickListener {
		private final H5WebActivity activity;

		BackClickListener(H5WebActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}
}
