/*
 * Shows one product line from a sale or return bill. initView reads the bill, product and detail
 * ids and the display flags from the launching Intent, sets the titles and the price label, then
 * asks BorrowInService for the line. The reply comes back through handle, which passes a
 * successful product query to showProduct to fill the views. The fields set in initView (type,
 * saleType, taxRateFlag) do not change afterwards and decide which JSON keys showProduct reads and
 * which rows it shows. The product image is loaded by ImageLoader with this activity as its
 * listener.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleDetailProductActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
    /**
     * Created in initView and used once to send the product query; the reply arrives through
     * handle.
     */
    BorrowInService saleService  = null;
    private TitleBarView titleBar = null;
    String productId = "";
    String billId = "";
    String busiDetailId = "";
    int saleType = 0;//0零售，1批发
    /**
     * Overwritten from the Intent in initView and becomes null if the extra is absent; then no
     * title is set and showProduct takes the return branch.
     */
    String type = "1";//1是销售信息，2是退货信息
    /**
     * Stays empty unless the Intent carries IsOpenTaxRate; only the value "1" shows the tax rows.
     */
    private String taxRateFlag = "";
	int isOpenIO = 0;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_detail_product_detail);
        // initView must run after setContentView because it looks up views in this layout.
        initView();
    }

    private void initView(){
        saleService = new BorrowInService(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        billId = getIntent().getStringExtra("BillId");
        saleType = getIntent().getIntExtra("SaleType", 0);
        type = getIntent().getStringExtra("Type");
        productId = getIntent().getStringExtra("ProductId");
        busiDetailId = getIntent().getStringExtra("BusiDetailId");
        isOpenIO = getIntent().getIntExtra("IsOpenIO", 0);
        if(getIntent().hasExtra("IsOpenTaxRate"))
            taxRateFlag = getIntent().getStringExtra("IsOpenTaxRate");

        // A type other than "1" or "2" leaves both titles at their layout defaults.
        if("1".equals(type)){
            titleBar.setTitle("销售商品");
            ((TextView)findViewById(R.id.title)).setText("销售信息");
        }else if("2".equals(type)){
            titleBar.setTitle("退货商品");
            ((TextView)findViewById(R.id.title)).setText("退货信息");
        }

        if(saleType == 0){//零售
            ((TextView) findViewById(R.id.refer_price_label)).setText("零售价：");
        }else{
            ((TextView) findViewById(R.id.refer_price_label)).setText("批发价：");
        }

        try {
            // Only sends the request; the data is shown later, when handle receives the reply.
            saleService.querySaleProduct(type,billId,productId,busiDetailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Fills the detail views from the Data object of a successful reply. Required keys are read
     * with getString or getInt, so a missing key throws JSONException; the catch at the end then
     * leaves the remaining views unfilled. Optional keys go through has() checks or
     * PermissionUtil.getJsonValue.
     */
    private void showProduct(ServerResponse serverResponse){
        try {
            JSONObject data = serverResponse.getResult().getJSONObject("Data");
            String productName = data.getString(ProductKeys.PRODUCT_NAME);//产品名称
            ((TextView)findViewById(R.id.product_name)).setText(productName);
            String productForm = data.getString(ProductKeys.PRODUCT_FORM);//规格型号
            ((TextView)findViewById(R.id.product_form)).setText(StringUtils.toDisplayString(productForm));
            // Role 2 never sees the attribute row; other roles see it, with an empty attribute
            // when the key is absent.
            if(PermissionUtil.getUserRole() == 2)
                findViewById(R.id.attribute_ll).setVisibility(View.GONE);
            else{
                String attributeName = "";
                if(data.has(ProductKeys.ATTRIBUTE))
                    attributeName = data.getString(ProductKeys.ATTRIBUTE);//商品属性
                findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.attribute)).setText(StringUtils.toDisplayString(PermissionUtil.formatAttribute(attributeName)));//商品属性
            }

            // The retail/wholesale flag from the Intent decides which cost-price permission
            // controls the row.
            if(saleType==0){
                if(PermissionUtil.hasPermission(PermissionUtil.RETAIL_COST_PRICE))
                    findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);//成本价
                else
                    findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
            }else{
                if(PermissionUtil.hasPermission(PermissionUtil.WHOLESALE_COST_PRICE))
                    findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);//成本价
                else
                    findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
            }

            String stockCount = data.getString(ProductKeys.STOCK_COUNT);//库存数量
            // When the line's unit is the base unit the stock is shown as it is; otherwise it is
            // split into whole units of the line's unit plus a remainder in the base unit.
            String isMainUnit = PermissionUtil.getJsonValue(data,"uIsMainUnit");
            JSONObject mainUnitObject = data.getJSONObject("MainUnit");//基本单位
            String unitName = data.getString(ProductKeys.UNIT_NAME);//单位名称


            if("1".equals(isMainUnit)){
                ((TextView)findViewById(R.id.product_stockCount)).setText(stockCount +  unitName);
            }else{
                // The ratio stays 1 when uUnitRatio is absent or empty, so the split then shows
                // the whole stock in the line's unit.
                int unitRatio = 1;
                if(!data.has("uUnitRatio")){
                    //多单位无数据，默认取基本单位，
                }else{
                    if(!StringUtils.isNotEmpty(data.getString("uUnitRatio"))){
                        //多单位单位有数据但是为空，辅单位转换比例默认为1
                    }else{
                        unitRatio = data.getInt("uUnitRatio");
                    }
                }
                int secondSalesCounts = StringUtils.toInt(stockCount);
                double firstSalesCounts = StringUtils.toDouble(stockCount);
                int sCounts = secondSalesCounts;
                // Avoids dividing by a zero ratio.
                if (unitRatio != 0) {
                    sCounts = secondSalesCounts / unitRatio;
                }
                // Example: stock "25" with ratio 12 gives sCounts 25 / 12 = 2 by integer division
                // and fCounts 25.0 - 24 = 1.0, shown as 2 of the line's unit followed by 1.0 of
                // the base unit; stock "24" leaves fCounts 0, so only 2 and the unit name are
                // shown.
                double fCounts =  firstSalesCounts - (sCounts * unitRatio);
                if(0 != fCounts)
                    ((TextView)findViewById(R.id.product_stockCount)).setText(sCounts + unitName + fCounts +mainUnitObject.getString("UnitName"));
                else
                    ((TextView)findViewById(R.id.product_stockCount)).setText(sCounts + unitName);

            }
            // Read with getJsonValue, so RefPrice may be absent; it is shown per the line's unit.
            String costPrice = PermissionUtil.getJsonValue(data,"RefPrice");

            ((TextView)findViewById(R.id.cost_price)).setText(StringUtils.formatAmount(costPrice) + "/" +unitName);
            ((FormEditText)findViewById(R.id.unitName)).setText(data.getString(ProductKeys.UNIT_NAME));
            // Sale lines read the sale price, count and amount keys; any other type reads the
            // return keys.
            if("1".equals(type)){
                ((FormEditText)findViewById(R.id.price)).setText(StringUtils.formatAmount(data.getString(ProductKeys.SALE_PRICE)));//销售单价
                if(data.getString(ProductKeys.IS_DECIMAL).equals("0"))//0整数，1小数
                    ((TextView)findViewById(R.id.count)).setText(data.getString(ProductKeys.SALE_COUNT));
                else
                    ((TextView)findViewById(R.id.count)).setText(StringUtils.formatDecimal(StringUtils.toDouble(data.getString(ProductKeys.SALE_COUNT))));
                ((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(data.getString(ProductKeys.SALE_AMOUNT)));//销售额
                // The returned-quantity row appears only when the Intent carries HasReturn; an
                // empty return count shows as "0.00" for decimal products and "0" otherwise.
                if(getIntent().hasExtra("HasReturn")){
                    String billReturnCount = PermissionUtil.getJsonValue(data, BorrowKeys.RETURN_COUNT);//退货数量
                    findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
                    FormEditText return_count = (FormEditText)findViewById(R.id.return_count);//退货数量
                    if ("1".equals(PermissionUtil.getJsonValue(data, BorrowKeys.IS_DECIMAL)))//是否小数
                        return_count.setText(StringUtils.isEmpty(billReturnCount) ? "0.00" : StringUtils.formatDecimal(StringUtils.toDouble(billReturnCount)));
                    else
                        return_count.setText(StringUtils.isEmpty(billReturnCount) ? "0" : billReturnCount);
                }
            }else{
                ((FormEditText)findViewById(R.id.price)).setText(StringUtils.formatAmount(data.getString(BorrowKeys.RETURN_PRICE)));//退货单价
                // For decimal products the return branch reads the count from BACK_COUNT; for
                // whole-number products it reads RETURN_COUNT.
                if(data.getString(ProductKeys.IS_DECIMAL).equals("0"))//0整数，1小数
                    ((TextView)findViewById(R.id.count)).setText(data.getString(BorrowKeys.RETURN_COUNT));
                else
                    ((TextView)findViewById(R.id.count)).setText(StringUtils.formatDecimal(StringUtils.toDouble(data.getString(ProductKeys.BACK_COUNT))));
                ((FormEditText)findViewById(R.id.totalAmt)).setText(StringUtils.formatAmount(data.getString(BorrowKeys.RETURN_AMOUNT)));//退货额
            }


            // The SN icon shows for serial-managed products when isOpenSn is set; the SN row also
            // needs a non-empty SNList and is hidden otherwise.
            if(isOpenSn && data.getInt(ProductKeys.IS_SN_MANAGED) != 0)
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            if(isOpenSn && data.getInt(ProductKeys.IS_SN_MANAGED) != 0 && data.has("SNList") && data.getJSONArray("SNList").length() > 0){
                findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
                findViewById(R.id.snDisplay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }else{
                findViewById(R.id.snDisplay).setVisibility(View.GONE);
            }

            //税率
            if("1".equals(taxRateFlag)){//判断是否启用税率
                // The rate is shown with a percent sign appended, and the amount with tax is
                // formatted as money.
                findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
                ((FormEditText)findViewById(R.id.taxRate)).setText(data.getString(ProductKeys.TAX_RATE)+"%");//税率
                ((FormEditText)findViewById(R.id.afterTaxAmt)).setText(StringUtils.formatAmount(data.getString(ProductKeys.AMOUNT_WITH_TAX)));//价税合计
            }else{
                findViewById(R.id.ll_rate).setVisibility(View.GONE);
            }

            // Stored in the field; loading is skipped when it is empty, which leaves the layout's
            // image in place.
            imageUrl = data.getString(ProductKeys.IMAGE_URL);
            ImageView imgView = (ImageView)findViewById(R.id.product_image);
            if(StringUtils.isNotEmpty(imageUrl)){
                ImageLoader imgLd = new ImageLoader(this);
                // The activity is passed as the load listener: a drawable returned here is set at
                // once, and one delivered through the callback is set in onImageLoaded.
                Drawable drawPhoto = imgLd.loadDrawable(imgView,imageUrl,this,false);
                if(drawPhoto!=null){
                    imgView.setImageDrawable(drawPhoto);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String imageUrl = "";
    @Override
    public void onImageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
        if (imageDrawable != null) {
            imageView.setImageDrawable(imageDrawable);
        }
    }

    @Override
    public void handle(Object msg, MessageType type) {
        try {
            if(msg instanceof ServerResponse){
                ServerResponse serverResponse = (ServerResponse)msg;

                if(serverResponse.getResult().getBoolean(ServerResponse.KEY_SUCCESS)){
                    if("ACT_querySaleProductByProductIdAndBillId".equals(serverResponse.getAction())){
                        showProduct(serverResponse);
                    }
                }
                else{
                    sendMessageToActivity(serverResponse.getResult().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
