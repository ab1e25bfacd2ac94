// Stand-in for ShareSDK (the sharing SDK; no package is served). No platform can be reached from
// this build: no client counts as valid and every share is answered with onError.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Platform {

	/** The action number a share is reported under. */
	public static final int ACTION_SHARE = 9;
	/** ShareParams.setShareType: text only. */
	public static final int SHARE_TEXT = 1;

	private final String name;
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Whether the platform's own app can take a share: never, through this stand-in. */
	public boolean isClientValid() {
		return false;
	}

	/** No account is stored for any platform, so there is nothing to remove. */
	public void removeAccount() {
	}

	/**
	 * Answers on the main thread after this call returns, as the real share does, so a listener set
	 * just after share(...) is the one told. The answer is onError: nothing was shared.
	 */
	public void share(ShareParams params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(Platform.this, ACTION_SHARE,
							new IllegalStateException(name + ": sharing is not available in this build"));
				}
			}
		});
	}

	/** What to share; the fields and setters are the same values. */
	public static class ShareParams {
		public String title;
		public String titleUrl;
		public String text;
		public String imagePath;
		public String imageUrl;
		public String comment;
		public String site;
		public String siteUrl;
		public int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
