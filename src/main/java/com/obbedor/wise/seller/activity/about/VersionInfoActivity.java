/*
 * Shows the version screen: the title bar's text, the app name from the installed package's label,
 * and "V" followed by ToastUtil.getVersionName.
 */
package com.obbedor.wise.seller.activity.about;

import android.os.Bundle;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 当前版本：应用的名称和版本号（取自安装包）
 */
public class VersionInfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		this.setContentView(R.layout.version_info);
		((TitleBarView) findViewById(R.id.titleBar)).setTitle("当前版本");
		((TextView) findViewById(R.id.app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.version_no)).setText("V" + ToastUtil.getVersionName(this));
	}
}
