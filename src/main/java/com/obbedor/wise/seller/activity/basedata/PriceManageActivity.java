/*
 * Shows and edits four prices (retail, wholesale, purchase, lowest sale) for a merchandise's main
 * unit and up to three vice units. The prices are read from, and written back to, the static
 * unitArray JSON array held by MerchandiseSaveActivity. onCreate inflates the layout and calls
 * initViews, which reads the ShowDetail flag and builds one PriceUnitView per unit into the
 * container and the priceViews list; only then does setupTitleBar add the save button. In detail
 * mode the rows are read-only and formatted. In edit mode, saving validates every row, copies the
 * entered values into unitArray by row position, and finishes.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.view.View;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.PriceUnitView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceManageActivity extends BaseActivity {

    BorrowInService priceManager = null;
    private TitleBarView titleBar = null;
    private LinearLayout priceContainer = null;
    /**
     * Holds the PriceUnitView rows in display order: the main unit first, then whichever vice
     * units exist. A row's index is the unitArray index that save() writes, and vice unit 3 uses
     * the current size as its own read index.
     */
    private List priceViews = new LinkedList();

    /**
     * Set once in initViews from the mere presence of the ShowDetail extra, whatever its value.
     * When true, rows are read-only, prices are formatted and the save button is left out.
     */
    boolean detailMode = false;

    private void initViews() {
        if(getIntent().hasExtra("ShowDetail")) {
            detailMode = true;
        }
        this.titleBar = (TitleBarView)this.findViewById(R.id.titleBar);
        this.priceContainer = (LinearLayout)this.findViewById(R.id.price_list);
        // buildPriceViews reads detailMode and calls titleBar, so both must be set before this
        // call.
        this.buildPriceViews();
    }

    private void setupTitleBar() {
        titleBar.setTitle("价格管理");

        // The save button is the only path to save() in this class, and it is added only in edit
        // mode.
        if(!detailMode)
            titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this),"保存");

        priceManager = new BorrowInService(this);
    }

    private void buildPriceViews() {

        // The main-unit row is always added, even when unitArray is null or empty. Its multiple
        // column starts hidden and is switched on only by a vice unit below.
        PriceUnitView priceUnitView = new PriceUnitView(this);
        String MainUnitName = getIntent().getStringExtra("MainUnitName");
        priceUnitView.setUnitTimeVisiable(false);
        if (MerchandiseSaveActivity.unitArray != null
                && MerchandiseSaveActivity.unitArray.length() > 0)
        {
            titleBar.setBtnRightFirst(false);
            try
            {
                // Entry 0 holds the main unit's prices. Missing keys fall back to "0" in detail
                // mode, so an absent price shows as a formatted zero, and to an empty field in
                // edit mode.
                JSONObject priceObj = MerchandiseSaveActivity.unitArray.getJSONObject(0);

                if (detailMode)
                {
                    // setPrices takes retail, wholesale, purchase and lowest sale price in that
                    // order. save() reads them back through getSalePrice, getPFPrice, getCostPrice
                    // and getLowSalePrice, and stores the cost price under BuyPrice.
                    priceUnitView.setPrices(
                            StringUtils.toPriceString(priceObj.has("SalePrice") ? priceObj.getString("SalePrice") : "0"),
                            StringUtils.toPriceString(priceObj.has("PFPrice") ? priceObj.getString("PFPrice") : "0"),
                            StringUtils.toPriceString(priceObj.has("BuyPrice") ? priceObj.getString("BuyPrice") : "0"),
                            StringUtils.toPriceString(priceObj.has("LowerPrice") ? priceObj.getString("LowerPrice") : "0")
                    );

                    // In detail mode the name carries a main-unit label prefix; edit mode shows
                    // the bare name.
                    priceUnitView.setUnitName("基本单位：" + MainUnitName);
                    priceUnitView.setFormEnable(false);

                }
                else
                {
                    priceUnitView.setPrices(
                            priceObj.has("SalePrice") ? priceObj.getString("SalePrice") : "",
                                    priceObj.has("PFPrice") ? priceObj.getString("PFPrice") : "",
                                            priceObj.has("BuyPrice") ? priceObj.getString("BuyPrice") : "",
                                                    priceObj.has("LowerPrice") ? priceObj.getString("LowerPrice") : ""
                    );
                    priceUnitView.setUnitName(MainUnitName);
                }
            }
            catch (JSONException e)
            {
                // A parse failure leaves the row with whatever was set before the exception, and
                // the row is still added below.
                e.printStackTrace();
            }
        }

        priceContainer.addView(priceUnitView);
        priceViews.add(priceUnitView);


        // Each vice unit view is appended only when its name extra is present. Its price row is
        // filled only if unitArray holds an entry at the view's position, the entry save() writes.
        if (getIntent().hasExtra("ViceUnitName1"))//第一副单位存在
        {
            PriceUnitView viceUnitView = new PriceUnitView(this);
            String unitName = getIntent().getStringExtra("ViceUnitName1");
            int unitTime = getIntent().getIntExtra("ViceUnitTime1", 0);

            viceUnitView.setUnitName(unitName);
            // The multiple text is the int count followed by the main unit's name. For example,
            // ViceUnitTime1 = 12 with main unit 个 gives "12个", and a missing count extra shows 0.
            viceUnitView.setUnitTime(unitTime + MainUnitName);

            // Any vice unit switches the main row's multiple display on.
            priceUnitView.setUnitTimeVisiable(true);
            if (MerchandiseSaveActivity.unitArray != null
                    && MerchandiseSaveActivity.unitArray.length() > 1){
                try
                {
                    if (detailMode)
                    {
                        // Vice entries are read with getString and no has() check, unlike entry 0.
                        // A missing price key therefore throws before setPrices runs, and the
                        // catch leaves this row without prices, without the label prefix and still
                        // editable.
                        viceUnitView.setPrices(
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("SalePrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("PFPrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("BuyPrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("LowerPrice"))
                        );

                        viceUnitView.setUnitName("副单位1：" + unitName);
                        viceUnitView.setFormEnable(false);
                    }
                    else
                    {
                        viceUnitView.setUnitName(unitName);
                        // Edit mode passes each value through toPriceStringOrEmpty, whereas detail
                        // mode uses toPriceString.
                        viceUnitView.setPrices(
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("SalePrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("PFPrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("BuyPrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(1).getString("LowerPrice"))
                        );
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            priceContainer.addView(viceUnitView);
            priceViews.add(viceUnitView);
        }

        if (getIntent().hasExtra("ViceUnitName2"))
        {
            // Vice unit 2 always reads the fixed entry 2, whether or not vice unit 1 was added
            // before it.
            PriceUnitView viceUnitView = new PriceUnitView(this);
            String unitName = getIntent().getStringExtra("ViceUnitName2");
            int unitTime = getIntent().getIntExtra("ViceUnitTime2", 0);

            viceUnitView.setUnitName(unitName);
            viceUnitView.setUnitTime(unitTime + MainUnitName);

            priceUnitView.setUnitTimeVisiable(true);
            if (MerchandiseSaveActivity.unitArray != null
                    && MerchandiseSaveActivity.unitArray.length() > 2)
            {
                try
                {
                    if (detailMode)
                    {
                        // Here the label prefix is set before setPrices. A missing key therefore
                        // still leaves the prefixed name, but the row stays editable because
                        // setFormEnable is skipped.
                        viceUnitView.setUnitName("副单位2：" + unitName);
                        viceUnitView.setPrices(
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("SalePrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("PFPrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("BuyPrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("LowerPrice"))
                        );

                        viceUnitView.setFormEnable(false);
                    }
                    else
                    {
                        viceUnitView.setUnitName(unitName);
                        viceUnitView.setPrices(
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("SalePrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("PFPrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("BuyPrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(2).getString("LowerPrice"))
                        );
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            priceContainer.addView(viceUnitView);
            priceViews.add(viceUnitView);
        }

        if (getIntent().hasExtra("ViceUnitName3"))
        {
            PriceUnitView viceUnitView = new PriceUnitView(this);
            String unitName = getIntent().getStringExtra("ViceUnitName3");
            int unitTime = getIntent().getIntExtra("ViceUnitTime3", 0);

            viceUnitView.setUnitName(unitName);
            viceUnitView.setUnitTime(unitTime + MainUnitName);

            priceUnitView.setUnitTimeVisiable(true);
            // Vice unit 3 uses priceViews.size(), the position this row is about to take, as its
            // entry index. With both earlier vice units present that is 3, with only one of them
            // it is 2, and with neither it is 1.
            if (MerchandiseSaveActivity.unitArray != null
                    && MerchandiseSaveActivity.unitArray.length() > priceViews.size())
            {
                try
                {

                    if (detailMode)
                    {
                        viceUnitView.setUnitName("副单位3：" + unitName);
                        viceUnitView.setPrices(
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("SalePrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("PFPrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("BuyPrice")),
                                StringUtils.toPriceString(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("LowerPrice"))
                        );

                        viceUnitView.setFormEnable(false);
                    }
                    else
                    {
                        viceUnitView.setUnitName(unitName);
                        viceUnitView.setPrices(
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("SalePrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("PFPrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("BuyPrice")),
                                StringUtils.toPriceStringOrEmpty(MerchandiseSaveActivity.unitArray.getJSONObject(priceViews.size()).getString("LowerPrice"))
                        );
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            priceContainer.addView(viceUnitView);
            priceViews.add(viceUnitView);
        }
    }


    /**
     * Validates each row's four prices in display order and stops at the first failing row,
     * showing the validator's message and returning false. Every field is marked not required, and
     * typeKey 4 and scaleKey 1 are passed unchanged to FieldValidator.validate.
     */
    private boolean checkPrices()
    {
        // priceViews is assigned at construction, so with no rows the loop does nothing and the
        // method returns true.
        if(priceViews!=null)
        {
            for(int i=0;i<priceViews.size();i++)
            {
                PriceUnitView pv = (PriceUnitView)priceViews.get(i);
                String salePrice = pv.getSalePrice();
                String pfPrice = pv.getPFPrice();
                String lowSalePrice = pv.getLowSalePrice();
                String costPrice = pv.getCostPrice();
                // A fresh array per row means each validate call covers only this row's four
                // fields.
                JSONArray arr = new JSONArray();
                JSONObject validObj = null;
                try {

                    validObj = new JSONObject();
                    validObj.put(FieldValidator.labelKey, "零售价");
                    validObj.put(FieldValidator.requiredKey,false);
                    validObj.put(FieldValidator.valueKey,salePrice);
                    validObj.put(FieldValidator.typeKey,4);
                    validObj.put(FieldValidator.scaleKey,1);
                    arr.put(validObj);

                    validObj = new JSONObject();
                    validObj.put(FieldValidator.labelKey, "批发价");
                    validObj.put(FieldValidator.requiredKey,false);
                    validObj.put(FieldValidator.valueKey,pfPrice);
                    validObj.put(FieldValidator.typeKey,4);
                    validObj.put(FieldValidator.scaleKey,1);
                    arr.put(validObj);

                    validObj = new JSONObject();
                    validObj.put(FieldValidator.labelKey, "最低销售价");
                    validObj.put(FieldValidator.requiredKey,false);
                    validObj.put(FieldValidator.valueKey,lowSalePrice);
                    validObj.put(FieldValidator.typeKey,4);
                    validObj.put(FieldValidator.scaleKey,1);
                    arr.put(validObj);

                    validObj = new JSONObject();
                    validObj.put(FieldValidator.labelKey, "参考进货价");
                    validObj.put(FieldValidator.requiredKey,false);
                    validObj.put(FieldValidator.valueKey,costPrice);
                    validObj.put(FieldValidator.typeKey,4);
                    validObj.put(FieldValidator.scaleKey,1);
                    arr.put(validObj);

                    // The returned object carries successKey, and messageKey holds the text shown
                    // to the user on failure.
                    validObj = FieldValidator.validate(arr);
                    if(!validObj.getBoolean(FieldValidator.successKey))
                    {
                        alert(validObj.getString(FieldValidator.messageKey));
                        return false;
                    }
                } catch (JSONException e) {
                    // A JSONException while building descriptors or reading the result is only
                    // printed, and the loop moves on as if the row had passed.
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Runs only after every row validates. It overwrites the four price keys of unitArray entry i
     * with row i's current text, changing the shared array in place, then closes the page.
     */
    public void save()
    {
        if(checkPrices()) {
            // The null check sits in the loop condition, so with no unitArray nothing is written
            // but the page still closes.
            for (int i = 0; MerchandiseSaveActivity.unitArray != null && i < priceViews.size(); i++) {
                PriceUnitView pv = (PriceUnitView) priceViews.get(i);
                String salePric = pv.getSalePrice();
                String pfPrice = pv.getPFPrice();
                String lowSalePrice = pv.getLowSalePrice();
                String costPrice = pv.getCostPrice();
                try {
                    // getJSONObject throws for an index past the array's end. The catch skips that
                    // row, so a row without an existing entry is not stored and no new entry is
                    // created.
                    JSONObject unit = MerchandiseSaveActivity.unitArray.getJSONObject(i);
                    unit.put("SalePrice", salePric);
                    unit.put("BuyPrice", costPrice);
                    unit.put("PFPrice", pfPrice);
                    unit.put("LowerPrice", lowSalePrice);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            closePage();
        }
    }

    public void closePage()
    {
        // Ends the activity with finish(); no result is set here, so any caller sees the changes
        // only through unitArray.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initViews, whose findViewById calls need the inflated
        // price_manage_save layout.
        setContentView(R.layout.price_manage_save);
        initViews();
        setupTitleBar();
    }

    /**
     * The title bar's save button.
     */
    static class SaveClickListener implements View.OnClickListener {
        /**
         * Holds the activity so that a click can call save() on it.
         */
        PriceManageActivity activity;

        SaveClickListener(PriceManageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.save();
        }
    }
}
