/*
 * Submits one feedback form: submitFeedback puts its six arguments into the parameters of the
 * server action ACT_SUBMIT, and BaseService.remote posts them off the UI thread, so the answer
 * reaches the activity later as a ServerResponse under that action name.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONException;

/**
 * 意见反馈
 * Sends the user's feedback to the server.
 */
public class FeedBackService extends BaseService {
	private static final String ACT_SUBMIT = "FeedBackBusiness.SubmitFeedBack";

	public FeedBackService(BaseActivity activity) {
		super(activity);
	}

	public void submitFeedback(String content, String userName, String contact, String title, String attachment,
			String copyTo) throws JSONException {
		remote(ACT_SUBMIT, Params.of("Content", content, "UserName", userName, "Contact", contact, "Title", title,
				"Attachment", attachment, "CopyTo", copyTo));
	}
}
