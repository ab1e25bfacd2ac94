/*
 * Builds the main screen's top bar from a layout and turns its parts on and off: a title, a scan
 * entry, a search entry, a red tip dot, and a block that swaps a sliding button for a system-state
 * view. The search and scan entries get their click handlers only through setOverallSearch. Both
 * handlers launch screens through the hosting activity that the bar keeps. The bar must be
 * inflated from XML inside an Activity, because that constructor inflates the layout and casts the
 * context.
 */
package com.obbedor.wise.seller.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.wise.seller.R;

public class MainTopBarView extends RelativeLayout {
    /**
     * Set only by the two-argument constructor. The click listeners below start screens through
     * it, so it is null for a bar built in code with one argument.
     */
    Activity activity;

    private Context context;

    /**
     * Inflates nothing and leaves context and activity null, so the setters below find no children
     * when the bar is built this way.
     */
    public MainTopBarView(Context context) {
        super(context);
    }

    public MainTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Throws ClassCastException if the bar is inflated with a context that is not an Activity.
        activity = (Activity)this.context;
        LayoutInflater.from(context).inflate(R.layout.mian_top_bar,this, true);
    }

    /**
     * 设置扫码搜商品view
     * @param isVis
     */
    public void setBarcodeVisiable(boolean isVis) {
        if(isVis) {
            findViewById(R.id.ll_second).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.ll_second).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the search and scan entries in place of the title, or the reverse. Each call with true
     * attaches new listeners. The scan entry launches the scanner only after this has run, not
     * after setBarcodeVisiable alone, which changes visibility only.
     */
    public void setOverallSearch(boolean isVis) {
        if(isVis) {
            findViewById(R.id.ll_third).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_second).setVisibility(View.VISIBLE);
            findViewById(R.id.top_title).setVisibility(View.GONE);

            findViewById(R.id.ll_third).setOnClickListener(new SearchClickListener(this));
            findViewById(R.id.ll_second).setOnClickListener(new ScanClickListener(this));
        }else {
            findViewById(R.id.ll_third).setVisibility(View.GONE);
            findViewById(R.id.ll_second).setVisibility(View.GONE);
            findViewById(R.id.top_title).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置红点 是否显示
     * @param isVis
     */
    public void setRedDotVisibility(boolean isVis) {
        if(isVis) {
            findViewById(R.id.tips_red_dot).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.tips_red_dot).setVisibility(View.GONE);
        }
    }

    /**
     * 设置默认中部位置为数据操作View
     * @param isVis
     */
    public void setSysDataView(boolean isVis){
        // The sliding button block and the system-state view are shown one at a time; true shows
        // the state view.
        if(isVis){
            findViewById(R.id.btnSliding_ll).setVisibility(GONE);
            findViewById(R.id.main_top_sys_state).setVisibility(VISIBLE);
        }else{
            findViewById(R.id.btnSliding_ll).setVisibility(VISIBLE);
            findViewById(R.id.main_top_sys_state).setVisibility(GONE);
        }
    }

    /**
     * 修改副标题
     * @param title
     */
    public void setTitle(String title){
        ((TextView)findViewById(R.id.top_title)).setText(title);
    }

    /**
     * The search entry opens the overall search.
     */
    static class SearchClickListener implements OnClickListener {
        /**
         * The listener reads the bar's activity at click time, not when the listener is created.
         */
        MainTopBarView view;

        SearchClickListener(MainTopBarView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            view.activity.startActivity(new Intent(IntentActions.OVERALL_SEARCH));
        }
    }

    /**
     * The scan entry starts the scanner; its answer ("result", the code read) comes back to the
     * screen's onActivityResult under request code 92, for the overall search by barcode
     * (OverallSearchActivity's "Barcode" extra).
     */
    static class ScanClickListener implements OnClickListener {
        MainTopBarView view;

        ScanClickListener(MainTopBarView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            view.activity.startActivityForResult(new Intent(IntentActions.ACTION_SCAN), 92);
        }
    }
}
