package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 公告
 * Reads an announcement from the server and marks it read for the user.
 */
public class AnnouncementRequest extends BaseService {
	public static final String ACTION_GET_DETAIL = "AnnouncementBusiness.GetDetail";

	public AnnouncementRequest(BaseActivity activity) {
		super(activity);
	}

	public void requestDetail(String newsId) throws JSONException {
		remote(ACTION_GET_DETAIL, Params.of("NewsId", newsId));
	}

	public void requestRead(String newsId, String userId) throws JSONException {
		remote("AnnouncementBusiness.SetRead", Params.of("NewsId", newsId, "UserId", userId));
	}
}
