/*
 * Edits the outgoing quantity of a product-package line in IOOutAddActivity's shared product list
 * at the "Position" index. When the "IsDetail" extra is present the screen only displays: save and
 * delete are not set up, and the count appears in a FormEditText in place of the stepper.
 * Otherwise minus and plus step the count by one, a text watcher restyles the minus button on
 * every change, and save checks the count against the unshipped count before writing IOCount and
 * finishing. The package-detail row forwards the "PackageDetail" extra string to another screen.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutProductPackageEditActivity extends BaseActivity implements View.OnClickListener {

	BorrowInService helper = null;
	private TitleBarView titleBar=null;
	String extraText = "";
	private String ioCount = "";
	private String unOutCount = "";
	//商品列表序号
	int position = 0;
	//基本信息
    EditText countEdit=null;
    boolean countEnabled = false;
    private Button shortButton=null;
    private Button plusButton=null;
    private String unitText = "";
    String packageText = "";
    private TextView referPriceView = null;

	boolean canShort = false;
	boolean canPlus = false;
	String codeText = "";
	JSONArray packageDetail = null;
	boolean isDetail = false;


	private void initView(){
		helper = new BorrowInService(this);
		titleBar=(TitleBarView) this.findViewById(R.id.titleBar);
		ioCount = getIntent().getStringExtra(IOKeys.IO_COUNT);
		unOutCount = getIntent().getStringExtra(IOKeys.UN_OUT_COUNT);
		position = getIntent().getIntExtra("Position",0);

        findViewById(R.id.price).setVisibility(View.GONE);
        countEdit = (EditText) findViewById(R.id.count);

		findViewById(R.id.totalAmt).setVisibility(View.GONE);
		findViewById(R.id.taxRate).setVisibility(View.GONE);
		findViewById(R.id.taxAmt).setVisibility(View.GONE);
		findViewById(R.id.ll_rate).setVisibility(View.GONE);
        shortButton = (Button) findViewById(R.id.short_btn);
        plusButton = (Button) findViewById(R.id.plus_btn);

		titleBar.setTitle("出库商品");
		((TextView)findViewById(R.id.title)).setText("出库信息");


		// Only the presence of the extra matters; its value is never read.
		if(getIntent().hasExtra("IsDetail")){
			isDetail = true;
		}

		if (!isDetail) {
			titleBar.setRightFirstButton(R.drawable.title_finish_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
				}
			}, "保存");
		}
		// Delete is hidden in detail mode, and also whenever the list has a single line, so the
		// list is never emptied from here.
		if(isDetail){
			findViewById(R.id.delete_product).setVisibility(View.GONE);
		}else if(IOOutAddActivity.productList.size() > 1){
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
		if(getIntent().hasExtra("PackageDetail")){
			String packStr = getIntent().getStringExtra("PackageDetail");
			try {
				packageDetail = new JSONArray(packStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		findViewById(R.id.product_package_detail).setOnClickListener(this);
        initCountView();
	}
	/**
	 * 保存
	 */
	final void save(){
		try {
			ioCount = countEdit.getText().toString();
			JSONArray arr = new JSONArray();
			arr.put(new JSONObject()
					.put(FieldValidator.LABEL, "数量")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, ioCount)
					.put(FieldValidator.TYPE, 16));
			JSONObject msg = FieldValidator.validate(arr);
			if(!msg.getBoolean(FieldValidator.IS_VALID)){
				alert(msg.getString(FieldValidator.MESSAGE));
			}else if(StringUtils.toDouble(ioCount) <= 0){
				alert("数量必须大于0。");
			}else if(StringUtils.toDouble(ioCount) > StringUtils.toDouble(unOutCount)){
				alert("数量不能大于未出库数量。");
			}else{
                IOOutAddActivity.productList.get(position).put("IOCount", ioCount);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    /**
     * 设置“+” “-”按钮并显示商品名称与出库数量
     */
    private void initCountView(){
        // Taps are not gated by any flag, so each tap changes the count by one even below 1 or
        // above the unshipped count; only the minus button's look changes, and save rejects
        // out-of-range values.
        shortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double inputCount = StringUtils.toDouble(countEdit.getText().toString());
                inputCount--;
                countEdit.setText((StringUtils.formatDecimal(inputCount)));
                updateShortButton();
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double inputCount = StringUtils.toDouble(countEdit.getText().toString());
                inputCount++;
                countEdit.setText((StringUtils.formatDecimal(inputCount)));
                updateShortButton();
            }
        });

        String productName = getIntent().getStringExtra("ProductName");
        ((TextView)findViewById(R.id.product_name)).setText(productName);
        referPriceView = (TextView) findViewById(R.id.refer_price);
        // Set before the watcher is added, so this initial text does not fire it;
        // updateShortButton is called explicitly afterwards instead.
        countEdit.setText(ioCount);

        if (!isDetail) {
			addCountWatcher();
			updateShortButton();
			// The unit "个" is fixed here rather than taken from an extra.
			referPriceView.setText("未出库数量：" + unOutCount + "个");
        }else{
        	referPriceView.setVisibility(View.GONE);
			findViewById(R.id.count_ll).setVisibility(View.GONE);
        	FormEditText countDetailFormView = (FormEditText) findViewById(R.id.count_detail);
			countDetailFormView.setVisibility(View.VISIBLE);
			countDetailFormView.setText(ioCount);
		}
    }

	private void addCountWatcher(){
		countEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				updateShortButton();
			}
		});
	}
	/**
	 * Styles only the minus button: a count of 1 or less, or text that parses as 1 or less, shows
	 * the disabled background.
	 */
	final void updateShortButton(){
		double inputCount = StringUtils.toDouble(countEdit.getText().toString());
		if (inputCount<=1) {
			shortButton.setBackgroundResource(R.drawable.short_btn_false);
		}else{
			shortButton.setBackgroundResource(R.drawable.short_btn_true);
		}

        int isInit = getIntent().getIntExtra("OweState", 0);
    }

	@Override
	public void handle(Object obj, MessageType type) {
		try {
			if(obj instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)obj;
				if(sr.getData().getBoolean(ServerResponse.IS_SUCCESS)){
					if(BorrowInService.SAVE_IO_ORDER.equals(sr.getAction())){
					}
				}else{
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
		setContentView(R.layout.busi_pt_product_edit);
		initView();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.product_package_detail:{
				Intent intent = new Intent();
				intent.setAction(IntentActions.PRODUCT_PACKAGE_DETAIL);
				intent.putExtra("PackageDetail",getIntent().getStringExtra("PackageDetail"));
				startActivity(intent);
			}break;
			default:
				break;
		}

	}
}
