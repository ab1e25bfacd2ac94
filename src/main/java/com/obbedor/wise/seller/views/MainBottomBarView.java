package com.obbedor.wise.seller.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.AttrReader;
import com.obbedor.wise.seller.R;

/**
 * Five-tab bottom bar. The tab named by the "select_index" attribute gets its selected background.
 * Tabs 2 and 3 can also show an unread variant.
 */
public class MainBottomBarView extends RelativeLayout {

    Context context;

    Activity activity;

    /**
     * Overwritten by "select_index" in the two-argument constructor. Values 1 to 5 match
     * bottom_btn_1 to bottom_btn_5.
     */
    int selectIndex = 1;//0-5底部选中tab

    private OnClickListener clickListener = new BottomBarClickListener(this);

    /**
     * Inflates no layout and reads no attributes, so the setters below need the two-argument
     * constructor.
     */
    public MainBottomBarView(Context context) {
        super(context);
    }

    public MainBottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The context must be an Activity, or this cast throws.
        activity = (Activity) this.context;
        LayoutInflater.from(context).inflate(R.layout.main_bottom_menu_bar, this, true);
        findViewById(R.id.bottom_btn_1).setOnClickListener(clickListener);
        findViewById(R.id.bottom_btn_2).setOnClickListener(clickListener);
        findViewById(R.id.bottom_btn_3).setOnClickListener(clickListener);
        findViewById(R.id.bottom_btn_4).setOnClickListener(clickListener);
        findViewById(R.id.bottom_btn_5).setOnClickListener(clickListener);

        context.obtainStyledAttributes(attrs,
                R.styleable.Form).recycle();

        // A missing attribute gives 0, which matches no case, so no tab is highlighted.
        selectIndex = AttrReader.getInt(attrs, "select_index", 0);

        switch (selectIndex){
            case 1:
                findViewById(R.id.bottom_btn_1).setBackgroundResource(R.drawable.bottom_btn_1_s);
                break;
            case 2:
                // The unread variant needs both the unread flag and IsOpenIO == 1.
                if(BaseActivity.hasNoReadIO && BaseActivity.IsOpenIO == 1)
                    findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_new_s);
                else
                    findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_s);
                break;
            case 3:
                if(BaseActivity.hasNoReadReceivePay)
                    findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_new_s);
                else
                    findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_s);

                break;
            case 4:
                findViewById(R.id.bottom_btn_4).setBackgroundResource(R.drawable.bottom_btn_4_s);
                break;
            case 5:
                findViewById(R.id.bottom_btn_5).setBackgroundResource(R.drawable.bottom_btn_5_s);
                break;
        }

        // Tabs 2 and 3 get an unselected background only when they are not the selected tab, so
        // the switch result above is not overwritten. The other tabs keep their layout background.
        if(2 != selectIndex){
            if(BaseActivity.hasNoReadIO && BaseActivity.IsOpenIO == 1)
                findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_new_n);
            else
                findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_n);
        }

        if(3 != selectIndex){
            if(BaseActivity.hasNoReadReceivePay)
                findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_new_n);
            else
                findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_n);
        }
    }

    /**
     * Redraws tab 2 and keeps its selected or unselected state. The unread variant needs the
     * static flag, the argument and IsOpenIO == 1 all true.
     */
    public void setNoReadIcon(boolean hasNewIO){
        if(2 == selectIndex){
            if(BaseActivity.hasNoReadIO && hasNewIO && BaseActivity.IsOpenIO == 1)
                findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_new_s);
            else
                findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_s);
        }else{
            if(BaseActivity.hasNoReadIO && hasNewIO && BaseActivity.IsOpenIO == 1)
                findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_new_n);
            else
                findViewById(R.id.bottom_btn_2).setBackgroundResource(R.drawable.bottom_btn_2_n);
        }
    }

    /**
     * Redraws tab 3 and keeps its selected or unselected state. The unread variant also needs
     * receive-pay open in the session and the RECEIVE_PAY_TIP_KEY preference to be false, which is
     * its value when the key is absent.
     */
    public void setNoReadIconForReceivePay(boolean hasNewReceivePay){
        if(3 == selectIndex){
            if(BaseActivity.hasNoReadReceivePay && AppSession.getInstance().isReceivePayOpen() && hasNewReceivePay
                    && !PermissionUtil.getBoolean(BaseActivity.baseContext, AppConstants.RECEIVE_PAY_TIP_KEY,
				    false))
                findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_new_s);
            else
                findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_s);
        }else{
            if(BaseActivity.hasNoReadReceivePay && AppSession.getInstance().isReceivePayOpen() && hasNewReceivePay
                    && !PermissionUtil.getBoolean(BaseActivity.baseContext, AppConstants.RECEIVE_PAY_TIP_KEY,
				    false))
                findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_new_n);
            else
                findViewById(R.id.bottom_btn_3).setBackgroundResource(R.drawable.bottom_btn_3_n);
        }
    }

    /**
     * The five tabs: home, goods, contacts, reports and base data. The current tab does nothing;
     * another tab's screen replaces this one (the home screen stays below the others).
     */
    static class BottomBarClickListener implements OnClickListener {
        MainBottomBarView view;

        BottomBarClickListener(MainBottomBarView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            int index;
            Intent intent = new Intent();
            if (id == R.id.bottom_btn_1) {
                index = 1;
                intent.setClass(view.activity, BaseActivity.Main_Menu_Class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (id == R.id.bottom_btn_2) {
                index = 2;
                intent.setAction(IntentActions.GOODS_MENU);
            } else if (id == R.id.bottom_btn_3) {
                index = 3;
                intent.setAction(IntentActions.CUSTOM_SUPPLIER_LIST);
            } else if (id == R.id.bottom_btn_4) {
                index = 4;
                intent.setAction(IntentActions.BUSINESS_REPORT);
            } else if (id == R.id.bottom_btn_5) {
                index = 5;
                intent.setAction(IntentActions.BASE_DATA_MENU);
            } else {
                return;
            }
            if (index == view.selectIndex)
                return;
            view.activity.startActivity(intent);
            if (view.activity.getClass() != BaseActivity.Main_Menu_Class)
                view.activity.finish();
        }
    }
}
