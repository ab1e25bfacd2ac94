/*
 * Lets the user change the outgoing quantity of one product line in the stock-out list held
 * statically by IOOutAddActivity, chosen by the "Position" intent extra. initView reads the
 * product details from the launching intent and wires the save, delete and image-preview actions.
 * showProductInfo then picks between serial-number mode, where the count cannot be typed and
 * serial numbers are chosen on another screen, and stepper mode with minus and plus buttons. save
 * checks the typed count against the not-yet-shipped count and writes IOCount (and SNList in
 * serial mode) back into the shared list before finishing. The static serialNumberList carries
 * serial numbers between screens, and onRestart copies its length into the count field.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOOutProductEditActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
    private String tag = "IOInProductEditActivity";
    BorrowInService helper = null;
    private TitleBarView titleBar=null;
    String goodsId = "";
    private String ioCount = "";
    String unOutCount = "";
    int position = 0;
    EditText countEdit=null;
    private int snType = 0;
    /**
     * Static, so one value is shared by every instance and visible to other classes; initView
     * overwrites it only when the "SNList" extra holds non-empty valid JSON, otherwise it keeps
     * whatever an earlier screen left in it.
     */
    public static JSONArray serialNumberList = null;
    private Button shortButton=null;
    private Button plusButton=null;
    private Button selectSnButton = null;
    private String isDecimal = "";
    private String unit = "";
    private String productForm = "";
    private String attribute = "";
    String productNo = "";
    String batchNumber = "";
    String skuId = "";
    private String productName = "";
    String imageUrl = "";
    String warehouseId = "";
    boolean readOnly = false;
    String billType = "";
    /**
     * Must run after setContentView, since every view is looked up by id; the count field and
     * buttons must be found before showProductInfo runs, because it configures and reads them.
     */
    private void initView(){
        helper = new BorrowInService(this);
        titleBar=(TitleBarView) this.findViewById(R.id.titleBar);
        goodsId = getIntent().getStringExtra(IOKeys.GOODS_ID);
        ioCount = getIntent().getStringExtra(IOKeys.IO_COUNT);
        unOutCount = getIntent().getStringExtra(IOKeys.UN_OUT_COUNT);
        position = getIntent().getIntExtra("Position",0);
        unit = getIntent().getStringExtra(IOKeys.UNIT);
        isDecimal = getIntent().getStringExtra("IsDecimal");// 是否包含小数 0-否 1-是
        productForm = getIntent().getStringExtra(IOKeys.PRODUCT_FORM);
        attribute = getIntent().getStringExtra(IOKeys.ATTRIBUTE);
        productNo = getIntent().getStringExtra(IOKeys.PRODUCT_NO);
        batchNumber = getIntent().getStringExtra(IOKeys.BATCH_NUMBER);
        skuId = getIntent().getStringExtra(IOKeys.SKU_ID);
        snType = getIntent().getIntExtra(IOKeys.SN_TYPE,0);
        productName = getIntent().getStringExtra(IOKeys.PRODUCT_NAME);
        billType = getIntent().getStringExtra(IOKeys.BILL_TYPE);
        warehouseId = getIntent().getStringExtra(IOKeys.WAREHOUSE_ID);
        readOnly = getIntent().getBooleanExtra(IOKeys.READ_ONLY,false);
        if(getIntent().hasExtra(IOKeys.IMAGE_URL)){
            imageUrl = getIntent().getStringExtra(IOKeys.IMAGE_URL);
        }
        // A malformed SNList string is only logged, leaving serialNumberList as it was.
        if(getIntent().hasExtra("SNList")){
            try {
                if(StringUtils.isNotEmpty(getIntent().getStringExtra("SNList")))
                    serialNumberList = new JSONArray(getIntent().getStringExtra("SNList"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        countEdit = (EditText) findViewById(R.id.count);

        shortButton = (Button) findViewById(R.id.short_btn);
        plusButton = (Button) findViewById(R.id.plus_btn);
        selectSnButton = (Button) findViewById(R.id.must_add_sn_btn);
        selectSnButton.setText("选择序列号");

        titleBar.setTitle("出库商品");
        titleBar.setRightFirstButton(R.drawable.title_finish_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        }, "保存");

        // Deleting is offered only while the list has more than one line; the tap removes the
        // entry at the "Position" extra and returns RESULT_OK to the caller.
        if(IOOutAddActivity.productList.size() > 1){
            findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getIntent().getIntExtra("Position",0);
                    IOOutAddActivity.productList.remove(pos);
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }else{
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }

        showProductInfo();

        findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView=(ImageView) v;
                Drawable drawable=imageView.getDrawable();
                // The viewer opens only once a bitmap is actually shown, so tapping before the
                // image has loaded does nothing.
                if(drawable!=null&&drawable instanceof BitmapDrawable){
                    Intent intent = new Intent();
                    intent.setAction(IntentActions.VIEW_PRODUCT_IMAGE);
                    intent.putExtra(IOKeys.IMAGE_URL,imageUrl);
                    intent.putExtra(IOKeys.PRODUCT_NAME, productName);
                    startActivity(intent);
                }
            }
        });
        ((EditText)findViewById(R.id.et_focus)).clearFocus();
    }
    /**
     * 保存
     */
    final void save(){
        // Checks run in order and the first failure shows an alert and saves nothing, e.g. with
        // unOutCount "5", typing "6" passes the validator and the zero check but stops at the "not
        // more than unshipped" alert; with isDecimal "0", "2.5" stops at the decimal check.
        try {
        	JSONArray arr = new JSONArray();
            ioCount = countEdit.getText().toString();
            arr.put(new JSONObject()
                    .put(FieldValidator.LABEL, "数量")
                    .put(FieldValidator.REQUIRED, true)
                    .put(FieldValidator.VALUE, ioCount)
                    .put(FieldValidator.TYPE, 16));
            JSONObject msg = FieldValidator.validate(arr);
            if(!msg.getBoolean(FieldValidator.IS_VALID))
            {
                alert(msg.getString(FieldValidator.MESSAGE));
            }else if(StringUtils.toDouble(ioCount) <= 0){
                alert("数量必须大于0。");
            }else if(StringUtils.toDouble(ioCount) > StringUtils.toDouble(unOutCount)){
                alert("数量不能大于未出库数量。");
            }else if("0".equals(isDecimal) && !DateUtil.isInteger(ioCount)){
                alert("单位为 "+unit+" 时，商品数量不能为小数。");
            }else{
                    if (snType != 0 && isOpenSn) {
                        boolean canEdit = true;
                        // The count must equal the number of chosen serials: a list of 3 with
                        // count "3" passes; a list of 3 with count "2", or no list with count "2",
                        // fails and shows the toast, leaving the screen open.
                        if((serialNumberList != null || StringUtils.toInt(ioCount) == 0) && (serialNumberList == null || StringUtils.toInt(ioCount) == serialNumberList.length())){
                            canEdit = true;
                        }else{
                            canEdit = false;
                        }

                        if(canEdit){
                            // In serial mode IOCount is replaced by the list length rather than
                            // the typed text, and the list is stored under SNList.
                            IOOutAddActivity.productList.get(position).put("SNList",serialNumberList);
                            IOOutAddActivity.productList.get(getIntent().getIntExtra("Position", 1)).put("SNList", serialNumberList);
                            IOOutAddActivity.productList.get(getIntent().getIntExtra("Position", 1)).put("IOCount", serialNumberList.length());
                        }else{
                            ToastUtil.show(IOOutProductEditActivity.this,"该商品出库数量与序列号数量不一致，请维护序列号！",Toast.LENGTH_LONG);
                            return;
                        }
                    }else{
                        // Without serial numbers the typed text is stored as is, as a string.
                        IOOutAddActivity.productList.get(getIntent().getIntExtra("Position", 1)).put("IOCount", ioCount);
                    }
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 根据出库数量调整“+” “-”按钮状态
     */
    final void updateCountButtons(){
        // Minus is disabled at a count of 1 or less, and plus when less than one unit remains
        // below unOutCount; e.g. unOutCount 5 and count 4.5 gives 0.5, so plus is disabled, while
        // count 4 gives 1 and plus stays enabled.
        double inputCount = StringUtils.toDouble(countEdit.getText()
                .toString());
        double unCount = StringUtils.toDouble(unOutCount);

        if (inputCount<=1) {
            shortButton.setBackgroundResource(R.drawable.short_btn_false);
            canShort = false;
        }else {
            canShort = true;
            shortButton.setBackgroundResource(R.drawable.short_btn_true);
        }
        if(StringUtils.subtract(unCount,inputCount) < 1){
            plusButton.setBackgroundResource(R.drawable.plus_btn_false);
            canPlus = false;
        }else{
            canPlus = true;
            plusButton.setBackgroundResource(R.drawable.plus_btn_true);
        }
    }

    /**
     * Read by the stepper listeners to ignore taps; they start true and are set properly by the
     * updateCountButtons call at the end of showProductInfo.
     */
    boolean canShort = true;
    boolean canPlus = true;
    private void showProductInfo(){
        // Serial mode hides the stepper and locks the count field, so the count changes only
        // through onRestart after serial numbers are picked.
        if(snType != 0 && isOpenSn){
            findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            shortButton.setVisibility(View.GONE);
            plusButton.setVisibility(View.GONE);
            selectSnButton.setVisibility(View.VISIBLE);
            countEdit.setEnabled(false);
            //选择序列号
            selectSnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(IntentActions.SELECT_SN);
                    intent.putExtra("goodsId",goodsId);
                    intent.putExtra("warehouseId",warehouseId);
                    intent.putExtra("intentType", "edit");
                    intent.putExtra("ioId",IOOutAddActivity.ID);
                    intent.putExtra("isProPackage",true);
                    intent.putExtra("snType",snType);
                    if (readOnly) {
                        intent.putExtra(IOKeys.READ_ONLY, true);
                    }
                    startActivity(intent);
                }
            });
        }else{
            shortButton.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.VISIBLE);
            selectSnButton.setVisibility(View.GONE);
            countEdit.setEnabled(true);

            shortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!canShort)
                        return;
                    double inputCount = StringUtils.toDouble(countEdit.getText()
                            .toString());
                    // Steps by exactly one and keeps any fraction, so 2.5 becomes 1.5.
                    inputCount--;
                    countEdit.setText((StringUtils.formatDecimal(inputCount)));
                    updateCountButtons();
                }
            });

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!canPlus)
                        return;
                    double inputCount = StringUtils.toDouble(countEdit.getText()
                            .toString());
                    inputCount++;

                    countEdit.setText((StringUtils.formatDecimal(inputCount)));
                    updateCountButtons();
                }
            });
        }

        ((TextView) findViewById(R.id.product_name)).setText(productName);
        ((TextView) findViewById(R.id.product_form)).setText(StringUtils.nullToEmpty(productForm));
        ((TextView) findViewById(R.id.attribute)).setText(StringUtils.nullToEmpty(attribute));
        // When decimals are allowed the unshipped count is normalised through formatDecimal;
        // otherwise the raw extra text is shown.
        if("1".equals(isDecimal))//是否包含小数 0-否 1-是
            ((TextView)findViewById(R.id.ioNCount)).setText(StringUtils.formatDecimal(StringUtils.toDouble(unOutCount)) + unit);
        else
            ((TextView)findViewById(R.id.ioNCount)).setText(unOutCount + unit);

        if(snType != 0 && isOpenSn){
            // Serial counts are whole numbers, so the passed count is cut to an int.
            countEdit.setText(""+StringUtils.toInt(ioCount));
        }else{
            if("1".equals(isDecimal))//是否包含小数 0-否 1-是
                countEdit.setText(StringUtils.formatDecimal(StringUtils.toDouble(ioCount)));
            else
                countEdit.setText(ioCount);
        }
        ImageView imageView = (ImageView) findViewById(R.id.product_image);
        if(StringUtils.isNotEmpty(imageUrl)) {
            ImageLoader il = new ImageLoader(IOOutProductEditActivity.this);
            // The loader may return a cached drawable at once; otherwise it calls onImageLoaded on
            // this activity later.
            Drawable drawable = il.loadDrawable(imageView, imageUrl, this, false);
            if (drawable != null)
                imageView.setImageDrawable(drawable);
        }
        // Runs last so the button states match the count just placed in the field.
        updateCountButtons();
    }


    @Override
    public void onImageLoaded(ImageView ImageView, Drawable mDrawable, String url) {
        if(mDrawable!=null){
            ImageView.setImageDrawable(mDrawable);
        }
    }

    @Override
    public void handle(Object obj, MessageType type) {
        try {
            if(obj instanceof ServerResponse){
                ServerResponse sr = (ServerResponse)obj;
                if(!sr.getData().getBoolean(ServerResponse.IS_SUCCESS)){
                    sendMessageToActivity(sr.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.io_out_product_edit);
        initView();
    }

    @Override
    protected void onRestart() {
        // On return from another screen the count is set to the number of serials in the shared
        // list, if one exists.
        if(serialNumberList != null){
            countEdit.setText(""+serialNumberList.length());
        }
        super.onRestart();
    }
}
