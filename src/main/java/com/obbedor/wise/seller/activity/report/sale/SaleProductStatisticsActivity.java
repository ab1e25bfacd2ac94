/*
 * Shows one product's sale figures handed over in the launching intent, loads a sales line chart
 * for it from the server, and can open a further product statistics screen with the same filters.
 * onCreate builds the layout and calls initView, which fills the header and figures straight from
 * intent extras, sends the chart request, shows a guide at most once per user and calls
 * querySaleTaxRateIsOpenAndValue. Server replies come back later through handle. handle picks the
 * work by action name: it either adds the chart or shows or hides the tax field. A reply whose
 * success flag is false is shown as a dialog. The intent extras act as the shared state, and each
 * method re-reads the extras it needs from getIntent().
 */
package com.obbedor.wise.seller.activity.report.sale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.GuideDialog;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BusiStateDataRequester;
import com.obbedor.wise.seller.views.SaleLineChart;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleProductStatisticsActivity extends BaseActivity implements View.OnClickListener,ImageLoader.ImageLoadListener {

    /**
     * Prefix of the preference key that records whether the guide was shown; the user key is
     * appended so each user gets the guide once.
     */
    public static String firstToMainKey = "IS_FIRST_TO_MAIN_SPSA";
    /**
     * Set by showGuideOnce and closed by GuideClickListener; stays null when the guide was already
     * shown for this user.
     */
    GuideDialog guideDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_product_statistics);
        initView();
    }

    /**
     * Fills everything that can come from the intent first, then starts the server requests whose
     * replies finish the screen in handle.
     */
    private void initView(){
        TitleBarView titleBar= (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("商品销售统计");
        findViewById(R.id.sale_running).setOnClickListener(this);

        fillProductInfo();
        fillSaleStats();

        requestProductStatistics();

		showGuideOnce();
		querySaleTaxRateIsOpenAndValue();
    }

    /**
     * Header part: product name, period text, picture and the branch and warehouse rows, all read
     * from intent extras.
     */
    private void fillProductInfo()
    {
        // barcode holds the ProductName extra and productname holds the Duration extra; they go to
        // the product_name and duration views respectively.
        String barcode = PermissionUtil.getIntentString(getIntent(),"ProductName");
        String productname = PermissionUtil.getIntentString(getIntent(),"Duration");
        String productImg = PermissionUtil.getIntentString(getIntent(),"ProductImg");

        TextView productnameTextView = (TextView)findViewById(R.id.product_name);
        ImageView productImgImageView = (ImageView)findViewById(R.id.product_image);
        TextView durationTextView = (TextView)findViewById(R.id.duration);

        productnameTextView.setText(barcode);
        durationTextView.setText(productname);

        Drawable draw = null;
        // load may return a drawable at once; this activity is also passed as the listener, so an
        // image delivered later lands in onImageLoaded.
        ImageLoader imageLoader = new ImageLoader(this);
        // With no image URL the view keeps its layout default and gets no click listener.
        if(StringUtils.isNotEmpty(productImg)){
            productImgImageView.setOnClickListener(new SaleProductImageClickListener(this,productImg));
            draw = imageLoader.load(productImgImageView,productImg,this,false);
        }

        if(draw!=null)
            productImgImageView.setImageDrawable(draw);

        String branchname = PermissionUtil.getIntentString(getIntent(),"BranchName");
        String warehousename = PermissionUtil.getIntentString(getIntent(),"WarehouseName");
        LinearLayout lv=(LinearLayout) findViewById(R.id.branchLL);
        TextView branch=(TextView)findViewById(R.id.branch);
        TextView warehouse=(TextView)findViewById(R.id.warehousename);
        // Three layouts: user mode 1 at headquarters shows both branch and warehouse rows, filling
        // empty names with the all-stores and all-warehouses labels; mode 2 hides both rows; any
        // other case hides the branch row and keeps the warehouse row with its fallback label.
        if(PermissionUtil.getUserMode() == 1 && AppSession.getInstance().isHeadquarter()) {
            lv.setVisibility(View.VISIBLE);
            if (StringUtils.isNotEmpty(branchname))
                branch.setText(branchname);
            else
                branch.setText("全部门店");
            if (StringUtils.isNotEmpty(warehousename))
                warehouse.setText(warehousename);
            else
                warehouse.setText("全部仓库");
        }else if(PermissionUtil.getUserMode() == 2){
            lv.setVisibility(View.GONE);
            findViewById(R.id.warehousenameLL).setVisibility(View.GONE);
        }else{
            lv.setVisibility(View.GONE);
            if(StringUtils.isNotEmpty(warehousename))
                warehouse.setText(warehousename);
            else
                warehouse.setText("全部仓库");
        }
    }

    /**
     * The figures arrive already computed in the extras; this method only formats them and applies
     * the profit permission.
     */
    private void fillSaleStats()
    {
        String SaleCount = PermissionUtil.getIntentString(getIntent(),"SaleCount");
        String SaleAmt = PermissionUtil.getIntentString(getIntent(),"SaleAmt");
        String SaleAverage = PermissionUtil.getIntentString(getIntent(),"SaleAverage");
        String SaleProfit = PermissionUtil.getIntentString(getIntent(),"SaleProfit");
        String SaleProfitRate = PermissionUtil.getIntentString(getIntent(),"SaleProfitRate");
        String ReturnCount = PermissionUtil.getIntentString(getIntent(),"ReturnCount");
        String ReturnAmt = PermissionUtil.getIntentString(getIntent(),"ReturnAmt");
        String UnitName = PermissionUtil.getIntentString(getIntent(),"UnitName");
        String taxAmt = PermissionUtil.getIntentString(getIntent(),"TaxAmt");

        // Only the exact string "1" switches the counts to decimal formatting; any other value,
        // null included, leaves them as passed.
        String isDecimal = PermissionUtil.getIntentString(getIntent(),"IsDecimal");

        FormEditText saleCountFET = (FormEditText)findViewById(R.id.sale_count);
        FormEditText saleAmtFET = (FormEditText)findViewById(R.id.sale_amt);
        FormEditText saleAverageFET = (FormEditText)findViewById(R.id.sale_average_amt);
        FormEditText returnCountFET = (FormEditText)findViewById(R.id.return_count);
        FormEditText saleProfitFET = (FormEditText)findViewById(R.id.sale_profit);
        FormEditText saleProfitRateFET = (FormEditText)findViewById(R.id.sale_profit_rate);
        FormEditText returnAmtFET = (FormEditText)findViewById(R.id.return_amt);
        FormEditText taxAmtFET = (FormEditText)findViewById(R.id.tax_amt);

        if("1".equals(isDecimal)){
            SaleCount = StringUtils.formatDecimal(StringUtils.toDecimal(SaleCount));
            // An empty return count is given "0" as its fallback before conversion, so the decimal
            // path has a number to format.
            ReturnCount = StringUtils.formatDecimal(StringUtils.toDecimal(StringUtils.defaultIfEmpty(ReturnCount,"0")));
        }

        // The unit is appended with no space, e.g. SaleCount "12" with UnitName "kg" shows "12kg".
        saleCountFET.setText(SaleCount + UnitName);
        saleAmtFET.setText(SaleAmt);
        saleAverageFET.setText(SaleAverage);

        // Without the profit permission the passed profit figures are not shown: the profit field
        // shows its empty value and the rate shows "-".
        if(PermissionUtil.isAllowed(PermissionUtil.SALE_PROFIT_PERMISSION)){
            saleProfitFET.setText(SaleProfit);
            // The rate goes through toPercent and gets "%" appended, with "0" as the fallback
            // given to defaultIfEmpty.
            saleProfitRateFET.setText(StringUtils.defaultIfEmpty(StringUtils.toPercent(SaleProfitRate),"0")+"%");
        }else{
            saleProfitRateFET.setText("-");
            saleProfitFET.showEmptyValue();
        }

        returnCountFET.setText(StringUtils.defaultIfEmpty(ReturnCount,"0") + UnitName);
        returnAmtFET.setText(ReturnAmt);
        // Shown as passed; handle later decides whether this field is visible.
        taxAmtFET.setText(taxAmt);
    }

    /**
     * Sends the chart request with the filters from the extras; a JSONException while building it
     * is only logged, leaving the chart area empty.
     */
    private void requestProductStatistics(){
         String StartDate = PermissionUtil.getIntentString(getIntent(),"StartDate");
         String EndDate  = PermissionUtil.getIntentString(getIntent(),"EndDate");
         String WarehouseId = PermissionUtil.getIntentString(getIntent(),"WarehouseId");
         String ProductId = PermissionUtil.getIntentString(getIntent(),"ProductId");
         String BranchId = PermissionUtil.getIntentString(getIntent(),"BranchId");
         String SobId =  PermissionUtil.getIntentString(getIntent(),"SOBId");
         BusiStateDataRequester requester = new BusiStateDataRequester(this);
        try {
            requester.request(ProductId,StartDate,EndDate,WarehouseId,BranchId,SobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * The flag is written and committed before the dialog opens, so a later visit with the same
	 * user key does not show the guide again, even if this one is closed at once.
	 */
	private void showGuideOnce() {
		SharedPreferences settings = getSharedPreferences(AppConstants.PREFS_NAME,
				MODE_PRIVATE);
		String useKey = firstToMainKey + ToastUtil.getUserKey(this);
		// The stored key is suffix, then the prefix, then the user key; reading and writing must
		// use the same concatenation.
		if(!settings.getBoolean(suffix + useKey, false)){
			settings.edit().putBoolean(suffix + useKey, true).commit();

			guideDialog = GuideDialog.create(SaleProductStatisticsActivity.this,0,20);
			guideDialog.findViewById(R.id.all_ll).setOnClickListener(new GuideClickListener(this));

			guideDialog.show();
		}
	}

    /**
     * Image loader callback: a failed or empty load shows the no_photo placeholder instead of
     * leaving the view blank.
     */
    @Override
    public void onImageLoaded(ImageView imageView, Drawable imageDrawable,
                              String imageUrl) {
        if(imageDrawable != null)
            imageView.setImageDrawable(imageDrawable);
        else
            imageView.setImageResource(R.drawable.no_photo);
    }

    /**
     * Both server replies of this screen land here; any JSONException is logged and the base
     * handle still runs afterwards for every message.
     */
    @Override
    public void handle(Object o, MessageType messageType) {
        try {
            if(o instanceof ServerResponse )
            {
                ServerResponse resp = (ServerResponse)o;
                if(resp.getData().getBoolean(ServerResponse.SUCCESS_KEY))
                {
                    // Chart reply: its Data object is drawn into a new SaleLineChart that is
                    // appended to chart_view.
                    if("ACT_ProductSaleChartReport".equals(resp.getAction()))
                    {
                        JSONObject jobj = resp.getData().getJSONObject(ServerResponse.DATA_KEY);
                        SaleLineChart saleProductChart = new SaleLineChart(this);
                        saleProductChart.drawChart(jobj);

                        LinearLayout salesChartView = (LinearLayout) findViewById(R.id.chart_view);
                        salesChartView.addView(saleProductChart);
                    } else if ("ACT_Config_TaxRate_Sale".equals(resp.getAction())){
						JSONObject data = resp.getData().getJSONObject("Data");
						isOpenSaleTaxRate = data.getInt("ConfigValue");
						if(1==isOpenSaleTaxRate){
							findViewById(R.id.tax_amt).setVisibility(View.VISIBLE);
						}else {
							findViewById(R.id.tax_amt).setVisibility(View.GONE);
						}
					}
                }else{
                    // A reply whose success flag is false shows its message in a dialog, whatever
                    // its action.
                    this.sendMessageToActivity(resp.getData().getString(ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.handle(o, messageType);
    }


    /**
     * Opens the product statistics screen with the same product, period and scope; Duration is
     * taken from the text now in the duration view, which fillProductInfo set from the Duration
     * extra.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sale_running:
                Intent logicAction = new Intent();
                String StartDate = PermissionUtil.getIntentString(getIntent(),"StartDate");
                String EndDate  =  PermissionUtil.getIntentString(getIntent(),"EndDate");
                String ProductId =PermissionUtil.getIntentString(getIntent(),"ProductId");

                String ProductName = PermissionUtil.getIntentString(getIntent(),"ProductName");
                String Barcode = PermissionUtil.getIntentString(getIntent(),"Barcode");

                 String UnitName = PermissionUtil.getIntentString(getIntent(),"UnitName");
                String ProductImg = PermissionUtil.getIntentString(getIntent(),"ProductImg");
                String BranchId = PermissionUtil.getIntentString(getIntent(),"BranchId");
                String SOBId = PermissionUtil.getIntentString(getIntent(),"SOBId");
                String isAll =PermissionUtil.getIntentString(getIntent(),"IsAll");
				TextView durationTextView = (TextView) findViewById(R.id.duration);
                String WarehouseId = PermissionUtil.getIntentString(getIntent(),"WarehouseId");
                String BranchName = PermissionUtil.getIntentString(getIntent(),"BranchName");
                String WarehouseName = PermissionUtil.getIntentString(getIntent(),"WarehouseName");
                String isDecimal = PermissionUtil.getIntentString(getIntent(),"IsDecimal");

				logicAction.putExtra("WarehouseName",WarehouseName);
                logicAction.putExtra("BranchName",BranchName);
                logicAction.putExtra("ProductName",ProductName);
                logicAction.putExtra("Barcode",Barcode);
                logicAction.putExtra("Duration",durationTextView.getText().toString());
                logicAction.putExtra("ProductId",ProductId);
                logicAction.putExtra("StartDate",StartDate);
                logicAction.putExtra("EndDate",EndDate);
                logicAction.putExtra("UnitName",UnitName);
                logicAction.putExtra("WarehouseId",WarehouseId);
                logicAction.putExtra("ProductImg",ProductImg);
                logicAction.putExtra("IsAll",isAll);
                logicAction.putExtra("BranchId",BranchId);
                logicAction.putExtra("SOBId",SOBId);
                logicAction.putExtra("IsDecimal",isDecimal);
                logicAction.setAction(IntentActions.ACTION_PRODUCT_STATISTICS);
                startActivity(logicAction);
                break;
        }
    }

	/** The product picture: shows it large. */
	static class SaleProductImageClickListener implements View.OnClickListener {
		final SaleProductStatisticsActivity activity;
		/**
		 * The image URL that was loaded into the picture, passed on unchanged when tapped.
		 */
		final String url;

		SaleProductImageClickListener(SaleProductStatisticsActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			activity.showProductImage(url);
		}
	}

	/** A tap anywhere on the guide closes it. */
	static class GuideClickListener implements View.OnClickListener {
		final SaleProductStatisticsActivity activity;

		GuideClickListener(SaleProductStatisticsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// guideDialog is assigned before this listener is attached in showGuideOnce, so it is
			// not null when the guide is tapped.
			activity.guideDialog.dismiss();
		}
	}
}
