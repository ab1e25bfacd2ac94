/*
 * Shows three share-state choices, ticks the one that matches the "Id" extra, and returns the
 * tapped choice as "Id" and "Name" with result code 6. ContactsSelectListActivity puts that pair
 * into its share-state dropdown.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class CustomSupplierShareSelectActivity extends BaseActivity implements View.OnClickListener {
    private String tag = "CustomSupplierShareSelectActivity";
    private String shareId = "";
    private TitleBarView titleBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_supplier_share_select);
        initView();
    }

    private void initView() {
        // An empty "Id" ticks 全部, "0" ticks 未共享, and any other value ticks 共享.
        shareId = getIntent().getStringExtra("Id");
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("共享状态");
        if(StringUtils.isEmpty(shareId))
        {
            ((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.not_share)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.share)).setVisibility(View.INVISIBLE);
        }else if("0".equals(shareId))
        {
            ((ImageView)findViewById(R.id.not_share)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.all_select)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.share)).setVisibility(View.INVISIBLE);
        }else
        {
            ((ImageView)findViewById(R.id.not_share)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.all_select)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.share)).setVisibility(View.VISIBLE);
        }
        // These three rows are the only views given this listener.
        findViewById(R.id.ll_all).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);
        findViewById(R.id.ll_not_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row returns an id with its display name: "" with 全部, "1" with 共享 and "0" with 未共享.
        Intent data = new Intent();
        switch(v.getId())
        {
            case R.id.ll_all:
                data.putExtra("Id","");
                data.putExtra("Name","全部");
                break;
            case R.id.ll_share:
                data.putExtra("Id","1");
                data.putExtra("Name","共享");
                break;
            case R.id.ll_not_share:
                data.putExtra("Id","0");
                data.putExtra("Name","未共享");
                break;
            default:
                break;
        }
        // Result code 6 is set for every tap, then the screen closes.
        setResult(6,data);
        finish();
    }
}
