/*
 * Lets the user choose between automatic and prompted update install. The current choice comes
 * from the "IsAuto" extra and shows a tick. A tap returns result code 30 with "IsAuto" and a
 * display "Name", then closes the screen.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * APP更新设置界面
 */
public class AppUpdateWayActivity extends BaseActivity implements View.OnClickListener{

    private void initViews() {
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle("版本更新设置");

        findViewById(R.id.update_auto).setOnClickListener(this);
        findViewById(R.id.update_manual).setOnClickListener(this);

        refreshUpdateSelection();
    }

    private void refreshUpdateSelection(){
        // When the caller sends no "IsAuto" extra, the default true shows the automatic option as
        // selected.
        if (getIntent().getBooleanExtra("IsAuto",true)){
            ((ImageView)findViewById(R.id.update_auto_select)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView)findViewById(R.id.update_manual_select)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.update_auto:
                intent.putExtra("IsAuto",true);
                intent.putExtra("Name","自动安装更新");
                break;
            case R.id.update_manual:
                intent.putExtra("IsAuto",false);
                intent.putExtra("Name","提示安装更新");
                break;
            default:
                break;
        }
        // Every tap returns code 30. A view other than the two rows returns an intent with no
        // extras, still with code 30.
        setResult(30, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_update_way_select);
        initViews();
    }
}
