package com.welsavel.qsm.app.core.share;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Sharing helpers, through ShareSDK as the program's other share code.
 */
public class ShareUtil {

	/** Whether WeChat is installed in a version that can take a share. */
	public static boolean isWXAvailable(Context context) {
		ShareSDK.initSDK(context);
		Platform wechat = ShareSDK.getPlatform(context, Wechat.NAME);
		return wechat != null && wechat.isClientValid();
	}
}
