/*
 * Shows the details of one product line on a stock-in or stock-out bill. initViews reads the bill,
 * type, product and detail-line IDs from the intent, sets the labels for in or out, and asks
 * IOBusiness for the product. The reply reaches handle, which fills the views through
 * showProductInfo. imageUrl and the IDs are kept in fields so that the two click listeners can
 * open the large image or the serial-number list later.
 */
package com.obbedor.wise.seller.activity.goods.io;

import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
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
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.IOBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class IODetailProductActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
    private String tag = "IODetailProductActivity";

    IOBusiness productDetailService = null;

    private TitleBarView titleBar = null;

    String productId = "";
    String billId = "";
    String busiDetailId = "";
    /**
     * The default is replaced in initViews by the "Type" extra, which may be null; then neither
     * the in nor the out labels are set.
     */
    String ioType = "1"; // 1:入库,2:出库
    /**
     * Set by showProductInfo; the image click listener does nothing while it is empty.
     */
    String imageUrl = "";

    /**
     * Must run after setContentView because it looks up views. The query it sends is answered
     * later through handle.
     */
    private void initViews() {
        productDetailService = new IOBusiness(this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        billId = getIntent().getStringExtra("BillId");
        ioType = getIntent().getStringExtra("Type");
        productId = this.getIntent().getStringExtra("ProductId");
        busiDetailId = this.getIntent().getStringExtra("BusiDetailId");

        if ("1".equals(ioType)) {
            titleBar.setTitle("入库商品");
            ((TextView) findViewById(R.id.title)).setText("入库信息");
            ((TextView) findViewById(R.id.account_label)).setText("入库数量");
        } else if ("2".equals(ioType)) {
            titleBar.setTitle("出库商品");
            ((TextView) findViewById(R.id.title)).setText("出库信息");
            ((TextView) findViewById(R.id.account_label)).setText("出库数量");
        }

        try {
            // If building the request fails, only the stack trace is printed and the screen keeps
            // its layout defaults.
            productDetailService.queryIODetailProduct(billId, busiDetailId, productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.product_image).setOnClickListener(new ProductImageClickListener(this));
    }

    /**
     * Missing keys make org.json throw a JSONException, which stops the method. Views set before
     * the failing key keep their new values, and later ones, including the image, are left as they
     * were.
     */
    private void showProductInfo(ServerResponse response) {
        try {
            JSONObject data = response.getResult().getJSONObject("Data");
            String productName = data.getString(BorrowKeys.PRODUCT_NAME);
            TextView textTv = (TextView) findViewById(R.id.product_name);
            textTv.setText(productName);

            String pf = data.getString(BorrowKeys.PRODUCT_FORM);
            textTv = (TextView) findViewById(R.id.product_form);
            textTv.setText(StringUtils.toDisplayText(pf));

            String attr = "";
            // The attribute is optional; when absent, an empty string is passed to toDisplayText.
            if (data.has(BorrowKeys.ATTRIBUTE)) {
                attr = PermissionUtil.formatAttribute(data.getString(BorrowKeys.ATTRIBUTE));
            }

            textTv = (TextView) findViewById(R.id.attribute);
            textTv.setText(StringUtils.toDisplayText(attr));

            String unitName = data.getString(BorrowKeys.UNIT_NAME);
            textTv = (TextView) findViewById(R.id.unitName);
            textTv.setText(unitName);

            // An IS_DECIMAL of "0" shows the count text as received; any other value parses it and
            // shows it formatted by StringUtils.formatNumber.
            if (data.getString(IOKeys.IS_DECIMAL).equals("0")) {
                textTv = (TextView) findViewById(R.id.count);
                textTv.setText(data.getString(IOKeys.COUNT));

            } else {
                textTv = (TextView) findViewById(R.id.count);
                textTv.setText(StringUtils.formatNumber(StringUtils.parseNumber(data.getString(IOKeys.COUNT))));
            }

            // The serial-number icon needs both isOpenSn and a nonzero IS_SN_MANAGE.
            if (isOpenSn && data.getInt(BorrowKeys.IS_SN_MANAGE) != 0) {
                findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            }

            // The serial-number list button also needs a non-empty "SNList"; otherwise it is
            // hidden.
            if (isOpenSn && data.getInt(BorrowKeys.IS_SN_MANAGE) != 0 && data.has("SNList")
                    && data.getJSONArray("SNList").length() > 0) {
                findViewById(R.id.snDisplay).setVisibility(View.VISIBLE);
                findViewById(R.id.snDisplay).setOnClickListener(new SnDisplayClickListener(this, productName));
            } else {
                findViewById(R.id.snDisplay).setVisibility(View.GONE);
            }

            /*
             * 商品图片的显示
             */
            imageUrl = data.getString(BorrowKeys.PRODUCT_IMAGE);
            ImageView imageV = (ImageView) findViewById(R.id.product_image);

            // The loader returns a drawable it already holds or null. On null, the picture is set
            // later in onImageLoaded.
            if (StringUtils.isNotEmpty(imageUrl)) {
                ImageLoader imageLoader = new ImageLoader(this);
                Drawable cacheImage = imageLoader.loadDrawable(imageV, imageUrl, this, false);
                if (cacheImage != null) {
                    imageV.setImageDrawable(cacheImage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageLoaded(ImageView imageView, Drawable imageDrawable,
                                  String imageUrl) {
        // A null drawable leaves the image view unchanged.
        if (imageDrawable != null) {
            imageView.setImageDrawable(imageDrawable);
        }
    }

    @Override
    public void handle(Object msgObj, MessageType msgId) {
        try {
            if (msgObj instanceof ServerResponse) {

                ServerResponse response = (ServerResponse) msgObj;

                if (response.getResult().getBoolean(ServerResponse.IS_SUCCESS)) {
                    // Only the product-detail reply is shown; successful replies to other actions
                    // are ignored.
                    if (IOBusiness.ACT_QUERY_IO_DETAIL_PRODUCT.equals(response.getActionName())) {

                        showProductInfo(response);

                    }

                } else {
                    sendMessageToActivity(response.getResult().getString(
                            ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up its views.
        setContentView(R.layout.io_detail_product_detail);
        initViews();

    }

	/** The product picture: shows it large. */
	static class ProductImageClickListener implements View.OnClickListener {
		final IODetailProductActivity a;

		ProductImageClickListener(IODetailProductActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Only opens the large image when showProductInfo has stored a non-empty URL.
			if (StringUtils.isNotEmpty(a.imageUrl))
				a.showProductImage(a.imageUrl);
		}
	}

	/** "序列号": the serial numbers that went in or out with this line. */
	static class SnDisplayClickListener implements View.OnClickListener {
		final IODetailProductActivity a;
		final String productName;

		SnDisplayClickListener(IODetailProductActivity a, String productName) {
			this.a = a;
			this.productName = productName;
		}

		public void onClick(View v) {
			// Opens the serial-number list for this bill line using the ids from the intent, with
			// "IsIO" true and "BillIsOpenIO" set to 1.
			Intent intent = new Intent(IntentActions.SN_DISPLAY);
			intent.putExtra("IsIO", true);
			intent.putExtra("BillIsOpenIO", 1);
			intent.putExtra("ProductId", a.productId);
			intent.putExtra("BusiId", a.billId);
			intent.putExtra("BusiDetailId", a.busiDetailId);
			intent.putExtra("ProductName", productName);
			a.startActivity(intent);
		}
	}
}
