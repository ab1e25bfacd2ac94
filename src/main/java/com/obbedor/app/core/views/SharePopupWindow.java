/*
 * Shows a full-width share menu whose four choices send the same text, content + " " + url, to
 * WeChat or QQ through ShareSDK, to an SMS composer, or to the clipboard. setShareContent must
 * come before a choice, or the empty defaults are sent. One listener runs the chosen action and
 * then calls the screen's finish listener, so the popup closes after any choice, even a failed
 * one.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Sharing an invitation, rising from the bottom: WeChat, QQ, a text message or a copy of the link.
 * After a choice, and on "取消", the screen's finish listener closes the popup.
 */
public class SharePopupWindow extends PopupWindow {
	private final Activity activity;
	private String content = "";
	private String url = "";

	public SharePopupWindow(Activity activity, final View.OnClickListener finishListener) {
		// The content is inflated without a parent and sized here: full width, height of its
		// content; the final true makes the popup focusable so it receives key events such as
		// back.
		super(LayoutInflater.from(activity).inflate(R.layout.share_invite_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		// On older Android levels a PopupWindow closes on an outside touch or back only when it
		// has a background; colour 0 is fully transparent, so nothing shows.
		setBackgroundDrawable(new ColorDrawable(0));
		View view = getContentView();
		// Dispatches by view id, and whatever the action did, passes the same view on to
		// finishListener.
		View.OnClickListener choice = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.share_wechat)
					shareTo(Wechat.NAME, "微信");
				else if (id == R.id.share_qq)
					shareTo(QQ.NAME, "QQ");
				else if (id == R.id.share_sms)
					sendSms();
				else if (id == R.id.share_copy)
					copyLink();
				if (finishListener != null)
					finishListener.onClick(v);
			}
		};
		view.findViewById(R.id.share_wechat).setOnClickListener(choice);
		view.findViewById(R.id.share_qq).setOnClickListener(choice);
		view.findViewById(R.id.share_sms).setOnClickListener(choice);
		view.findViewById(R.id.share_copy).setOnClickListener(choice);
		// Cancel only calls finishListener; with a null listener the button does nothing.
		view.findViewById(R.id.share_cancel).setOnClickListener(finishListener);
	}

	public void setShareContent(String content, String url) {
		// Null becomes "", so the joined text never reads "null".
		this.content = content == null ? "" : content;
		this.url = url == null ? "" : url;
	}

	private void shareTo(String platformName, final String name) {
		ShareSDK.initSDK(activity);
		Platform platform = ShareSDK.getPlatform(activity, platformName);
		// Without an installed client a toast names the platform and nothing is shared.
		if (!platform.isClientValid()) {
			ToastUtil.showToast(activity, "未安装" + name + "客户端", Toast.LENGTH_LONG);
			return;
		}
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle(content);
		params.setTitleUrl(url);
		params.setText(content + " " + url);
		// Shared as plain text: the link travels inside the text after a space.
		params.setShareType(Platform.SHARE_TEXT);
		// Each callback only shows a toast naming the platform; the activity is used, which
		// outlives the popup.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
				ToastUtil.showToast(activity, name + "分享成功", Toast.LENGTH_LONG);
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				ToastUtil.showToast(activity, name + "分享失败", Toast.LENGTH_LONG);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				ToastUtil.showToast(activity, "已取消" + name + "分享", Toast.LENGTH_LONG);
			}
		});
		platform.share(params);
	}

	private void sendSms() {
		// "smsto:" with no number opens a composer with no recipient; "sms_body" fills in the
		// text.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", content + " " + url);
		// With no app to take the intent, startActivity throws and a toast is shown instead of a
		// crash.
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showToast(activity, "无法发送短信", Toast.LENGTH_LONG);
		}
	}

	private void copyLink() {
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The whole joined text is copied, not only the link.
		clip.setPrimaryClip(ClipData.newPlainText("invite", content + " " + url));
		ToastUtil.showToast(activity, "复制成功", Toast.LENGTH_LONG);
	}
}
