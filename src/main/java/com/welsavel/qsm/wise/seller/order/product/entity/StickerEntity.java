package com.welsavel.qsm.wise.seller.order.product.entity;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share sticker: {Name, ImageUrl, Direction (the corner it sits in, ImageUtil.DIRECTION_*)} as
 * the server lists them, with its picture once loaded. Made from null it is "no sticker".
 */
public class StickerEntity {
	private String name;
	private String imageUrl;
	private int direction;
	private Bitmap imageBitmap;

	public StickerEntity(JSONObject json) {
		name = json == null ? "无贴纸" : json.optString("Name");
		imageUrl = json == null ? "" : json.optString("ImageUrl");
		direction = json == null ? 0 : json.optInt("Direction");
	}

	public static List<StickerEntity> turnJsonArrayToList(JSONArray array) throws JSONException {
		List<StickerEntity> list = new ArrayList<StickerEntity>();
		for (int i = 0; i < array.length(); i++)
			list.add(new StickerEntity(array.getJSONObject(i)));
		return list;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getDirection() {
		return direction;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}
}
