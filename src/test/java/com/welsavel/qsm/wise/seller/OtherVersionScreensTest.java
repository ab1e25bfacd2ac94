/*
 * Opens a web screen and a share screen by their intent actions after registering and logging in
 * an account, and drives them through Robolectric shadows. The circle tests start
 * DiscuzH5WebActivity with the session's user id and token and reach its WebView inside ll_main.
 * They fire onPageFinished by hand and wait for the chrome client to be set before using it. The
 * share test writes a product picture to the cache, starts the nine-picture share screen and waits
 * for its sticker strip before clicking.
 */
package com.welsavel.qsm.wise.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.welsavel.qsm.wise.seller.activity.h5.DiscuzH5WebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The other version's screens, opened by their actions: the circle web page and the nine-picture share. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

	/**
	 * Registers and logs in first, so the session holds the user id and token passed as extras.
	 */
	private static DiscuzH5WebActivity openCircle() throws Exception {
		Accounts.registerAndLogin();
		Intent intent = new Intent("com.obbedor.wise.seller.action.DiscuzH5WebActivity");
		intent.putExtra("UserId", AppSession.getInstance().getUserId());
		intent.putExtra("AccessToken", AppSession.getInstance().getToken());
		return (DiscuzH5WebActivity) Screens.start(intent);
	}

	private static android.webkit.WebView pageOf(DiscuzH5WebActivity web) {
		// The WebView is the first child of the first child of ll_main.
		return (android.webkit.WebView) ((ViewGroup) ((ViewGroup) web.findViewById(R.id.ll_main)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void theCircleLoadsItsPageAndCopiesItsLink() throws Exception {
		DiscuzH5WebActivity web = openCircle();
		final android.webkit.WebView page = pageOf(web);
		final ShadowWebView shadow = shadowOf(page);
		String url = shadow.getLastLoadedUrl();
		// The page loaded is syqUrl with a version query.
		assertTrue(url, url.startsWith(DiscuzH5WebActivity.syqUrl + "?version="));

		// The shadow WebView loads nothing by itself, so the test calls onPageFinished and then
		// waits until the chrome client has been set.
		shadow.getWebViewClient().onPageFinished(page, url);
		Screens.waitFor(() -> shadow.getWebChromeClient() != null);
		// nowPageUrl records the finished page's URL.
		assertEquals(url, DiscuzH5WebActivity.nowPageUrl);

		// The right button starts a chooser screen for a result; the test starts that screen
		// itself, taps copy link and hands the screen's result code back to the web screen.
		web.findViewById(R.id.btnRightFirst).performClick();
		Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
		Activity select = Screens.start(chooser);
		select.findViewById(R.id.ll_copy_link).performClick();
		shadowOf(web).receiveResult(chooser, shadowOf(select).getResultCode(), null);
		assertEquals("链接已复制", Screens.lastToast());
		ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds the page URL as a URI item.
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getUri().toString());

		// The back key finishes the screen.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void aPictureForThePageAsksForTheCameraOnceAndACancelledShotAnswersThePageWithNothing() throws Exception {
		DiscuzH5WebActivity web = openCircle();
		final android.webkit.WebView page = pageOf(web);
		final ShadowWebView shadow = shadowOf(page);
		shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
		Screens.waitFor(() -> shadow.getWebChromeClient() != null);
		List<Uri[]> answers = new ArrayList<>();
		// answers::add receives whatever the screen hands back to the page's file request.
		shadow.getWebChromeClient().onShowFileChooser(page, answers::add, null);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// The chooser dialog's first item is the take-photo entry.
		TextView photo = (TextView) ((ViewGroup) chooser.findViewById(R.id.ll_items)).getChildAt(0);
		assertEquals("拍照", photo.getText().toString());

		photo.performClick(); // no camera permission yet: it is asked for, and the chooser stays for the next tap
		assertTrue(answers.isEmpty());
		// An interrupted request, answered with request code 200 and empty arrays, ends in the
		// permission-disabled toast.
		web.onRequestPermissionsResult(200, new String[0], new int[0]); // the request was interrupted
		assertEquals("权限被禁用", Screens.lastToast());
		shadowOf(web.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		photo.performClick();
		// Once camera and storage permissions are granted, the same tap starts the image-capture
		// intent.
		Intent camera = shadowOf(web).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A cancelled shot answers the page exactly once, with null for no files, and closes the
		// chooser.
		shadowOf(web).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(1, answers.size());
		assertNull(answers.get(0));
		assertFalse(chooser.isShowing());
	}

	@Test
	public void theNinePictureShareShowsTheProductWithStickersAndFindsNoWeChat() throws Exception {
		Accounts.registerAndLogin();
		// A blank 300 × 300 PNG in the cache serves as the product picture handed to the screen.
		File image = new File(com.obbedor.app.core.activity.BaseActivity.baseContext.getCacheDir(), "product.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent("com.obbedor.wise.seller.action.ShareProduct9ImagesToWeCommentAction");
		intent.putExtra("ProductId", "p1");
		intent.putExtra("ProductImage", image.getPath());
		final Activity share = Screens.start(intent);
		// The sticker strip becomes visible only after the screen has loaded, so the test waits
		// for it.
		Screens.waitFor(() -> share.findViewById(R.id.ll_stickers).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) share.findViewById(R.id.ddiv_preview)).getDrawable());
		final RecyclerView stickers = (RecyclerView) share.findViewById(R.id.rv_stickers);
		assertEquals(3, stickers.getAdapter().getItemCount()); // no sticker, and the server's two
		// Waits for the three rows to be laid out before reading their texts and clicking them.
		Screens.waitFor(() -> stickers.getChildCount() == 3);
		assertEquals("[无贴纸, 新品, 热卖]", Screens.texts(stickers).toString());
		// The first sticker is the no-sticker entry, so the watermark hides; the third shows it
		// with a picture.
		stickers.getChildAt(0).performClick();
		assertEquals(View.GONE, share.findViewById(R.id.iv_watermark).getVisibility());
		stickers.getChildAt(2).performClick();
		assertEquals(View.VISIBLE, share.findViewById(R.id.iv_watermark).getVisibility());
		assertNotNull(((ImageView) share.findViewById(R.id.iv_watermark)).getDrawable());

		// The preference key is per user, with the user id lower-cased.
		String key = "ProductSetKey_" + AppSession.getInstance().getUserId().toLowerCase();
		share.findViewById(R.id.ll_check_1).performClick();
		// Reading with a default of true and getting false shows that the click stored false.
		assertFalse(BusiUtil.getSharedPreferencesValue(share, key, true));

		// With no share target app installed, sharing ends in the install-or-upgrade toast.
		share.findViewById(R.id.btn_share).performClick();
		assertEquals("微信版本过低或者没有安装，需要升级或安装微信才能使用！", Screens.lastToast());
	}
}
