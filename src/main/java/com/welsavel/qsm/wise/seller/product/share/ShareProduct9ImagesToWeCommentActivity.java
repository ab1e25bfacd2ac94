/*
 * Builds a share screen that previews a product image with an optional sticker overlay and a QR or
 * share-code image. Sharing cuts the preview into nine tiles and saves them to the album so they
 * can be posted in order. On create it reads the intent extras and restores two checkbox states
 * from per-user preferences. It then requests sticker data and a code image, choosing the endpoint
 * and callback from the H5 and order flags, the product type and the shop flags. Each checkbox
 * toggle requests the image again with the new flags. Sticker bitmaps and the base image load on a
 * background thread, and the sticker list then gets a leading empty entry that means no sticker.
 * Sharing captures the image frame, saves the tiles and posts a feedback record with the short key
 * from the latest image response.
 */
package com.welsavel.qsm.wise.seller.product.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.common.AndroidUtil;
import com.welsavel.qsm.app.core.common.AsyncImageLoader;
import com.welsavel.qsm.app.core.common.BitmapUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.welsavel.qsm.app.core.common.ImageUtil;
import com.welsavel.qsm.app.core.common.net.AsyncRequestUtil;
import com.welsavel.qsm.app.core.share.ShareUtil;
import com.welsavel.qsm.app.core.views.DragOrDoomImageView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.welsavel.qsm.wise.seller.h5.PageUtils;
import com.welsavel.qsm.wise.seller.activity.share.OrderStickerListAdapter;
import com.welsavel.qsm.wise.seller.order.product.entity.StickerEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享商品到朋友圈（九宫格）界面
 */
public class ShareProduct9ImagesToWeCommentActivity extends BaseActivity {
    /**
     * 商品详情ID
     */
    private String productId;
    /**
     * 商品图片url
     */
    private String productImageUrl;
    /**
     * String flags are only ever compared with "1"; any other value, including null when the extra
     * is absent, counts as off.
     */
    private String isShareH5;
    private String isShareToOrder;
    private String isShelf;
    /**
     * 二维码地址
     */
    private String qrCodeUrl;
    /**
     * 短码
     */
    private String shortKey;
    // 记勾选了哪些功能
    private String shopSetKey = "ShopSetKey_" + AppSession.getInstances().getUserId().toLowerCase();
    /**
     * Keys carry the lowercased user id, so each account keeps its own checkbox choices in
     * preferences.
     */
    private String productSetKey = "ProductSetKey_" + AppSession.getInstances().getUserId().toLowerCase();
    // 记是否勾选显示“去订货”按钮了
    private String productOrderKey = "ProductOrderKey_" + AppSession.getInstances().getUserId().toLowerCase();
    /**
     * 是否显示推荐商品
     */
    private boolean isShowRecommendProduct = true;
    /**
     * 是否显示商铺信息
     */
    private boolean isShowShopInfo = false;
    /**
     * Unlike the other two options, this one is not restored from preferences and starts false on
     * every launch.
     */
    private boolean isAllowOrderGoods = false;
    /**
     * 预览
     */
    private DragOrDoomImageView previewView;
    /**
     * Overlay for the chosen sticker bitmap; hidden when list entry 0 is selected.
     */
    private ImageView watermarkView;
    /**
     * Receives the image from every code-image callback, so the latest response to arrive decides
     * what is shown.
     */
    private ImageView qrCodeView;
    /**
     * 贴纸列表
     */
    private List<StickerEntity> stickerList;
    /**
     * Created only once sticker data arrive, and null until then.
     */
    private OrderStickerListAdapter stickerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_product_9_images_to_we_comment);
        initViews();
    }

    private void initViews() {
        // Order matters: the intent flags and stored checkbox values must be set, and the preview
        // views found, before requestShareImage builds its payload and its callbacks draw into
        // qrCodeView.
        readIntentExtras();
        initTitleBar();
        initCheckBoxes();
        initPreviewViews();
        loadStickerInfo(); // 加载贴纸信息

        findViewById(R.id.btn_share).setOnClickListener(v -> onShareClick(v));
        findViewById(R.id.tv_setting).setOnClickListener(v -> onShopSettingClick(v));
        findViewById(R.id.iv_help_icon).setOnClickListener(v -> showRecommendHelp(v));
        findViewById(R.id.iv_help_icon_3).setOnClickListener(v -> showOrderHelp(v));
        requestShareImage();
    }

    private void onShareClick(View view) {
        shareToWeChat();
    }

    /**
     * Static because it uses no instance state.
     */
    private static void onShopSettingClick(View view) {
        PageUtils.toShopInfoSet();
    }

    private void showRecommendHelp(View view) {
        String tip = "勾选后，分享时会在该商品详情下方添加推荐商品模块，智能展示购买该商品的客户，最有可能购买的其他8个商品。";
        String title = "友情提示";
        String buttonText = "知道了";
        alert(tip, title, buttonText, null, true);
    }

    private void showOrderHelp(View view) {
        String tip = "勾选后，分享时会在该商品详情下方添加【去订货】按钮，客户可以点击后前往您的订货商城订购该商品。";
        String title = "友情提示";
        String buttonText = "知道了";
        alert(tip, title, buttonText, null, true);
    }

    private void readIntentExtras() {
        productId = getIntent().getStringExtra("ProductId");
        productImageUrl = getIntent().getStringExtra("ProductImage");
        isShareH5 = getIntent().getStringExtra("IsShareH5");
        isShareToOrder = getIntent().getStringExtra("IsShareToOrder");
        // An H5 share is always treated as an order share, whatever the IsShareToOrder extra says.
        if ("1".equals(isShareH5)) {
            isShareToOrder = "1";
        }
        isShelf = getIntent().getStringExtra("IsShelf");
    }

    /**
     * Picks one of six request paths. Example: isShareToOrder "1", isShareH5 not "1", product type
     * 51 and app mall open leads to onAppMallImgLoaded. With isShareToOrder not "1", the request
     * is sent with IsShowShareCode set and goes to onDefaultImgLoaded.
     */
    private void requestShareImage() {
        // 封装请求参数
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ProductId", productId);
            jsonObject.put("IsShowRecommendProduct", isShowRecommendProduct ? 1 : 0);
            jsonObject.put("IsShowShopInfo", isShowShopInfo ? 1 : 0);
            jsonObject.put("IsAllowOrderGoods", isAllowOrderGoods ? 1 : 0);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if ("1".equals(isShareToOrder)) {
            if ("1".equals(isShareH5)) {
                JSONObject shortUrlParams = new JSONObject();
                try {
                    shortUrlParams.put("Type", 1);
                    shortUrlParams.put("Id", getIntent().getStringExtra("ProductId"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The H5 path ignores the checkbox payload and sends only the product id, read
                // from the intent again. Its result is chained into a QR request, and a failure
                // goes to a handler that does nothing.
                AsyncRequestUtil.getInstance().request(this::onShortUrlLoaded, ShareProduct9ImagesToWeCommentActivity::onShortUrlError, shortUrlParams,
                        "User/Product/GetShareShortUrl");
            } else if (BusiUtil.getProductType() == 51 && AppSession.getInstances().getIsOpenAppMall()) { // 取自己App商城的小程序码
                AsyncRequestUtil.getInstance(this).request(this::onAppMallImgLoaded, jsonObject,
                        "User/Product/SelectProductMiniProgramImgV2");
            } else if (BusiUtil.getProductType() == 51 && !AppSession.getInstances().getIsOpenAppMall()) {
                // Both type-51 branches send the same payload to the same endpoint and differ only
                // in the callback that receives the result.
                AsyncRequestUtil.getInstance(this).request(this::onNoAppMallImgLoaded, jsonObject,
                        "User/Product/SelectProductMiniProgramImgV2");
            } else if (BusiUtil.getProductType() == 1 && AppSession.getInstances().getIsOpenPublicShop()) { // 取公众号小程序码
                AsyncRequestUtil.getInstance(this).request(this::onPublicShopImgLoaded, jsonObject,
                        "User/Product/SelectProductMiniProgramImgV2");
            } else { // 取口令图片
                try {
                    // Asks for the share-code variant of the image; the non-order branch below
                    // sets the same key.
                    jsonObject.put("IsShowShareCode", 1);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                AsyncRequestUtil.getInstance(this).request(this::onShareCodeImgLoaded, jsonObject,
                        "User/Product/SelectProductMiniProgramImgV2");
            }
        } else {
            try {
                jsonObject.put("IsShowShareCode", 1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            AsyncRequestUtil.getInstance(this).request(this::onDefaultImgLoaded, jsonObject,
                    "User/Product/SelectProductMiniProgramImgV2");
        }
    }

    /**
     * H5
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onShortUrlLoaded(JSONObject response) throws JSONException {
        // Reads Data.ShortUrl and chains a second request that turns that URL into a QR image.
        JSONObject data = response.getJSONObject("Data");
        String shortUrl = data.getString("ShortUrl");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ProductUrl", shortUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance(this).request(this::onQrImageLoaded, jsonObject,
                "User/Common/GetProductQRCodeImg");
    }

    /**
     * 二维码
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onQrImageLoaded(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("Data");
        String qrCodeImgUrl = data.getString("QRCodeImageUrl");
        // Only displays the image: qrCodeUrl and shortKey keep their earlier values, null if no
        // other image callback ran, and the share feedback sends whatever shortKey holds.
        AsyncImageLoader.loadImageByPicasso(qrCodeView, qrCodeImgUrl, null, this);
    }

    /**
     * 自己App商城
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onAppMallImgLoaded(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("Data");
        qrCodeUrl = data.getString("QRCodeImageUrl");
        // Kept for the feedback record sent on share; the same two fields are overwritten by the
        // next four callbacks, which share this body.
        shortKey = data.getString("ShortKey");
        AsyncImageLoader.loadImageByPicasso(qrCodeView, qrCodeUrl, null, this);
    }

    /**
     * 未开通App商城
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onNoAppMallImgLoaded(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("Data");
        qrCodeUrl = data.getString("QRCodeImageUrl");
        shortKey = data.getString("ShortKey");
        AsyncImageLoader.loadImageByPicasso(qrCodeView, qrCodeUrl, null, this);
    }

    /**
     * 微信公众号商城
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onPublicShopImgLoaded(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("Data");
        qrCodeUrl = data.getString("QRCodeImageUrl");
        shortKey = data.getString("ShortKey");
        AsyncImageLoader.loadImageByPicasso(qrCodeView, qrCodeUrl, null, this);
    }

    /**
     * 口令
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onShareCodeImgLoaded(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("Data");
        qrCodeUrl = data.getString("QRCodeImageUrl");
        shortKey = data.getString("ShortKey");
        AsyncImageLoader.loadImageByPicasso(qrCodeView, qrCodeUrl, null, this);
    }

    /**
     * 口令
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onDefaultImgLoaded(JSONObject response) throws JSONException {
        // Reached only from the non-order branch of requestShareImage.
        JSONObject data = response.getJSONObject("Data");
        qrCodeUrl = data.getString("QRCodeImageUrl");
        shortKey = data.getString("ShortKey");
        AsyncImageLoader.loadImageByPicasso(qrCodeView, qrCodeUrl, null, this);
    }

    private void initTitleBar() {
        TitleBarView titleBar = findViewById(R.id.titleBar);
        titleBar.setTitle("朋友圈九宫格拼图");
    }

    private void shareToWeChat() {
        // Both checks return early with a toast, before any view is hidden or captured.
        if (!AndroidUtil.isCanLoadWebPicture()) {
            showToastMessage("您开启了仅在WiFi下加载图片，无法推广");
            return;
        }
        // 判断微信是否安装并且版本符合要求
        if (!ShareUtil.isWXAvailable(this)) {
            showToastMessage("微信版本过低或者没有安装，需要升级或安装微信才能使用！");
            return;
        }
        // 本地截图
        findViewById(R.id.well).setVisibility(View.GONE);

        // Captures fl_image as it is on screen now, so whichever sticker and code image are
        // currently showing end up in the tiles.
        Bitmap shareBitmap = BitmapUtil.getBitmapFromView(findViewById(R.id.fl_image));
        saveBitmapsToAlbum(shareBitmap);

        findViewById(R.id.well).setVisibility(View.VISIBLE);
    }

    private void initCheckBoxes() {
        final ImageView checkImg1 = findViewById(R.id.iv_check_1);
        findViewById(R.id.ll_check_1).setOnClickListener(v -> toggleRecommendProduct(checkImg1, v));
        final ImageView checkImg2 = findViewById(R.id.iv_check_2);
        findViewById(R.id.ll_check_2).setOnClickListener(v -> toggleShopInfo(checkImg2, v));
        final ImageView checkImg3 = findViewById(R.id.iv_check_3);
        findViewById(R.id.ll_check_3).setOnClickListener(v -> toggleOrderGoods(checkImg3, v));

        // Recommendation defaults to checked and shop info to unchecked when no value is stored;
        // the third checkbox's icon is left as the layout sets it.
        isShowRecommendProduct = BusiUtil.getSharedPreferencesValue(
                this, productSetKey, true); // 默认勾选项
        if (isShowRecommendProduct) {
            checkImg1.setImageResource(R.drawable.blue_check);
        } else {
            checkImg1.setImageResource(R.drawable.class_uncheck);
        }

        isShowShopInfo = BusiUtil.getSharedPreferencesValue(
                this, shopSetKey, false);
        if (isShowShopInfo) {
            checkImg2.setImageResource(R.drawable.blue_check);
        } else {
            checkImg2.setImageResource(R.drawable.class_uncheck);
        }
    }

    /**
     * Sets the icon from the old state before flipping the flag. Example: flag true gives the
     * unchecked icon, false is stored, and a request is sent with IsShowRecommendProduct 0.
     */
    private void toggleRecommendProduct(ImageView imageView, View v) {
        if (isShowRecommendProduct) {
            imageView.setImageResource(R.drawable.class_uncheck);
        } else {
            imageView.setImageResource(R.drawable.blue_check);
        }
        isShowRecommendProduct = !isShowRecommendProduct;
        BusiUtil.setSharedPreferencesValue(this, productSetKey,
                isShowRecommendProduct);
        requestShareImage(); // 重新请求图片
    }

    private void toggleShopInfo(ImageView imageView, View v) {
        if (isShowShopInfo) {
            imageView.setImageResource(R.drawable.class_uncheck);
        } else {
            imageView.setImageResource(R.drawable.blue_check);
        }
        isShowShopInfo = !isShowShopInfo;
        BusiUtil.setSharedPreferencesValue(this, shopSetKey,
                isShowShopInfo);
        requestShareImage(); // 重新请求图片
    }

    /**
     * Same flip as the other toggles, but the new state is kept only in memory.
     */
    private void toggleOrderGoods(ImageView imageView, View v) {
        if (isAllowOrderGoods) {
            imageView.setImageResource(R.drawable.class_uncheck);
        } else {
            imageView.setImageResource(R.drawable.blue_check);
        }
        isAllowOrderGoods = !isAllowOrderGoods;
        requestShareImage(); // 重新请求图片
    }

    private void initPreviewViews() {
        previewView = findViewById(R.id.ddiv_preview);
        watermarkView = findViewById(R.id.iv_watermark);
        qrCodeView = findViewById(R.id.iv_qr);

        // 隐藏更多信息项
        if ("1".equals(isShareToOrder)) {
            // An order share hides the whole extra-options block. Otherwise the order-goods option
            // is shown only when the product is on shelf ("1") and is either type 51, or type 1
            // with a public shop that is open and not expired.
            findViewById(R.id.ll_more_info).setVisibility(View.GONE);
        } else if ((BusiUtil.getProductType() == 51)
                || (BusiUtil.getProductType() == 1
                && AppSession.getInstances().getIsOpenPublicShop()
                && !AppSession.getInstances().getPublicShopIsExpire())) {
            if ("1".equals(isShelf)) {
                findViewById(R.id.ll_check_3).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 请求贴纸信息
     */
    private void loadStickerInfo() {
        // An empty JSON body; the response is handled in onStickerInfoLoaded.
        AsyncRequestUtil.getInstance(ShareProduct9ImagesToWeCommentActivity.this).request(this::onStickerInfoLoaded, new JSONObject(),
                "User/Common/GetShareStickerInfo");
    }

    /**
     * 贴纸信息已加载
     *
     * @param response resp
     * @throws JSONException e
     */
    private void onStickerInfoLoaded(JSONObject response) throws JSONException {
        JSONObject json = response.getJSONObject("Data");
        // The sticker array is nested as Data.Data in the response.
        JSONArray dataArray = json.getJSONArray("Data");
        stickerList = StickerEntity.turnJsonArrayToList(dataArray);

        // The adapter must exist before loadStickerImages, whose UI-thread step calls
        // notifyDataSetChanged on it.
        initStickerList();
        loadStickerImages(); // 加载商品图片
    }

    /**
     * 异步加载贴纸图片
     */
    private void loadStickerImages() {
        // Bitmap downloads run on a plain background thread, which hands back to the UI thread
        // with runOnUiThread when done.
        new Thread(this::loadStickerBitmaps).start();
    }

    /**
     * 加载贴纸图片
     */
    private void loadStickerBitmaps() {
        for (StickerEntity sticker : stickerList) {
            // 加载图片
            Bitmap bitmap = AsyncImageLoader.getBitmap(sticker.getImageUrl());
            if (bitmap != null) {
                sticker.setImageBitmap(bitmap);
                // Replaces the raw bitmap just set with ImageUtil.putWatermarkToCoverage output
                // for the preview's current width, height and the sticker's direction. A failed
                // download leaves that sticker without a bitmap.
                sticker.setImageBitmap(ImageUtil.putWatermarkToCoverage(previewView.getWidth(),
                        previewView.getHeight(), bitmap, sticker.getDirection()));
            }
        }
        // 加载商品图作底图
        int screenWidth = AndroidUtil.getScreenWidth(this);
        // The base image is requested at screen width.
        final Bitmap previewBitmap = AsyncImageLoader.getBitmap(productImageUrl, screenWidth);
        runOnUiThread(() -> {
            // Inserted on the UI thread after all loads, so server sticker n moves to position n+1
            // and position 0 becomes the no-sticker entry.
            stickerList.add(0, new StickerEntity(null));
            showPreviewImage(previewBitmap);
        });
    }

    /**
     * 显示初始预览图
     *
     * @param bitmap bmp
     */
    private void showPreviewImage(Bitmap bitmap) {
        previewView.setImage(bitmap);
        stickerAdapter.notifyDataSetChanged(); // 更新贴纸列表
        findViewById(R.id.ll_stickers).setVisibility(View.VISIBLE);
    }

    /**
     * 初始化贴纸列表
     */
    private void initStickerList() {
        RecyclerView recyclerView = findViewById(R.id.rv_stickers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        stickerAdapter = new OrderStickerListAdapter(stickerList, this, productImageUrl);
        // Preselects position 1, which after the placeholder is inserted is the first sticker from
        // the server.
        stickerAdapter.setSelectedPosition(1, watermarkView);
        stickerAdapter.setOnItemClickListener(this::onStickerSelected);
        recyclerView.setAdapter(stickerAdapter);
    }

    /**
     * 选择了一个贴纸
     *
     * @param view     v
     * @param position pos
     */
    private void onStickerSelected(View view, int position) {
        // Any other position shows that entry's bitmap, which is null if its download failed.
        if (position == 0) {
            // 取消水印
            watermarkView.setVisibility(View.GONE);
        } else {
            // 加一个水印
            watermarkView.setVisibility(View.VISIBLE);
            watermarkView.setImageBitmap(stickerList.get(position).getImageBitmap());
        }
    }

    /**
     * 保存bitmap到相册
     */
    private void saveBitmapsToAlbum(Bitmap shareBitmap) {
        List<Bitmap> bitmapList = new ArrayList<Bitmap>();
        // Tiles are added from bottom-right to top-left, the reverse of reading order, and the
        // dialog receives them in that order.
        bitmapList.add(BitmapUtil.getBitmapBottomRight(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapBottom(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapBottomLeft(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapCenterRight(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapCenter(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapCenterLeft(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapTopRight(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapTop(shareBitmap));
        bitmapList.add(BitmapUtil.getBitmapTopLeft(shareBitmap));

        AlbumSaveDialog saveDialog = new AlbumSaveDialog(this, bitmapList, true);
        saveDialog.setTip("已将图片保存至相册，打开微信点击朋友圈选择相册（文件夹名称QSM），按顺序分享即可。");
        saveDialog.init();
        saveDialog.show();

        JSONObject reqJson = new JSONObject();
        try {
            // The record carries the product id, the short key from the latest image response and
            // the current user id.
            reqJson.put("BusiType", 2001);
            reqJson.put("FBType", 7);

            reqJson.put("BusiId",productId);
            reqJson.put("ShortKey", shortKey);
            reqJson.put("CreateUserId",AppSession.getInstances().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks are empty, so the outcome of the feedback request is ignored.
        AsyncRequestUtil.getInstance(this)
                .request(js -> onFeedbackSuccess(js), js -> onFeedbackError(js), reqJson,
                        "User/MiniProgramShare/AddFeedBack");
    }

    private static void onFeedbackError(JSONObject js) throws JSONException{}

    private static void onFeedbackSuccess(JSONObject js) throws JSONException{}

    private static void onShortUrlError(JSONObject js) throws JSONException{}
}
