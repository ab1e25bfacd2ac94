/*
 * Inflates its row layout into itself and fills it from one JSON object: name and description are
 * set at once, and the icon is loaded only when an icon address is present. When loadDrawable
 * returns a drawable right away, it is shown directly. This view is also passed as the load
 * listener, so a drawable that arrives later is set through onImageLoaded.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;

import org.json.JSONObject;

/**
 * One recommended app: its icon, name and description, and a download button.
 * The JSON holds RecAppName, RecAppDes and RecAppIcon (an image address).
 */
public class AppItemView extends LinearLayout implements ImageLoader.ImageLoadListener {

	public AppItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// attachToRoot is true, so the layout's views become children of this view, and
		// findViewById on this view reaches them.
		LayoutInflater.from(context).inflate(R.layout.app_item_view, this, true);
	}

	public void setAllData(JSONObject app) {
		((TextView) findViewById(R.id.app_name)).setText(PermissionUtil.getJsonString(app, "RecAppName"));
		((TextView) findViewById(R.id.app_des)).setText(PermissionUtil.getJsonString(app, "RecAppDes"));
		String icon = PermissionUtil.getJsonString(app, "RecAppIcon");
		// A missing or empty icon address leaves the icon view as the layout defines it.
		if (StringUtils.isNotEmpty(icon)) {
			ImageView iconView = (ImageView) findViewById(R.id.app_icon);
			Drawable d = new ImageLoader(getContext()).loadDrawable(iconView, icon, this, false);
			if (d != null)
				iconView.setImageDrawable(d);
		}
	}

	public void setDownloadOnClickListener(OnClickListener listener) {
		findViewById(R.id.app_download).setOnClickListener(listener);
	}

	public void setTopLineVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden line takes no space.
		findViewById(R.id.top_line).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable, String url) {
		// A null drawable leaves the current icon in place.
		if (imageDrawable != null)
			imageView.setImageDrawable(imageDrawable);
	}
}
