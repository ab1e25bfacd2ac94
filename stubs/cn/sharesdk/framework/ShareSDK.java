// Stand-in for ShareSDK (the sharing SDK; no package is served): hands out the platforms by name.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	/** Nothing to set up: no platform is reached from this build. */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** The platform of that NAME, or null for a name no platform has. */
	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		} else if (QQ.NAME.equals(name)) {
			return new QQ(context);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(context);
		} else if (Wechat.NAME.equals(name)) {
			return new Wechat(context);
		} else if (Email.NAME.equals(name)) {
			return new Email(context);
		}
		return null;
	}
}
