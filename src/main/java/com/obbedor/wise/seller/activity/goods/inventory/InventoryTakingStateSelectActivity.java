/*
 * Lets the user pick an inventory-taking state filter and returns it to the caller. The current
 * choice arrives as the Id extra and is marked by showing its check view. Tapping one of the four
 * rows returns result code 30 with that row's Id and display Name, then closes the screen.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class InventoryTakingStateSelectActivity extends BaseActivity implements OnClickListener
{

    private TitleBarView titleBar = null;

    private String selectedStateId = "";

    private void initViews() {
        selectedStateId = getIntent().getStringExtra("Id");
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("盘点状态");
        findViewById(R.id.all_ll).setOnClickListener(this);
        findViewById(R.id.draft_ll).setOnClickListener(this);
        findViewById(R.id.has_overage_shortage_ll).setOnClickListener(this);
        findViewById(R.id.no_overage_shortage_ll).setOnClickListener(this);
        showSelectedState();
    }

    /**
     * Ids map to rows as follows: empty is all, "1" is draft, "2" is with overage/shortage and "3"
     * is without; any other id leaves every check hidden.
     */
    private void showSelectedState() {
        if(StringUtils.isEmpty(selectedStateId)) {
            findViewById(R.id.all_select).setVisibility(View.VISIBLE);
        }
        else if("1".equals(selectedStateId)) {
            findViewById(R.id.draft_select_img).setVisibility(View.VISIBLE);
        }
        else if("2".equals(selectedStateId)) {
            findViewById(R.id.has_overage_shortage_select_img).setVisibility(View.VISIBLE);
        }
        else if("3".equals(selectedStateId)) {
            findViewById(R.id.no_overage_shortage_select_img).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the four rows are registered with this listener, so the switch covers every click. The
     * all row returns an empty Id, which matches the empty check in showSelectedState, so
     * reopening with it marks all again.
     */
    @Override
    public void onClick(View v) {
        Intent data=new Intent();
        switch (v.getId()) {
            case R.id.all_ll:
                data.putExtra("Id","");
                data.putExtra("Name","全部");
                break;
            case R.id.draft_ll:
                data.putExtra("Id","1");
                data.putExtra("Name","草稿");
                break;
            case R.id.has_overage_shortage_ll:
                data.putExtra("Id","2");
                data.putExtra("Name","有盈亏");
                break;
            case R.id.no_overage_shortage_ll:
                data.putExtra("Id","3");
                data.putExtra("Name","无盈亏");
                break;
        }
        // Result code 30 is the value the caller must test for; the Intent carries Id and Name.
        this.setResult(30, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.inventory_taking_state_select);
        initViews();
    }
}
