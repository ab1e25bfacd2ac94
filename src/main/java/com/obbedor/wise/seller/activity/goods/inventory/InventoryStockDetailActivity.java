/*
 * Shows how one product's stock is spread across branches and warehouses. onCreate inflates the
 * layout, and initViews sets the title, creates the services and calls requestStockDetail. That
 * call sends the product, branch and warehouse ids from the launching intent to
 * AccountPeriodService.queryStockDetail. When handle gets a successful stock-detail reply it calls
 * showStockDetail, which groups the rows by BranchName with groupByBranch and adds one
 * WarehouseStockView per branch, with one MenuView row per warehouse. Labels, unit data and which
 * count to show all come from the launching intent's extras.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.app.core.views.WarehouseStockView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AccountPeriodService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryStockDetailActivity extends BaseActivity implements OnClickListener, ImageLoader.ImageLoadListener
{
    AccountPeriodService stockDetailService = null;
    BorrowInService productService = null;

    private void initViews()
    {
        productService = new BorrowInService(this);
        stockDetailService = new AccountPeriodService(this);
        TitleBarView titleBarView = (TitleBarView) this.findViewById(R.id.titleBar);
        titleBarView.setTitle("库存分布");

        // Runs last because it uses stockDetailService, which is created a few lines above;
        // calling it earlier would hit a null field.
        requestStockDetail();
    }

   /**
    * Buckets rows by their BranchName string and keeps each bucket in array order: rows A, B, A
    * give {A: [row0, row2], B: [row1]}. A null array gives an empty map. A row without BranchName
    * throws JSONException, which is printed, and that row is skipped. The HashMap does not keep
    * insertion order, so branches are later shown in its iteration order rather than server order.
    */
   public Map groupByBranch(JSONArray jArray){
        Map resultMap = new HashMap();
       if(jArray != null) {
           for (int i = 0; i < jArray.length(); i++) {
               try {
                   JSONObject jo = jArray.getJSONObject(i);
                   String branchName = jo.getString("BranchName");

                   if(resultMap.containsKey(branchName)){
                       List vList = (List)resultMap.get(branchName);
                       vList.add(jo);
                   }else{
                       List vList = new ArrayList();
                       vList.add(jo);
                       resultMap.put(branchName,vList);
                   }

               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }
        return resultMap;
    }

   public void requestStockDetail(){
        try {
            // The three ids are whatever the launching activity put in the intent; the rows are
            // only drawn later, when handle receives the matching reply.
            String productId = getIntent().getStringExtra("ProductId");
            String branchId = getIntent().getStringExtra("BranchId");
            String warehouseId = getIntent().getStringExtra("WarehouseId");
            stockDetailService.queryStockDetail(productId,branchId,warehouseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageLoaded(ImageView imageView, Drawable drawable, String imgUrl) {
        // A null drawable means no image was loaded, so the no_photo resource is shown instead.
        if(drawable!=null){
            imageView.setImageDrawable(null);
            imageView.setImageDrawable(drawable);
        }else{
            imageView.setImageResource(R.drawable.no_photo);
        }
    }

    /**
     * Only appends views to list_view and never clears it, so each call adds its branches below
     * any already shown.
     */
    public void showStockDetail(ServerResponse sr) throws JSONException
    {
        JSONObject jObj = sr.getData();
        JSONArray jArray = jObj.getJSONArray(ServerResponse.DATA);
        String allCountLabel = getIntent().getStringExtra("AllCountLabel");
        int stockType = getIntent().getIntExtra("StockType",1);
        String allCount = getIntent().getStringExtra("AllCount");
        String MUnitName=getIntent().getStringExtra("MainUnitName");
        // Unit ratio, unit names and the decimal flag are passed unchanged to
        // PermissionUtil.formatCount for every warehouse row and every branch total.
        String UnitRatio= PermissionUtil.getExtraString(getIntent(),"UnitRatio");
        String UnitName=  PermissionUtil.getExtraString(getIntent(),"UnitName");
        String IsDecimal= PermissionUtil.getExtraString(getIntent(),"IsDecimal");

        Map branchMap = groupByBranch(jArray);

        TextView allCountLabelTv = (TextView) findViewById(R.id.all_count_label);
        TextView allCountTv = (TextView) findViewById(R.id.all_count);
        LinearLayout listView = (LinearLayout) findViewById(R.id.list_view);
        allCountLabelTv.setText(allCountLabel);
        allCountTv.setText(allCount);

        Iterator iter = branchMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            WarehouseStockView wu = new WarehouseStockView(this);
            LinearLayout view = wu.getWareouseStockView();

            String branchName = (String) entry.getKey();
            List<JSONObject> vList = (List<JSONObject>) entry.getValue();

            double uallStockCount = 0.0;

            for (int k = 0; k < vList.size(); k++) {
                JSONObject jo = vList.get(k);

                String warehouseName = jo.getString("WarehouseName");
                String IsStop=jo.getString("IsStop");
                MenuView mv = new MenuView(this);

                // stopped warehouses are shown grayed out
                if("1".equals(IsStop))
                    mv.setAlpha(0.5f);

                String stockCount = "0";

                // StockType picks the count column: 1 is available (also the default when the
                // extra is absent), 2 is stock, 3 is WInStockCount and 4 is WOutStockCount; any
                // other value leaves each row at "0".
                switch (stockType) {
                    case 1:
                        stockCount = jo.getString("AvailableStockCount");
                        break;
                    case 2:
                        stockCount = jo.getString("StockCount");
                        break;
                    case 3:
                        stockCount = jo.getString("WInStockCount");
                        break;
                    case 4:
                        stockCount = jo.getString("WOutStockCount");
                        break;
                }

                // The first warehouse in each branch hides its divider line, so the group does not
                // start with a line.
                if(k == 0)
                    mv.setLineVisiable(View.GONE);

                mv.setLabel(warehouseName);
                mv.setTips(PermissionUtil.
                        formatCount(UnitRatio, MUnitName, UnitName, stockCount, IsDecimal), getResources().getColor(R.color.text_color_two));
                mv.setArrowVisible(false);
                view.addView(mv);



                    // Sums the raw count string of the chosen column. Rows of 2 and 3.5 give 5.5,
                    // which becomes the string "5.5" passed to formatCount for the header.
                    uallStockCount += StringUtils.toDouble(stockCount);
            }

            String Suff1 = "";

            // In branch mode 1 each group is headed by its branch name and formatted total.
            // Otherwise every group gets the same generic warehouse-list header with no total.
            // Both headers say that stopped warehouses are grayed out.
            if(PermissionUtil.getBranchMode()==1) {
                Suff1=PermissionUtil.
                        formatCount(UnitRatio, MUnitName, UnitName, uallStockCount + "", IsDecimal);
                wu.setHeader(branchName + "(停用的仓库已置灰)", Suff1, "");
            }else
                wu.setHeader("仓库列表(停用的仓库已置灰)", "", "");

            listView.addView(wu);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.inventory_stock_detail);
        initViews();
    }

    @Override
    public void handle(Object sender, MessageType act) {
        try
        {
            // Only successful stock-detail replies are drawn, and a failed reply shows its MESSAGE
            // in a dialog. JSON errors, including those thrown inside showStockDetail, are only
            // printed.
            if(sender instanceof ServerResponse)
            {
                ServerResponse sr = (ServerResponse) sender;
                if(sr.getData().getBoolean(ServerResponse.SUCCESS))
                {
                    if(AccountPeriodService.ACT_QUERY_STOCK_DETAIL.equals(sr.getAction()))
                    {
                        showStockDetail(sr);
                    }
                }
                else
                {
                    sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
