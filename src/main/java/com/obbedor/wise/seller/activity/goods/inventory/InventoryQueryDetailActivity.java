/*
 * Shows one product's stock, units, barcodes and prices for the branch or warehouse chosen on the
 * previous screen, and opens screens for per-warehouse stock, serial numbers, per-unit prices and
 * stock records. Loading is a chain of server replies dispatched in handle: onCreate asks for the
 * config, the IsOpenIO entry is stored and the serial-number setting is requested, and that answer
 * triggers the product stock query that onProductDetailLoaded renders. The counts, unit ratio,
 * unit names and unitList are shared fields that onProductDetailLoaded fills before
 * refreshStockViews, computeStockTotals and the click handlers read them. A manual refresh checks
 * connectivity, queries per-warehouse stock, stores it through the stock service and recomputes
 * the totals when the update reply arrives.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.task.OnlineCheckTask;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.AccountPeriodService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 商品库存详情
 */
public class InventoryQueryDetailActivity extends BaseActivity implements View.OnClickListener, ImageLoader.ImageLoadListener {

    /**
     * *
     * 商品服务
     */
    AccountPeriodService stockService = null;

    /**
     * *
     * 配置服务
     */
    BorrowInService configService = null;

    /**
     * *
     * 图片加载类
     */
    ImageLoader imageLoader = null;
    /**
     * *
     * 商品总库存
     */
    String stockCount = "";

    /**
     * *
     * 可用库存
     */
    String availableStockCount = "";
    /**
     * *
     * 待入库库存
     */
    String wInStockCount = "";
    /**
     * *
     * 待出库存
     */
    String wOutStockCount = "";

    /**
     * *
     * 主单位名称
     */
    String mainUnitName = "";

    /**
     * *
     * 单位列表
     */
    JSONArray unitList = null;
    /**
     * 页面权限编码
     */
    private String permissionCode = "100305";
    /**
     * 仓库id
     */
    String warehouseId = "";
    /**
     * *
     * 门店id
     */
    String branchId = "";

    /**
     * *
     * 单位名称
     */
    private MenuView unitView = null;

    /**
     * *
     * 单位id
     */
    String unitId = "";


    /**
     * *
     * 单位名称
     */
    private String unitName = "";


    /**
     * *
     * 销售价和批发价
     */
    MenuView pfPriceView = null;
    /**
     * Both price rows are looked up in onProductDetailLoaded, and refreshStockViews writes new
     * unit prices into them, so they must be found before a unit can be picked.
     */
    MenuView salePriceView = null;
    /**
     * *
     * 单位换算率 ,作为附带数据传入新的Activity；
     */
    private String unitRatio = "1";
    /**
     * *
     * 是否能散装，作为附带数据传入新的Activity；
     */
    private String isDecimal = "";

    /**
     * *
     * 各仓库库存列表
     */
    JSONArray stockList = null;


    /**
     * *
     * @Description 控制库存刷新的布局
     */
    private void setStockUpdateVisible(boolean isUpdate) {
        // true swaps the refresh button for its in-progress view, false swaps back. IsOpenIO picks
        // which layout's pair is touched, so it must already hold the value from the config reply;
        // the other pair is left as it is.
        if (isUpdate) {
            if (IsOpenIO == 1) {
                findViewById(R.id.update_stock).setVisibility(View.GONE);
                findViewById(R.id.update_stock_state).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.update_stock_close_io).setVisibility(View.GONE);
                findViewById(R.id.update_stock_state_close_io).setVisibility(View.VISIBLE);
            }

        } else {
            if (IsOpenIO == 1) {
                findViewById(R.id.update_stock).setVisibility(View.VISIBLE);
                findViewById(R.id.update_stock_state).setVisibility(View.GONE);
            } else {
                findViewById(R.id.update_stock_close_io).setVisibility(View.VISIBLE);
                findViewById(R.id.update_stock_state_close_io).setVisibility(View.GONE);
            }

        }
    }

    /**
     * @Description 根据选择的单位显示对应的价格
     */
    private String getUnitPrice(boolean isPFPrice) {
        // Linear scan of unitList for the entry whose UnitId equals the selected unitId, and the
        // first match wins. If unitList is null or nothing matches, the empty string goes to
        // formatPrice. A row that throws JSONException is logged and the scan moves on to the next
        // one.
        String price = "";
        if (unitList != null) {
            for (int i = 0; i < unitList.length(); i++) {
                try {
                    JSONObject jo = unitList.getJSONObject(i);
                    if (PermissionUtil.getJsonValue(jo, "UnitId").equals(unitId)) {
                        if (isPFPrice)
                            price = PermissionUtil.getJsonValue(jo, "PFPrice");
                        else
                            price = PermissionUtil.getJsonValue(jo, "SalePrice");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return StringUtils.formatPrice(price);
    }

    /**
     * *
     * @Description 检查权限并初始化服务及标题
     */
    private void initServices() {
        // Without view permission for this page code the user is told and finish() is called, but
        // finish() only schedules the close: this method still creates the services and onCreate
        // still goes on to queryConfig.
        boolean hasPerm = PermissionUtil.checkPermission(permissionCode
                , PermissionUtil.VIEW_PERMISSION);
        if (!hasPerm) {
            ToastUtil.show(this, getResources().getString(
                    R.string.no_perm), Toast.LENGTH_LONG);
            this.finish();
        }
        // Replies to these services' queries come back to this activity and are dispatched by
        // action in handle.
        configService = new BorrowInService(this);
        stockService = new AccountPeriodService(this);
        imageLoader = new ImageLoader(this);

        TitleBarView tbv = (TitleBarView) findViewById(R.id.titleBar);
        tbv.setTitle("商品库存");
    }

    private void queryConfig() {
        try {
            // Start of the loading chain; the reply is handled in the ACT_QUERY_CONFIG branch of
            // handle.
            configService.queryConfig();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description 计算出库存的相关信息显示到界面上
     */

    private void computeStockTotals() {
        // Sums the four counts over every row of stockList, the per-warehouse list stored by the
        // last refresh, then overwrites the shared count fields and the five stock rows. Each sum
        // goes through StringUtils.add, e.g. AvailableStock "3" and "2.5" in two rows give 5.5.
        // All four values are parsed before any is added, so a row missing one key throws in
        // getString and contributes none of its counts.
        int length = stockList.length();
        double allStockCount = 0;
        double curCount = 0;
        double inCount = 0;
        double outCount = 0;
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jo = stockList.getJSONObject(i);

                double avilCountTmp = StringUtils.toDouble(jo
                        .getString("AvailableStock"));
                double curCountTmp = StringUtils
                        .toDouble(jo.getString("CurCount"));
                double inCountTmp = StringUtils.toDouble(jo.getString("WInStock"));
                double outCountTmp = StringUtils.toDouble(jo.getString("WOutStock"));

                allStockCount = StringUtils.add(allStockCount, avilCountTmp);
                curCount = StringUtils.add(curCount, curCountTmp);
                inCount = StringUtils.add(inCount, inCountTmp);
                outCount = StringUtils.add(outCount, outCountTmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Each total is formatted twice, formatDecimal on the double and then formatNumber on that
        // string; the results replace the values loaded from the product reply.
        availableStockCount = StringUtils.formatDecimal(allStockCount);
        stockCount = StringUtils.formatDecimal(curCount);
        wInStockCount = StringUtils.formatDecimal(inCount);
        wOutStockCount = StringUtils.formatDecimal(outCount);

        availableStockCount = StringUtils.formatNumber(availableStockCount);
        stockCount = StringUtils.formatNumber(stockCount);
        wInStockCount = StringUtils.formatNumber(wInStockCount);
        wOutStockCount = StringUtils.formatNumber(wOutStockCount);


        MenuView availableStock = (MenuView) findViewById(R.id.available_stock);
        MenuView curStock = (MenuView) findViewById(R.id.cur_stock);
        MenuView awaitInStock = (MenuView) findViewById(R.id.awaiting_in_stock);
        MenuView awaitOutStock = (MenuView) findViewById(R.id.awaiting_out_stock);
        MenuView stockCountCloseIo = (MenuView) findViewById(R.id.stock_count_close_io);

        // Counts are held in the main unit; formatUnitCount also gets the current ratio, both unit
        // names and the decimal flag so the rows follow the unit picked in the unit screen.
        // stock_count_close_io shows the current count, the same value as cur_stock.
        availableStock.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, availableStockCount, isDecimal));
        curStock.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, stockCount, isDecimal));
        awaitInStock.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, wInStockCount, isDecimal));
        awaitOutStock.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, wOutStockCount, isDecimal));
        stockCountCloseIo.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, stockCount, isDecimal));
    }

    /**
     * @Description 刷新并显示库存相关内容
     */
    private void refreshStockViews() {
        // Redraws the stock rows for a newly selected unit without a server call: the stored
        // main-unit counts go through formatUnitCount again with the new unitRatio and unitName.
        // Called from onActivityResult after a unit pick.
        MenuView availability = (MenuView) findViewById(R.id.available_stock);
        MenuView allStock = (MenuView) findViewById(R.id.cur_stock);
        MenuView awaitStockIn = (MenuView) findViewById(R.id.awaiting_in_stock);
        MenuView awaitStockOut = (MenuView) findViewById(R.id.awaiting_out_stock);
        MenuView stockCountCloseIo = (MenuView) findViewById(R.id.stock_count_close_io);

        availability.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, availableStockCount, isDecimal));
        allStock.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, stockCount, isDecimal));
        awaitStockIn.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, wInStockCount, isDecimal));
        awaitStockOut.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, wOutStockCount, isDecimal));
        stockCountCloseIo.setText(PermissionUtil.formatUnitCount(unitRatio, mainUnitName, unitName, stockCount, isDecimal));

        // Prices are looked up for the newly selected unitId. A row without its price permission
        // keeps what it shows.
        if (PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERMISSION))
            salePriceView.setText(getUnitPrice(false));
        if (PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERMISSION))
            pfPriceView.setText(getUnitPrice(true));
    }


    /**
     * @Description 从上个页面获得穿过来的商品库存的具体信息
     */
    public void loadProductArgs() {
        try {
            // The branch and warehouse ids are kept in fields because onClick passes them to every
            // screen it opens.
            String productId = getIntent().getStringExtra("ProductId");
            warehouseId = getIntent().getStringExtra("WarehouseId");
            branchId = getIntent().getStringExtra("BranchId");

            // The reply to this query is rendered by onProductDetailLoaded, reached through
            // handle.
            stockService.queryProductStock(branchId, warehouseId, productId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageLoaded(ImageView iv, Drawable drawable, String url) {
        // Callback from ImageLoader for a load that finishes later; a null drawable falls back to
        // the no_photo placeholder.
        if (drawable != null) {
            iv.setImageDrawable(null);
            iv.setImageDrawable(drawable);
        } else {
            iv.setImageResource(R.drawable.no_photo);
        }
    }

    /**
     * @param resp
     * @Description 显示Json中的数据到界面
     */
    @SuppressWarnings("deprecation")
    public void onProductDetailLoaded(ServerResponse resp)
            throws JSONException {

        // Renders the product stock reply. It reads IsOpenIO and isOpenSn, so it relies on the
        // config and serial-number replies having come first, which the order of calls in handle
        // gives. Any JSONException, for example from an empty UnitList on the next line, stops
        // rendering part way and is caught in handle.
        JSONObject json = resp.getJson().getJSONObject(
                ServerResponse.DATA);
        // This local flag comes from the first unit and only decides the decimal formatting below;
        // the field this.isDecimal is set later from the main unit, which may be a different
        // entry.
        String isDecimal = json.getJSONArray("UnitList").getJSONObject(0).getString("IsDecimal");//是否散装

        String productName = PermissionUtil.getJsonValue(json
                , ProductKeys.PRODUCT_NAME);// 商品名称
        String warehouseName = getIntent().getStringExtra("WarehouseName");// 仓库名称
        String branchName = getIntent().getStringExtra("BranchName");// 门店名称
        String productNo = PermissionUtil.getJsonValue(json
                , ProductKeys.PRODUCT_NO);// 商品编号

        // unitList is kept as a field; getUnitPrice, the unit picker and the price-list screens
        // all read it later.
        unitList = json.getJSONArray("UnitList");// 单位列表

        // The four counts arrive as strings in the main unit; they are shown below and formatted
        // again when the unit changes or a refresh completes.
        stockCount = PermissionUtil.getJsonValue(json
                , "StockCount");// 商品总数量

        availableStockCount = PermissionUtil.getJsonValue(json
                , "AvailableStockCount");//可用库存数量
        wInStockCount = PermissionUtil.getJsonValue(json
                , "WInStockCount");// 待入库数量
        wOutStockCount = PermissionUtil.getJsonValue(json
                , "WOutStockCount");// 待出库数量
        String snManage = PermissionUtil.getJsonValue(json
                , "SNManage");// 是否启用SN码
        String productImg = PermissionUtil.getJsonValue(json
                , "ProductImg");// 商品图片
        LogUtil.debug("productImg is ", productImg);
        // WarehouseCount decides further down whether the stock rows open a per-warehouse
        // breakdown.
        int warehouseCount = StringUtils.toInt(PermissionUtil
                .getJsonValue(json, "WarehouseCount"));
        //判断是否散装并保留对应的小数位数
        if (isDecimal.equals("1")) {
            // Only when the first unit's flag is "1" are the four counts passed through
            // formatDecimal; otherwise the server strings are shown as they came.
            stockCount = StringUtils.formatDecimal(StringUtils.toDouble(stockCount));
            availableStockCount = StringUtils.formatDecimal(StringUtils.toDouble(availableStockCount));
            wInStockCount = StringUtils.formatDecimal(StringUtils.toDouble(wInStockCount));
            wOutStockCount = StringUtils.formatDecimal(StringUtils.toDouble(wOutStockCount));
        }

        TextView productNameView = (TextView) findViewById(R.id.product_name);// 商品名称
        TextView warehouseNameView = (TextView) findViewById(R.id.warehouse_name);// 仓库名称
        TextView productNoView = (TextView) findViewById(R.id.product_no);// 商品编号
        TextView productUnitView = (TextView) findViewById(R.id.product_unit);// 商品单位
        TextView view1 = (TextView) findViewById(R.id.bar_code_1);// 商品条码1
        TextView view2 = (TextView) findViewById(R.id.bar_code_2);
        TextView view3 = (TextView) findViewById(R.id.bar_code_3);
        TextView view4 = (TextView) findViewById(R.id.bar_code_4);
        TextView branch_warehouse = (TextView) findViewById(R.id.branch_warehouse);//门店及仓库文本

        // Four barcode slots, filled by index from barsCode after the unit loop.
        List<TextView> barCode = new ArrayList<TextView>();
        barCode.add(view1);
        barCode.add(view2);
        barCode.add(view3);
        barCode.add(view4);

        MenuView availability = (MenuView) findViewById(R.id.available_stock);
        MenuView allStock = (MenuView) findViewById(R.id.cur_stock);
        MenuView awaitStockIn = (MenuView) findViewById(R.id.awaiting_in_stock);
        MenuView awaitStockOut = (MenuView) findViewById(R.id.awaiting_out_stock);
        salePriceView = (MenuView) findViewById(R.id.sale_price);// 销售价
        pfPriceView = (MenuView) findViewById(R.id.pf_price);// 批发价
        LinearLayout snOnclickive = (LinearLayout) findViewById(R.id.sn);// SN码设置(可点击)LinearLayout
        MenuView stockRunning = (MenuView) findViewById(R.id.stock_running);// 库存交易记录
        MenuView stockCountCloseIo = (MenuView) findViewById(R.id.stock_count_close_io);// 库存数量(未开启进销存)
        LinearLayout stock_count_ll = (LinearLayout) findViewById(R.id.stock_count_close_io_ll);
        LinearLayout is_open_io_ll = (LinearLayout) findViewById(R.id.is_open_io_ll);
        ImageView icon_sn = (ImageView) findViewById(R.id.sn_icon);
        final ImageView uploadImg = (ImageView) findViewById(R.id.upload_image);

        // With an image URL, tapping the picture opens it large. loadImage may return a drawable
        // at once; this activity is also passed as the ImageLoadListener, so onImageLoaded handles
        // a drawable delivered later.
        if (StringUtils.isNotEmpty(productImg)) {
            uploadImg.setOnClickListener(new ProductImageClickListener(this, productImg));
            imageLoader = new ImageLoader(this);
            Drawable drawable = imageLoader.loadImage(uploadImg, productImg
                    , this, false);
            if (drawable != null)
                uploadImg.setImageDrawable(drawable);
        } else {

            uploadImg.setImageResource(R.drawable.no_photo);
        }

        productNameView.setText(productName);// 商品名称
        //判断是启用仓库还是门店
        if (1 == PermissionUtil.getBusinessMode()) {
            // Business mode 1 labels the row as branch and warehouse. With a warehouse name, an
            // empty branch name shows all branches and otherwise both names are joined; with no
            // warehouse name the branch name is shown, or all branches if it is empty. The mode is
            // 1 inside this branch, so both ternaries yield "全部门店".
            branch_warehouse.setText("门店及仓库：");
            // The first else below pairs with the inner isEmpty(branchName) test and the second
            // with this warehouse test, since Java binds an else to the nearest if.
            if (StringUtils.isNotEmpty(warehouseName)) //判断是门店下有某个仓库
                if (StringUtils.isEmpty(branchName)) {
                    warehouseNameView.setText(1 == PermissionUtil.getBusinessMode() ? "全部门店" : "全部仓库");//门店为空时显示全部
                } else {
                    warehouseNameView.setText(PermissionUtil.joinBranchWarehouse(branchName, warehouseName));
                }
            else {
                warehouseNameView.setText(StringUtils.isEmpty(branchName) ? (1 == PermissionUtil.getBusinessMode() ? "全部门店" : "全部仓库") : branchName);
            }
        } else if (2 == PermissionUtil.getBusinessMode()) {
            // Mode 2 hides the branch and warehouse row entirely; any other mode shows the
            // warehouse name, or all warehouses when none was passed.
            findViewById(R.id.branch_warehouseLL).setVisibility(View.GONE);
        } else {
            branch_warehouse.setText("仓库：");
            if (StringUtils.isNotEmpty(warehouseName))
                warehouseNameView.setText(warehouseName);
            else
                warehouseNameView.setText("全部仓库");
        }
        productNoView.setText(productNo); // 商品编号

        StringBuffer unitStringBuff = new StringBuffer();

        String salePriceTips = "", pfPriceTips = "";// 销售价,批发价格

        List<String> barsCode = new ArrayList<String>();

        String unitNameStr = "";
        // One pass over unitList builds the unit text, picks the main unit and collects barcodes.
        // For units A (main), B and C the text is "A,B,C". The unit with IsMainUnit 1 sets unitId,
        // this.isDecimal, mainUnitName and the prices shown first; if several are flagged the last
        // wins, and if none is, unitId keeps its earlier value. A unit missing UnitName,
        // IsMainUnit or BarCode throws here and ends the method.
        for (int i = 0; i < unitList.length(); i++) {
            unitNameStr = unitList.getJSONObject(i).getString("UnitName");// 单位名称

            // 取出主单位
            if (1 == unitList.getJSONObject(i).getInt("IsMainUnit")) { // 主单位
                unitId = unitList.getJSONObject(i).getString("UnitId");
                this.isDecimal = unitList.getJSONObject(i).getString("IsDecimal");
                mainUnitName = unitNameStr;
                salePriceTips = PermissionUtil.getJsonValue(unitList.getJSONObject(i), "SalePrice");
                pfPriceTips = PermissionUtil.getJsonValue(unitList.getJSONObject(i), "PFPrice");
            }

            if (i != (unitList.length() - 1)) // 不是最后一个单位时加逗号分隔
                unitStringBuff.append(unitNameStr + ",");
            else
                unitStringBuff.append(unitNameStr);


            if (StringUtils.isNotEmpty(unitList.getJSONObject(i).getString("BarCode"))) {
                // Each non-empty barcode is tagged with its unit, e.g. BarCode "6901" of unit
                // "box" becomes "6901(box)".
                String barCodeStr = unitList.getJSONObject(i).getString("BarCode") + "(" + unitNameStr + ")";
                barsCode.add(barCodeStr);
            }
        }
        //显示商品条码
        if (barsCode.size() != 0) {
            // Barcodes fill the slots in order, each but the last followed by a comma; with none,
            // the first slot reads "无".
            for (int i = 0; i < barsCode.size(); i++) {
                TextView tmpView = barCode.get(i);
                tmpView.setVisibility(View.VISIBLE);
                if (i != (barsCode.size() - 1)) {
                    tmpView.setText(barsCode.get(i) + ",");
                } else {
                    tmpView.setText(barsCode.get(i));
                }
            }
        } else {
            view1.setText("无");
        }
        // The display unit starts as the main unit; onActivityResult replaces it after a pick.
        unitName = mainUnitName;

        //判断进销存是否开启
        if (IsOpenIO == 1) {
            // IsOpenIO picks which unit row becomes unitView, and that is the row onActivityResult
            // later writes the chosen unit name into.
            unitView = (MenuView) findViewById(R.id.unit);
            findViewById(R.id.unit_ll_io_close).setVisibility(View.GONE);
        } else {
            unitView = (MenuView) findViewById(R.id.unit_io_close);
        }
        unitView.setTips(mainUnitName, getResources().getColor(R.color.text_color_three));
        //判断是否有多个单位，有多个单位则可进行点击选择
        if (unitList.length() == 1) {
            findViewById(R.id.unit_ll).setVisibility(View.GONE);
            findViewById(R.id.unit_ll_io_close).setVisibility(View.GONE);
            unitView.setLabelState(false, false);
            unitView.setArrowVisible(false);
        } else {
            findViewById(R.id.unit_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.unit_ll_io_close).setVisibility(View.VISIBLE);
            unitView.setOnClickListener(new UnitClickListener(this));
        }

        //判断进销存功能是否开启
        if (IsOpenIO == 1) {
            // With IsOpenIO 1 the four detailed rows show each count followed by the main unit
            // name, e.g. "12" and "box" give "12box", and update_stock is the refresh button;
            // otherwise only the stock-count row and update_stock_close_io are used.
            is_open_io_ll.setVisibility(View.VISIBLE);
            stockCountCloseIo.setVisibility(View.GONE);
            stock_count_ll.setVisibility(View.GONE);
            findViewById(R.id.update_stock).setOnClickListener(this);
            availability.setTips(availableStockCount + mainUnitName, getResources().getColor(R.color.text_color_three));// 可用库存
            allStock.setTips(stockCount + mainUnitName, getResources().getColor(R.color.text_color_three));// 当前库存
            awaitStockIn.setTips(wInStockCount + mainUnitName, getResources().getColor(R.color.text_color_three));// 待入库库存(+)
            awaitStockOut.setTips(wOutStockCount + mainUnitName, getResources().getColor(R.color.text_color_three));// 待出库库存（-）
        } else {
            findViewById(R.id.update_stock_close_io).setOnClickListener(this);
            stock_count_ll.setVisibility(View.VISIBLE);
            is_open_io_ll.setVisibility(View.GONE);
            stockCountCloseIo.setVisibility(View.VISIBLE);
            stockCountCloseIo.setTips(stockCount + mainUnitName, getResources().getColor(R.color.text_color_three)); // 库存数量
        }
        //判断是否查看销售和批发价权限
        if (null != unitList && unitList.length() == 1) {//只有一个单位，只能编辑主单位的
            // With one unit, prices are read straight from its entry, arrows are hidden and no
            // click listener is set. Permission cases: both prices shown; sale only hides the
            // wholesale row; wholesale only hides the sale row and the wholesale line; neither
            // hides both rows and the separators, line_first and line_three with IsOpenIO 1,
            // line_second otherwise.
            if (PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERMISSION)) {//销售价权限
                salePriceView.setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(unitList.getJSONObject(0), "SalePrice")),
                        getResources().getColor(R.color.text_color_three));// 销售价
                salePriceView.setArrowVisible(false);
                salePriceView.setVisibility(View.VISIBLE);
                if (PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERMISSION)) {//批发价权限
                    pfPriceView.setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(unitList.getJSONObject(0), "PFPrice")),
                            getResources().getColor(R.color.text_color_three));// 批发价
                    pfPriceView.setArrowVisible(false);
                } else {
                    pfPriceView.setVisibility(View.GONE);
                }
            } else {
                salePriceView.setVisibility(View.GONE);
                if (PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERMISSION)) {//批发价权限
                    pfPriceView.setTips(StringUtils.formatAmount(PermissionUtil.getJsonValue(unitList.getJSONObject(0), "PFPrice")),
                            getResources().getColor(R.color.text_color_three));// 批发价
                    pfPriceView.setArrowVisible(false);
                    pfPriceView.setLineVisiable(View.GONE);
                } else {
                    pfPriceView.setVisibility(View.GONE);
                    //如果进销存开启则隐藏两个分割线
                    if (IsOpenIO == 1) {
                        findViewById(R.id.line_first).setVisibility(View.GONE);
                        findViewById(R.id.line_three).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.line_second).setVisibility(View.GONE);
                    }


                }
            }


        } else {		/*单位不止一个情况下*/
            // With several units, the main unit's prices picked in the loop are shown with arrows,
            // and both rows get this activity as click listener to open the per-unit price list.
            // The four permission cases hide the same rows and separators as in the single-unit
            // case.
            if (PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERMISSION)) {//销售价权限
                salePriceView.setArrowVisible(true);
                salePriceView.setTips(StringUtils.formatAmount(salePriceTips), getResources().getColor(R.color.text_color_three));// 销售价
                if (PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERMISSION)) {//批发价权限
                    pfPriceView.setVisibility(View.VISIBLE);
                    pfPriceView.setTips(StringUtils.formatAmount(pfPriceTips), getResources().getColor(R.color.text_color_three));// 批发价
                    pfPriceView.setArrowVisible(true);
                } else {
                    pfPriceView.setVisibility(View.GONE);
                }

            } else {
                salePriceView.setVisibility(View.GONE);
                if (PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERMISSION)) {//批发价权限
                    pfPriceView.setTips(StringUtils.formatAmount(pfPriceTips), getResources().getColor(R.color.text_color_three));// 批发价
                    pfPriceView.setVisibility(View.VISIBLE);
                    pfPriceView.setArrowVisible(true);
                    pfPriceView.setLineVisiable(View.GONE);
                } else {
                    pfPriceView.setVisibility(View.GONE);
                    //如果进销存开启则隐藏两个分割线
                    if (IsOpenIO == 1) {
                        findViewById(R.id.line_first).setVisibility(View.GONE);
                        findViewById(R.id.line_three).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.line_second).setVisibility(View.GONE);
                    }

                }

            }
            salePriceView.setOnClickListener(this);
            pfPriceView.setOnClickListener(this);
        }

        productUnitView.setText(unitStringBuff.toString());// 单位名称
        // The stock rows open the per-warehouse list only when no single warehouse was passed and
        // the product is in more than one, e.g. an empty WarehouseName with WarehouseCount 3;
        // otherwise arrows are hidden and no listener is set.
        if (StringUtils.isEmpty(warehouseName) && warehouseCount > 1) {
            availability.setArrowVisible(true);
            availability.setOnClickListener(this);
            allStock.setArrowVisible(true);
            allStock.setOnClickListener(this);
            awaitStockIn.setArrowVisible(true);
            awaitStockIn.setOnClickListener(this);
            awaitStockOut.setArrowVisible(true);
            awaitStockOut.setOnClickListener(this);
            stockCountCloseIo.setArrowVisible(true);
            stockCountCloseIo.setOnClickListener(this);
        } else {
            availability.setArrowVisible(false);
            allStock.setArrowVisible(false);
            awaitStockIn.setArrowVisible(false);
            awaitStockOut.setArrowVisible(false);
            stockCountCloseIo.setArrowVisible(false);
        }

        // The SN row appears only when serial numbers are enabled in the config and this product's
        // SNManage is "1".
        if (isOpenSn && "1".equals(snManage)) {// 如果开启了SN码管理并且该商品的snManage值为1
            snOnclickive.setVisibility(View.VISIBLE);
            snOnclickive.setOnClickListener(this);
            icon_sn.setVisibility(View.VISIBLE);
        } else {
            snOnclickive.setVisibility(View.GONE);
        }

        // The stock-record row is wired whenever rendering gets this far, whatever the mode or
        // permissions.
        stockRunning.setOnClickListener(this);

        //模式2下无价格权限时显示占位符
        if (2 == PermissionUtil.getBusinessMode()) {
            // In mode 2 a missing price permission no longer hides the row: it is made visible
            // again with "-" and no arrow, overriding the hiding done above, and both rows' lines
            // are shown.
            if (!PermissionUtil.hasPermission(PermissionUtil.SALE_PRICE_PERMISSION)) {//销售价权限
                salePriceView.setVisibility(View.VISIBLE);
                salePriceView.setTips("-", getResources().getColor(R.color.text_color_three));
                salePriceView.setArrowVisible(false);
                salePriceView.setLineVisiable(View.VISIBLE);
                pfPriceView.setLineVisiable(View.VISIBLE);
            }

            if (!PermissionUtil.hasPermission(PermissionUtil.PF_PRICE_PERMISSION)) {//批发价权限
                pfPriceView.setVisibility(View.VISIBLE);
                pfPriceView.setTips("-", getResources().getColor(R.color.text_color_three));// 批发价
                pfPriceView.setArrowVisible(false);
                pfPriceView.setLineVisiable(View.VISIBLE);
                salePriceView.setLineVisiable(View.VISIBLE);
            }
        }


    }

    @Override
    public void handle(Object msgObj, MessageType msgType) {
        try {
            // Every reply comes through here and is dispatched by action. A reply whose IS_SUCCESS
            // is false shows its MESSAGE in a dialog instead. Any JSONException, including one
            // thrown inside onProductDetailLoaded, is logged and the rest of that reply is
            // dropped.
            if (msgObj instanceof ServerResponse) {
                ServerResponse resp = (ServerResponse) msgObj;
                if (resp.getJson().getBoolean(ServerResponse.IS_SUCCESS)) {
                    if (AccountPeriodService.ACT_QUERY_PRODUCT_STOCK
                            .equals(resp.getAction())) {
                        onProductDetailLoaded(resp);
                    } else if (BorrowInService.ACT_QUERY_CONFIG.equals(resp.getAction())) {
                        // Config reply: only the entry with ConfigCode "IsOpenIO" is used and its
                        // ConfigValue stored; with no such entry IsOpenIO keeps its value. The
                        // serial-number query is sent next whatever the list held, even when it is
                        // empty.
                        JSONArray saleOrderList = resp.getJson().getJSONArray("Data");
                        //从后台获取配置表中是否开启库存
                        if (saleOrderList.length() > 0) {
                            int i = 0, length = saleOrderList.length();
                            for (; i < length; i++) {
                                JSONObject jsonObject = saleOrderList.getJSONObject(i);
                                String ConfigCode = jsonObject.getString("ConfigCode");
                                if (ConfigCode.equals("IsOpenIO")) {
                                    IsOpenIO = jsonObject.getInt("ConfigValue");//0未开启进销存，1开启进销存功能
                                }
                            }
                        }
                        queryIsOpenSn();

                    } else if ("ACT_Config_Sn".equals(resp.getAction())) { // 是否启用SN码管理
                        JSONObject json = resp.getJson().getJSONObject("Data");

                        // ConfigValue 0 turns serial numbers off and 1 turns them on; any other
                        // value leaves isOpenSn as it was. Either way the product query follows,
                        // so the page renders only after both settings are in.
                        int configValue = json.getInt("ConfigValue");
                        if (configValue == 0) {
                            isOpenSn = false;// 未开启
                        } else if (configValue == 1) { // 开启
                            isOpenSn = true;
                        }
                        loadProductArgs();
                    } else if (AccountPeriodService.ACT_QUERY_WAREHOUSE_STOCK
                            .equals(resp
                                    .getAction())) {
                        // Warehouse stock reply: the refresh indicator is reset, then the list is
                        // stored and passed to the stock service. Totals are recomputed only in
                        // the ACT_UPDATE_STOCK branch. A reply without StockList sets stockList to
                        // null.
                        setStockUpdateVisible(false);
                        JSONObject jo = resp.getJson().getJSONObject("Data");
                        if (jo.has("StockList")) {
                            stockList = jo.getJSONArray("StockList");
                            stockService.updateStock(stockList);
                        } else
                            stockList = null;
                    } else if (AccountPeriodService.ACT_UPDATE_STOCK.equals(resp
                            .getAction())) {
                        // computeStockTotals reads the stockList stored by the warehouse stock
                        // branch and redraws the rows in the current unit.
                        computeStockTotals();
                        setStockUpdateVisible(false);
                    }
                } else {
                    sendMessageToActivity(resp.getJson().getString(
                            ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns at once when no data comes back; resultCode isn't checked, so any result that
        // carries data is applied.
        if (data == null)
            return;

        switch (requestCode) {
            case 1:// 单位返回值
                // Request code 1 is the unit picker started by UnitClickListener. The chosen unit
                // id, name and ratio replace the current ones, then the stock and price rows are
                // redrawn for them.
                unitId = data.getStringExtra("UnitId");
                unitName = data.getStringExtra("UnitName");
                unitView.setText(unitName);
                unitRatio = data.getStringExtra("UnitRatio");// 单位换算率
                StringUtils.toInt(data.getStringExtra("IsDecimal"));// 是否散装
                refreshStockViews();
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Each target screen gets the product id from this activity's own launch intent, with the
        // branch and warehouse ids stored by loadProductArgs.
        Intent intent = new Intent();

        // productId is also read by the OnlineCheckTask callbacks below, so it is never reassigned
        // after this line.
        String productId = getIntent().getStringExtra("ProductId");
        switch (v.getId()) {

            case R.id.sn:
                intent.setAction(IntentActions.SN_LIST);
                intent.putExtra("ProductId", productId);
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                startActivity(intent);
                break;
            case R.id.available_stock:// 可用库存
                // Stock rows open the per-warehouse list. StockType tells which count is wanted: 1
                // available, 2 current, 3 awaiting in, 4 awaiting out. AllCount is the text the
                // row shows at tap time, and the unit ratio, unit name and decimal flag let that
                // screen show counts in the selected unit.
                intent.setAction(IntentActions.WAREHOUSE_STOCK);
                intent.putExtra("ProductId", productId);
                intent.putExtra("StockType", 1);
                String mAllCount = ((MenuView) findViewById(R.id.available_stock)).getText();
                intent.putExtra("AllCount", mAllCount);
                intent.putExtra("MainUnitName", mainUnitName);
                intent.putExtra("AllCountLabel", "可用库存");
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("UnitRatio", unitRatio);
                intent.putExtra("UnitName", unitName);
                intent.putExtra("IsDecimal", isDecimal);
                startActivity(intent);
                break;

            case R.id.update_stock:
                // The in-progress view appears before the online check and is put back when the
                // device is offline; when online, the reply to the warehouse stock query is
                // handled in handle.
                setStockUpdateVisible(true);
                // The online check runs off the UI thread; its result, on the UI thread, decides
                // whether to query.
                new OnlineCheckTask() {
                    @Override
                    protected void onPostExecute(Boolean update) {
                        if (update) {
                            try {
                                stockService.queryWarehouseStock(productId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            setStockUpdateVisible(false);
                            ToastUtil.show(InventoryQueryDetailActivity.this, "当前为离线状态", Toast.LENGTH_SHORT);
                        }
                    }
                }.execute("");
                break;

            case R.id.cur_stock:// 当前库存
                intent.setAction(IntentActions.WAREHOUSE_STOCK);
                intent.putExtra("StockType", 2);
                String tmpAllCount = ((MenuView) findViewById(R.id.cur_stock)).getText();
                intent.putExtra("AllCount", tmpAllCount);
                intent.putExtra("MainUnitName", mainUnitName);
                intent.putExtra("ProductId", productId);
                intent.putExtra("AllCountLabel", "当前存货");
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("UnitRatio", unitRatio);
                intent.putExtra("UnitName", unitName);
                intent.putExtra("IsDecimal", isDecimal);
                startActivity(intent);
                break;
            case R.id.awaiting_in_stock:// 待入库库存
                intent.setAction(IntentActions.WAREHOUSE_STOCK);
                intent.putExtra("StockType", 3);
                String mAwaitAllCount = ((MenuView) findViewById(R.id.awaiting_in_stock)).getText();
                intent.putExtra("AllCount", mAwaitAllCount);
                intent.putExtra("MainUnitName", mainUnitName);
                intent.putExtra("ProductId", productId);
                intent.putExtra("AllCountLabel", "待入库库存");
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("UnitRatio", unitRatio);
                intent.putExtra("UnitName", unitName);
                intent.putExtra("IsDecimal", isDecimal);
                startActivity(intent);
                break;
            case R.id.awaiting_out_stock:// 待出库库存
                intent.setAction(IntentActions.WAREHOUSE_STOCK);
                intent.putExtra("StockType", 4);
                String mWaitAllCount = ((MenuView) findViewById(R.id.awaiting_out_stock)).getText();
                intent.putExtra("AllCount", mWaitAllCount);
                intent.putExtra("MainUnitName", mainUnitName);
                intent.putExtra("AllCountLabel", "待出库库存");
                intent.putExtra("ProductId", productId);
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("UnitRatio", unitRatio);
                intent.putExtra("UnitName", unitName);
                intent.putExtra("IsDecimal", isDecimal);

                startActivity(intent);
                break;
            case R.id.stock_count_close_io:// 库存数量
                // When IsOpenIO isn't 1 this single row stands in for the detailed rows and opens
                // the list with StockType 1.
                intent.setAction(IntentActions.WAREHOUSE_STOCK);
                intent.putExtra("StockType", 1);
                String mStockCount = ((MenuView) findViewById(R.id.stock_count_close_io)).getText();
                intent.putExtra("AllCount", mStockCount);
                intent.putExtra("AllCount", availableStockCount);
                intent.putExtra("MainUnitName", mainUnitName);
                intent.putExtra("AllCountLabel", "库存数量");
                intent.putExtra("ProductId", productId);
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                intent.putExtra("UnitRatio", unitRatio);
                intent.putExtra("UnitName", unitName);
                intent.putExtra("IsDecimal", isDecimal);

                startActivity(intent);
                break;

            case R.id.update_stock_close_io:
                // Same refresh flow as update_stock, for the layout used when IsOpenIO isn't 1.
                setStockUpdateVisible(true);
                new OnlineCheckTask() {
                    @Override
                    protected void onPostExecute(Boolean updateFlag) {
                        if (updateFlag) {
                            try {
                                stockService.queryWarehouseStock(productId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            setStockUpdateVisible(false);
                            ToastUtil.show(InventoryQueryDetailActivity.this, "当前为离线状态", Toast.LENGTH_SHORT);
                        }
                    }
                }.execute("");
                break;

            case R.id.sale_price:// 销售价
                // Price rows open the per-unit price list with the whole unitList as JSON;
                // PriceType 1 is the sale price and 2 the wholesale price. These cases are reached
                // only with several units, because only that branch sets this listener on the
                // price rows.
                intent.setAction(IntentActions.UNIT_PRICE);
                intent.putExtra("UnitList", unitList.toString());
                intent.putExtra("PriceType", 1);
                intent.putExtra("UnitName", mainUnitName);
                startActivity(intent);
                break;

            case R.id.pf_price:// 批发价
                intent.setAction(IntentActions.UNIT_PRICE);
                intent.putExtra("UnitList", unitList.toString());
                intent.putExtra("PriceType", 2);
                intent.putExtra("UnitName", mainUnitName);

                startActivity(intent);
                break;

            case R.id.stock_running:// 库存流水
                // Stock records for this product in the chosen branch and warehouse; IsDecimal is
                // the main unit's flag.
                intent.setAction(IntentActions.STOCK_RUNNING);
                intent.putExtra("IsDecimal", isDecimal);
                intent.putExtra("ProductId", productId);
                intent.putExtra("BranchId", branchId);
                intent.putExtra("WarehouseId", warehouseId);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set first because initServices looks up the title bar; queryConfig then
        // starts the loading chain that continues in handle.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_query_detail);
        initServices();
        queryConfig();
    }

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		/**
		 * Keeps the activity and the image URL; a tap passes the URL to the activity's
		 * showProductImage.
		 */
		final InventoryQueryDetailActivity a;
		final String url;

		ProductImageClickListener(InventoryQueryDetailActivity a, String url) {
			this.a = a;
			this.url = url;
		}

		public void onClick(View v) {
			a.showProductImage(url);
		}
	}

	/** The unit row: picks the unit the stock is shown in. */
	static class UnitClickListener implements View.OnClickListener {
		final InventoryQueryDetailActivity a;

		UnitClickListener(InventoryQueryDetailActivity a) {
			this.a = a;
		}

		/**
		 * unitList and unitId are read at tap time, so the picker gets the unit currently
		 * selected; request code 1 matches the case in onActivityResult.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.BILL_PRODUCT_UNIT_SELECT);
			intent.putExtra("UnitList", a.unitList.toString());
			intent.putExtra("UnitId", a.unitId);
			a.startActivityForResult(intent, 1);
		}
	}
}
