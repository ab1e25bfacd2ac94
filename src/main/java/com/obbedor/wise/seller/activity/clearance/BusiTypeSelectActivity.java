/*
 * Lets the user pick a business type from a fixed list and returns its Id and Name with result
 * code 30. The current choice, passed in the Id extra, is marked with a tick. The all option maps
 * to an empty Id and the other three to "0", "1" and "2". When adding a bill (AddBill extra 1),
 * the all option is hidden. In branch mode, a non-empty BranchId extra that differs from the
 * session's branch also hides the second and third types.
 */
package com.obbedor.wise.seller.activity.clearance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class BusiTypeSelectActivity extends BaseActivity implements android.view.View.OnClickListener{

    private TitleBarView titleBar = null;
    private String selectedId = "";

    private void initView(){
        selectedId = getIntent().getStringExtra("Id");
        // AddBill defaults to 0, which keeps every option visible.
        int isAddBill = getIntent().getIntExtra("AddBill", 0);
        if (1 == isAddBill) {
            findViewById(R.id.all_ll).setVisibility(View.GONE);
            findViewById(R.id.all_ll_line).setVisibility(View.GONE);

            if (getIntent().hasExtra("BranchId") && StringUtils.isNotEmpty(getIntent().getStringExtra("BranchId"))) {

                String branchId = getIntent().getStringExtra("BranchId");

                //传入的分店ID与当前分店不一致时，隐藏后两种业务类型
                if (AppSession.getInstance().isBranchMode() && !branchId.equals(AppSession.getInstance().getBranchId())) {
                    findViewById(R.id.lineThree).setVisibility(View.GONE);
                    findViewById(R.id.lineTwo).setVisibility(View.GONE);
                    findViewById(R.id.two_ll).setVisibility(View.GONE);
                    findViewById(R.id.three_ll).setVisibility(View.GONE);
                }
            }
        }
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("业务类型");

        // Hidden rows keep their listeners but cannot be tapped while they are gone.
        findViewById(R.id.all_ll).setOnClickListener(this);
        findViewById(R.id.one_ll).setOnClickListener(this);
        findViewById(R.id.two_ll).setOnClickListener(this);
        findViewById(R.id.three_ll).setOnClickListener(this);

        updateSelectImage();
    }

    private void updateSelectImage(){
        // Only the tick matching selectedId is made visible; an id other than empty, "0", "1" or
        // "2" marks nothing.
        if(StringUtils.isEmpty(selectedId)){
            ((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
        }else if("0".equals(selectedId)){
            ((ImageView)findViewById(R.id.one_select_img)).setVisibility(View.VISIBLE);
        }else if("1".equals(selectedId)){
            ((ImageView)findViewById(R.id.two_select_img)).setVisibility(View.VISIBLE);
        }else if("2".equals(selectedId)){
            ((ImageView)findViewById(R.id.three_select_img)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clearance_busi_type_select);

        initView();
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        // The Ids written here are the same values that updateSelectImage matches on.
        switch(v.getId()){
            case R.id.all_ll:
                i.putExtra("Id","");
                i.putExtra("Name","全部");
                break;
            case R.id.one_ll:
                i.putExtra("Id","0");
                i.putExtra("Name","预收冲应收");
                break;
            case R.id.two_ll:
                i.putExtra("Id","1");
                i.putExtra("Name","预付冲应付");
                break;
            case R.id.three_ll:
                i.putExtra("Id","2");
                i.putExtra("Name","应收冲应付");
                break;
        }
        // Result code 30 is returned for every choice, so the caller tells the options apart by
        // the Id extra.
        setResult(30, i);
        finish();
    }
}
