// Stand-in for ShareSDK (the sharing SDK; no package is served): the Email platform, see Platform.
package cn.sharesdk.system.email;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Email extends Platform {

	public static final String NAME = "Email";

	public Email(Context context) {
		super(context, NAME);
	}

	/** A share by mail also carries the receiver's address. */
	public static class ShareParams extends Platform.ShareParams {
		public String address;

		public void setAddress(String address) {
			this.address = address;
		}
	}
}
