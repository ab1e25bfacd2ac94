/*
 * Lets the user change or delete one product row of an inbound bill kept in the static
 * IOInAddActivity.itemList. The row's index, counts, unit and product details arrive as Intent
 * extras. initViews reads them, chooses serial-number mode or plus/minus mode, and calls
 * refreshViews, which fills the views and ends with updateButtons to set the stepper state. In
 * serial-number mode the count field is read-only and follows the length of the static snList,
 * which is shared across screens and reread in onRestart. confirmCount checks the count and writes
 * "IOCount" (and "SNList" in serial mode) into the row's map before closing; the delete listener
 * removes the row instead.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.content.DialogInterface;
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
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入库商品新增，修改
 */
public class IOInProductEditActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
    private String logTag = "IOInProductEditActivity";
    BorrowInService bizHelper = null;
    private TitleBarView titleBar = null;
    String billId = ""; //开单编号
    private String inCount = ""; //实际入库数量
    String unInCount = ""; //未入库数量
    /**
     * Index of the row in IOInAddActivity.itemList that this screen edits; the delete listener
     * removes this index.
     */
    int position = 0;
    EditText countEdit = null; //实际入库数量
    /**
     * Static, so every instance of this screen and any other class share one list, and it outlives
     * the screen. initViews replaces it only when a non-empty "SNList" extra arrives and does not
     * reset it otherwise.
     */
    public static JSONArray snList = null;//序列号列表
    private int productType = 0; //商品类型
    private Button shortBtn = null;
    private Button plusBtn = null;
    private Button addSnBtn = null;
    /**
     * "1" makes counts display as formatted decimals; "0" makes confirmCount reject counts that
     * are not whole numbers.
     */
    private String isDecimal = ""; // 是否是小数
    private String unit = ""; // 单位
    private String productForm = ""; //产品型号
    private String attribute = ""; //商品属性
    String productCode = ""; //产品编号
    String stockKey = "";
    String productId = ""; //商品ID
    private String productName = ""; //商品名称
    String imageUrl = ""; //商品图片
    String ioType = ""; //开单类型
    /**
     * Used with ioType 4 to decide whether the serial button picks existing numbers or adds new
     * ones.
     */
    boolean isSelectable = false;
    String remark = "";
    String extraInfo = ""; //其他信息
    /**
     * updateButtons sets these two flags and the stepper listeners check them, so a button that is
     * drawn as disabled also ignores taps.
     */
    boolean shortEnabled = true;
    boolean plusEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.io_in_product_edit);
        // Must run after setContentView, because initViews looks up views in that layout.
        initViews();
    }

    private void initViews() {
        bizHelper = new BorrowInService(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // getStringExtra returns null for an absent extra, so a missing key leaves the field null
        // rather than the "" default.
        billId = getIntent().getStringExtra(IOKeys.BILL_ID);
        inCount = getIntent().getStringExtra(IOKeys.IO_COUNT);
        unInCount = getIntent().getStringExtra(IOKeys.UN_IO_COUNT);
        // Defaults to row 0 when the extra is missing.
        position = getIntent().getIntExtra("Position", 0);
        unit = getIntent().getStringExtra(IOKeys.UNIT);
        isDecimal = getIntent().getStringExtra("IsDecimal");
        productForm =  getIntent().getStringExtra(IOKeys.PRODUCT_FORM);
        attribute = getIntent().getStringExtra(IOKeys.ATTRIBUTE);
        productCode = getIntent().getStringExtra(IOKeys.PRODUCT_CODE);
        stockKey = getIntent().getStringExtra(IOKeys.STOCK_KEY);
        productId = getIntent().getStringExtra(IOKeys.PRODUCT_ID);
        productType = getIntent().getIntExtra(IOKeys.PRODUCT_TYPE, 0);
        productName = getIntent().getStringExtra(IOKeys.PRODUCT_NAME);
        remark = getIntent().getStringExtra(IOKeys.REMARK);
        ioType = getIntent().getStringExtra(IOKeys.IO_TYPE);
        isSelectable = getIntent().getBooleanExtra(IOKeys.IS_SELECTABLE, false);
        extraInfo = getIntent().getStringExtra(IOKeys.EXTRA_INFO);

        if(getIntent().hasExtra(IOKeys.IMAGE_URL)){
            imageUrl = getIntent().getStringExtra(IOKeys.IMAGE_URL);
        }

        // A JSONException from a malformed list is only logged, and snList keeps its previous
        // value.
        if(getIntent().hasExtra("SNList")){
            try {
                if (StringUtils.isNotEmpty(getIntent().getStringExtra("SNList"))) {
                    snList = new JSONArray(getIntent().getStringExtra("SNList"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        countEdit = (EditText) findViewById(R.id.count);
        shortBtn = (Button) findViewById(R.id.short_btn);
        plusBtn = (Button) findViewById(R.id.plus_btn);
        addSnBtn = (Button) findViewById(R.id.must_add_sn_btn);
        // For ioType 7, or ioType 4 with isSelectable, the button reads "choose serial numbers";
        // for every other type it reads "add serial numbers".
        if ((StringUtils.toInt(ioType) == 4 && isSelectable) || StringUtils.toInt(ioType) == 7) {
            addSnBtn.setText("选择序列号");
        } else {
            addSnBtn.setText("新增序列号");
        }

        titleBar.setTitle("入库商品");
        titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this), "保存");
        // The delete option appears only when the bill has more than one row, so this screen can
        // never empty the bill.
        if (IOInAddActivity.itemList.size() > 1) {
            findViewById(R.id.delete_product).setOnClickListener(new DeleteClickListener(IOInProductEditActivity.this));
        } else {
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }
        // Runs after all fields and buttons are set, because it reads them to pick the mode and
        // fill the views.
        refreshViews();

        findViewById(R.id.product_image).setOnClickListener(new ProductImageClickListener(this));
        ((EditText)findViewById(R.id.et_focus)).clearFocus();
    }

    @Override
    public void onImageLoaded(ImageView imgView, Drawable drawable, String url) {
        // A null drawable leaves whatever image the view already shows.
        if (drawable != null) {
            imgView.setImageDrawable(drawable);
        }
    }

    /**
     * 确认 数量
     */
    final void confirmCount() {
        // Validates the typed count, writes it into IOInAddActivity.itemList and closes the
        // screen. Any failed check shows a message, writes nothing and keeps the screen open.
        try {
            // A single required "数量" field is checked by FieldValidator before the range checks
            // below run.
            JSONArray verifyArr = new JSONArray();
            inCount = countEdit.getText().toString();
            //输入验证
            verifyArr.put(new JSONObject()
                    .put(FieldValidator.FIELD_NAME, "数量")
                    .put(FieldValidator.REQUIRED, true)
                    .put(FieldValidator.VALUE, inCount)
                    .put(FieldValidator.TYPE, 16));
            JSONObject vRes = FieldValidator.validate(verifyArr);
            if (!vRes.getBoolean(FieldValidator.IS_VALID)) {
                alert(vRes.getString(FieldValidator.MESSAGE));
                return;
            } else {
                // Example with unInCount "5": a count of 0 or -1 fails here, 6 fails on the next
                // check, and 5 passes.
                if (StringUtils.toDouble(inCount) <= 0) {
                    alert("数量必须大于0。");
                    return;
                } else if (StringUtils.toDouble(inCount) > StringUtils.toDouble(unInCount)) {
                    alert("数量不能大于未入库数量。");
                    return;
                } else {
                    // Only "0" enforces whole numbers, so with isDecimal "0" an entry of "2.5" is
                    // rejected and the unit appears in the message.
                    if ("0".equals(isDecimal) && !DateUtil.isInteger(inCount)) {
                        alert("单位为 " + unit + " 时，商品数量不能为小数。");
                        return;
                    }
                }
            }

            // Serial mode requires the integer count to match the list length. With 3 serial
            // numbers, a count of 3 passes and 2 fails. With no list, any count whose integer
            // value is not 0 fails.
            if(productType!=0&&isOpenSn) { //商品是序列号商品
                //判断商品数量是不是等于序列号的数量
                if((snList==null&&StringUtils.toInt(inCount)!=0)||(snList!=null&&StringUtils.toInt(inCount)!=snList.length())){
                    ToastUtil.showToast(this, "该商品入库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
                    return;
                }
                ((Map) IOInAddActivity.itemList.get(position)).put("SNList",snList);
                ((Map) IOInAddActivity.itemList.get(getIntent().getIntExtra("Position", 1))).put("SNList", snList);
                ((Map) IOInAddActivity.itemList.get(getIntent().getIntExtra("Position", 1))).put("IOCount",snList.length()+"");
            }else{
                ((Map) IOInAddActivity.itemList.get(getIntent().getIntExtra("Position", 1))).put("IOCount", inCount);
            }
            // Reached only after every check passed and the row was written.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改按钮状态
     */
    final void updateButtons() {
        // Both values are parsed from text on each call, so this works for typed edits as well as
        // stepper taps.
        double currCount = StringUtils.toDouble(countEdit.getText().toString());
        double limitCount = StringUtils.toDouble(unInCount);

        // Minus is disabled at 1 or below, matching ShortClickListener, which never goes below 1.
        if (currCount <= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
            shortEnabled = false;
        } else {
            shortEnabled = true;
            shortBtn
                    .setBackgroundResource(R.drawable.short_btn_true);
        }


        // Plus is disabled when less than one unit remains. For example, with unInCount 5, a count
        // of 4.5 disables it and a count of 4 keeps it on, if subtract returns limit minus
        // current.
        if (StringUtils.subtract(limitCount, currCount) < 1) {
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            plusEnabled = false;
        } else {
            plusEnabled = true;
            plusBtn
                    .setBackgroundResource(R.drawable.plus_btn_true);
        }
    }

    /**
     * 刷新界面
     */
    private void refreshViews() {
        // Serial mode hides the stepper and blocks typing, so the count can change only through
        // the serial-number list.
        if(productType!=0&&isOpenSn) {
            findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            shortBtn.setVisibility(View.GONE);
            plusBtn.setVisibility(View.GONE);
            addSnBtn.setVisibility(View.VISIBLE);
            countEdit.setEnabled(false);
            addSnBtn.setOnClickListener(new AddSnClickListener(this));
        }else{
            shortBtn.setVisibility(View.VISIBLE);
            plusBtn.setVisibility(View.VISIBLE);
            addSnBtn.setVisibility(View.GONE);
            countEdit.setEnabled(true);
            shortBtn.setOnClickListener(new ShortClickListener(this));
            plusBtn.setOnClickListener(new PlusClickListener(this));
        }

        ((TextView) findViewById(R.id.product_name)).setText(productName);
        ((TextView) findViewById(R.id.product_form)).setText(StringUtils.nullToEmpty(productForm));
        ((TextView)findViewById(R.id.attribute)).setText(StringUtils.nullToEmpty(attribute));

        // The remaining amount and the unit are shown together, with formatting applied only for
        // decimal units.
        if ("1".equals(isDecimal)) {
            ((TextView) findViewById(R.id.ioNCount)).setText(StringUtils.formatNumber(StringUtils.toDouble(unInCount)) + "" + unit);
        } else {
            ((TextView) findViewById(R.id.ioNCount)).setText(unInCount + "" + unit);
        }
        if(productType!=0&&isOpenSn) {
            // In serial mode the count is shown as an integer.
            countEdit.setText(StringUtils.toInt(inCount) + "");
        } else {
            if ("1".equals(isDecimal)) {
                countEdit.setText(StringUtils.formatNumber(StringUtils.toDouble(inCount)));
            } else {
                countEdit.setText(inCount);
            }
        }

        ImageView imgView = (ImageView) findViewById(R.id.product_image);
        // A non-null return from loadImage is shown at once; drawables delivered through the
        // listener are handled in onImageLoaded.
        if(StringUtils.isNotEmpty(imageUrl)) {
            ImageLoader imageLoader = new ImageLoader(this);
            Drawable drawable = imageLoader.loadImage(imgView, imageUrl, this,false);
            if (drawable != null) {
                imgView.setImageDrawable(drawable);
            }
        }
        // Called last so the stepper reflects the count text that was just set.
        updateButtons();
    }

    /**
     * 处理接收消息
     */
    @Override
    public void handle(Object obj, MessageType what) {

        try {
            // Only failed server responses reach the user, as a dialog showing the server message;
            // successful ones are ignored.
            if (obj instanceof ServerResponse) {
                ServerResponse serverRes = (ServerResponse) obj;
                if(!serverRes.getData().getBoolean(ServerResponse.IS_SUCCESS)) {
                    sendMessageToActivity(serverRes.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onRestart() {
        // On returning from another screen, such as serial-number entry, the count shows whatever
        // length snList holds at that moment.
        if(snList!=null) {
            countEdit.setText(snList.length()+"");
        }
        super.onRestart();
    }

	/** "保存": keeps the amount (and serial numbers) on the bill's row. */
	static class SaveClickListener implements View.OnClickListener {
		final IOInProductEditActivity a;

		SaveClickListener(IOInProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.confirmCount();
		}
	}

	/** "删除": takes the product off the bill after a question. */
	static class DeleteClickListener implements View.OnClickListener {
		final IOInProductEditActivity a;

		DeleteClickListener(IOInProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes by index, so rows after it in the shared list move down by one.
					IOInAddActivity.itemList.remove(a.position);
					a.finish();
				}
			});
		}
	}

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		final IOInProductEditActivity a;

		ProductImageClickListener(IOInProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Without an image URL the tap does nothing.
			if (StringUtils.isNotEmpty(a.imageUrl))
				a.showProductImage(a.imageUrl);
		}
	}

	/** "添加序列号": enters the serial numbers that come in. */
	static class AddSnClickListener implements View.OnClickListener {
		final IOInProductEditActivity a;

		AddSnClickListener(IOInProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SN_ADD);
			intent.putExtra("ClassType", "IOInEdit");
			intent.putExtra("ProductId", a.productId);
			intent.putExtra("Position", a.position);
			// The remaining amount is truncated to an int, so "2.7" is passed as 2.
			intent.putExtra("ProductCount", StringUtils.parseDouble(a.unInCount).intValue());
			// The current list is passed as JSON text only when one exists.
			if (IOInProductEditActivity.snList != null)
				intent.putExtra("SnList", IOInProductEditActivity.snList.toString());
			a.startActivity(intent);
		}
	}

	/** The minus button: one less, not below one. */
	static class ShortClickListener implements View.OnClickListener {
		final IOInProductEditActivity a;

		ShortClickListener(IOInProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Ignored while updateButtons has marked minus as disabled.
			if (!a.shortEnabled)
				return;
			double count = StringUtils.toDouble(a.countEdit.getText().toString()) - 1;
			// Clamped at 1, so a count of 1.5 becomes 0.5 and is shown as 1.
			a.countEdit.setText(StringUtils.formatNumber(count < 1 ? 1 : count));
			a.updateButtons();
		}
	}

	/** The plus button: one more, up to the amount still to come in. */
	static class PlusClickListener implements View.OnClickListener {
		final IOInProductEditActivity a;

		PlusClickListener(IOInProductEditActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			if (!a.plusEnabled)
				return;
			double count = StringUtils.toDouble(a.countEdit.getText().toString()) + 1;
			double limit = StringUtils.toDouble(a.unInCount);
			// Clamped at the remaining amount, so with unInCount 5 a count of 4.5 becomes 5.5 and
			// is shown as 5.
			a.countEdit.setText(StringUtils.formatNumber(count > limit ? limit : count));
			a.updateButtons();
		}
	}
}
