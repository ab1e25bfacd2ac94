/*
 * Terms-of-use screen that opens without requiring login; it reveals the banner for the app's
 * current edition and sets the title.
 */
package com.obbedor.wise.seller.activity.register;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.use_tip)
public class UseTipActivity extends BaseActivity {

    @ViewById(R.id.titleBar)
    TitleBarView titleBar;
    @ViewById(R.id.zhuanyeban)
    LinearLayout professionalBanner;//专业版
    @ViewById(R.id.liansuoban)
    LinearLayout chainBanner;//连锁版
    @ViewById(R.id.mianfeiban)
    LinearLayout freeBanner;//免费版
    private String logTag = "UseTipActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it holds false while the base class's onCreate runs.
        mustLogin = false;
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs once the views are bound: edition 0 shows the professional banner, 1 shows the chain
     * banner, and any other value shows the free one.
     */
    @AfterViews
    public void showEditionBanner() {
        // 按版本类型显示对应的条款
        if (PermissionUtil.getEditionType() == 0) {
            professionalBanner.setVisibility(View.VISIBLE);
        } else if (1 == PermissionUtil.getEditionType()) {
            chainBanner.setVisibility(View.VISIBLE);
        } else {
            freeBanner.setVisibility(View.VISIBLE);
        }
        titleBar.setTitle("使用条款");
    }
}
