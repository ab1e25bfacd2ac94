/*
 * Edits the inbound count of one package row in the static IOInAddActivity.itemList, or only
 * displays it when the Intent carries "IsDetail". initViews reads the count, the remaining amount
 * and the row index from extras, and hides the price and tax views of the layout. It adds save and
 * delete only in edit mode and then calls bindViews to fill the screen. In edit mode a text
 * watcher keeps the minus button's look in step with the count. confirmCount checks the count and
 * stores it as "IOCount" before closing. The package detail row opens another screen with the raw
 * "PackageDetail" extra.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.DialogInterface;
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
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借入包，入库商品新增，修改
 */
public class InProductPackageEditActivity extends BaseActivity implements View.OnClickListener {
    BorrowInService bizHelper = null;
    private TitleBarView titleBar = null;
    String billNo = ""; //开单编号
    private String count = ""; //实际入库数量
    private String unInCount = ""; //未入库数量
    /**
     * Index of this package's row in IOInAddActivity.itemList, read from "Position" with default
     * 0.
     */
    int position = 0;
    EditText countEdit = null; //实际入库数量
    boolean isEditable = false;
    private Button shortBtn = null, plusBtn = null;
    private String productCode = "";
    String remark = "";
    private TextView referPrice = null;
    boolean hasInited = false; //是否初始化完成
    boolean isOwed = false; //是否欠货
    String detailKey = "";
    JSONArray packageDetail = null ;
    /**
     * Set to true whenever the Intent has an "IsDetail" extra, whatever its value; it switches the
     * screen to read-only.
     */
    boolean isDetail = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busi_pt_product_edit);
        initViews();
    }

    private void initViews() {
        bizHelper = new BorrowInService(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        count = getIntent().getStringExtra(IOKeys.IO_COUNT);
        unInCount = getIntent().getStringExtra(IOKeys.UN_IO_COUNT);
        position = getIntent().getIntExtra("Position", 0);

        // Only the count is edited here, so the price, amount and tax views of this layout are
        // hidden.
        findViewById(R.id.price).setVisibility(View.GONE);

        countEdit = (EditText) findViewById(R.id.count);
        findViewById(R.id.totalAmt).setVisibility(View.GONE);
        findViewById(R.id.taxRate).setVisibility(View.GONE);
        findViewById(R.id.taxAmt).setVisibility(View.GONE);
        findViewById(R.id.ll_rate).setVisibility(View.GONE);
        shortBtn = (Button) findViewById(R.id.short_btn);
        plusBtn = (Button) findViewById(R.id.plus_btn);
        titleBar.setTitle("入库商品");
        ((TextView)findViewById(R.id.title)).setText("入库信息");

        if(getIntent().hasExtra("IsDetail"))
            isDetail = true;
        // Detail mode gets no save button, so nothing can be written back to itemList from it.
        if(!isDetail) {
            titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this), "保存");
        }
        if (isDetail) {
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        } else {
            // The delete option appears only when the bill has more than one row, the same rule as
            // the product edit screen.
            if (IOInAddActivity.itemList.size() > 1) {
                findViewById(R.id.delete_product).setOnClickListener(new DeleteClickListener(InProductPackageEditActivity.this));
            } else {
                findViewById(R.id.delete_product).setVisibility(View.GONE);
            }
        }

        // A malformed detail string is only logged and leaves packageDetail null.
        if(getIntent().hasExtra("PackageDetail")){
            String packageDetailStr = getIntent().getStringExtra("PackageDetail");
            try {
                packageDetail = new JSONArray(packageDetailStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        findViewById(R.id.product_package_detail).setOnClickListener(this);

        bindViews();
    }


    /**
     * 确认 数量
     */
    final void confirmCount() {
        try {
            // Accepts a count above 0 and not above unInCount. For example, with unInCount "3",
            // counts of 0 and 4 are rejected and 2 passes.
            count = countEdit.getText().toString();
            JSONArray verifyArr = new JSONArray();
            //输入验证
            verifyArr.put(new JSONObject()
                    .put(FieldValidator.FIELD_NAME, "数量")
                    .put(FieldValidator.REQUIRED, true)
                    .put(FieldValidator.VALUE, count)
                    .put(FieldValidator.TYPE, 16));
            JSONObject vRes = FieldValidator.validate(verifyArr);
            if (!vRes.getBoolean(FieldValidator.IS_VALID)) {
                alert(vRes.getString(FieldValidator.MESSAGE));
                return;
            } else {
                if (StringUtils.toDouble(count) <= 0) {
                    alert("数量必须大于0。");
                    return;
                }else if (StringUtils.toDouble(count) > StringUtils.toDouble(unInCount)) {
                    alert("数量不能大于未入库数量。");
                    return;
                }
            }
            ((Map) IOInAddActivity.itemList.get(position)).put("IOCount", count);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 绑定控件信息
     */
    private void bindViews() {

        shortBtn.setOnClickListener(new ShortClickListener(InProductPackageEditActivity.this));
        plusBtn.setOnClickListener(new PackagePlusClickListener(InProductPackageEditActivity.this));

        // Read from the literal "ProductName" key rather than an IOKeys constant.
        String productName = getIntent().getStringExtra("ProductName");
        ((TextView) findViewById(R.id.product_name)).setText(productName);

        referPrice = (TextView) findViewById(R.id.refer_price);
        // Set before the watcher is attached, so updateShortButton is called by hand below to
        // match the initial value.
        countEdit.setText(count);
        if(!isDetail) {
            referPrice.setText("未入库数量：" + unInCount+"个");
            addCountWatcher();
            updateShortButton();
        } else {
            referPrice.setVisibility(View.GONE);
            findViewById(R.id.count_ll).setVisibility(View.GONE);
            // In detail mode the stepper row is hidden and the count appears in a separate field;
            // this local variable hides the countEdit field.
            FormEditText countEdit = (FormEditText)findViewById(R.id.count_detail);
            countEdit.setText(count);
            countEdit.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 添加 商品实际入库数量 变化 监听器
     */
    private void addCountWatcher() {
        // Every text change, including those from the stepper buttons, refreshes the minus
        // button's look.
        countEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                updateShortButton();
            }

        });
    }


    /**
     * 修改 减数量按钮
     */
    final void updateShortButton() {
        // Only the minus button's background changes here; the plus button has no upper limit on
        // screen, and confirmCount enforces the maximum on save.
        if (StringUtils.toDouble(countEdit.getText().toString()) <= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
        } else {
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }
        getIntent().getIntExtra("OweState", 0);
    }


    /**
     * 处理接收消息
     */
    @Override
    public void handle(Object obj, MessageType what) {

        try {
            if (obj instanceof ServerResponse) {
                ServerResponse serverRes = (ServerResponse) obj;
                // Only failed responses are shown to the user, as a dialog with the server
                // message.
                if (serverRes.getData().getBoolean(ServerResponse.IS_SUCCESS)) {

                    if(BorrowInService.getSNList.equals(serverRes.getAction())) {

                    }
                } else {
                    sendMessageToActivity(serverRes.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the package detail row is handled; any other view id falls through.
        switch(v.getId()){
            case R.id.product_package_detail:
                Intent intent = new Intent();
                intent.setAction(IntentActions.ACTION_PACKAGE_DETAIL);
                // Passes the original string extra on, not the parsed packageDetail.
                intent.putExtra("PackageDetail",getIntent().getStringExtra("PackageDetail"));
                startActivity(intent);
                break;
            default:
                break;

        }
    }

	/** "保存": keeps the package amount on the bill's row. */
	static class SaveClickListener implements View.OnClickListener {
		final InProductPackageEditActivity a;

		SaveClickListener(InProductPackageEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.confirmCount();
		}
	}

	/** "删除": takes the package off the bill after a question. */
	static class DeleteClickListener implements View.OnClickListener {
		final InProductPackageEditActivity a;

		DeleteClickListener(InProductPackageEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.confirm("确定删除该套餐?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes by index, so later rows in the shared list move down by one.
					IOInAddActivity.itemList.remove(a.position);
					a.finish();
				}
			});
		}
	}

	/** The minus button: one less, not below one. */
	static class ShortClickListener implements View.OnClickListener {
		final InProductPackageEditActivity a;

		ShortClickListener(InProductPackageEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			double count = StringUtils.toDouble(a.countEdit.getText().toString()) - 1;
			// Clamped at 1, so a count of 1.5 becomes 0.5 and is shown as 1.
			a.countEdit.setText(StringUtils.formatNumber(count < 1 ? 1 : count));
			a.updateShortButton();
		}
	}

	/** The plus button: one more package. */
	static class PackagePlusClickListener implements View.OnClickListener {
		final InProductPackageEditActivity a;

		PackagePlusClickListener(InProductPackageEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// No cap is applied here; a count above unInCount is caught by confirmCount.
			a.countEdit.setText(StringUtils.formatNumber(StringUtils.toDouble(a.countEdit.getText().toString()) + 1));
			a.updateShortButton();
		}
	}
}
