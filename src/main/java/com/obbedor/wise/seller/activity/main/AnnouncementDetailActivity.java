/*
 * Shows one announcement: onCreate inflates the layout, takes the title and id from the launching
 * intent, requests the detail and, unless the intent marks a first notice, reports it read for the
 * session user. Server replies arrive in handle, which renders a successful detail reply through
 * showDetail and shows the message of any failed reply in a dialog. Successful replies with any
 * other action, such as the read request, are left without effect.
 */
package com.obbedor.wise.seller.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AnnouncementRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementDetailActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private String logTag = "AnnouncementAddActivity";
	AnnouncementRequest announcementRequest = null;
	String newsId = "";
	JSONObject announcement = null;

	/**
	 * 初始化view等操作
	 */
	private void initView(){
		announcementRequest = new AnnouncementRequest(this);
		
		TitleBarView titleBarView = (TitleBarView)this.findViewById(R.id.titleBar);
		titleBarView.setTitle(getIntent().getStringExtra("newsType"));
		
		// The back button is replaced only when the session has no user id; otherwise the title
		// bar keeps its own left-button behaviour.
		if(StringUtils.isEmpty(AppSession.getInstance().getUserId()))
		{
			titleBarView.setBtnLeftOnClickListener(new TitleBarLeftClickListener(this));
		}
		// Both loadDetail and markAsRead send newsId, so it must be read here before onCreate
		// calls them; a missing extra leaves it null.
		newsId = getIntent().getStringExtra("newsId");

	}
	
	public void loadDetail()
	{
		try {
			// Each request builds a new AnnouncementRequest, replacing the one made in initView.
			announcementRequest = new AnnouncementRequest(this);
			announcementRequest.requestDetail(newsId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showDetail(JSONObject data) throws JSONException
	{
		announcement = data;
		TextView title = (TextView) findViewById(R.id.title);
		// getString throws JSONException on a missing key, so views filled before it keep their
		// text and later ones stay unset; the exception reaches handle, which only prints it.
		title.setText(data.getString("Title"));
		TextView pubPerson = (TextView) findViewById(R.id.pubPerson);
		pubPerson.setText(data.getString("PubPerson"));
		TextView pubDate = (TextView) findViewById(R.id.pubDate);
		pubDate.setText(data.getString("PubDate"));

		WebView content = (WebView) findViewById(R.id.content);
		// Content is rendered as HTML into the WebView rather than as plain text.
		ToastUtil.showHtmlContent(content,data.getString("Content"));
	}
	
	public void markAsRead()
	{
		try {
			// A missing IsFirstNotice extra counts as false, so the read report is sent by
			// default.
			if(!Boolean.valueOf(getIntent().getBooleanExtra("IsFirstNotice", false)))
			{
				announcementRequest = new AnnouncementRequest(this);
				String userId = AppSession.getInstance().getUserId();
				announcementRequest.requestRead(newsId, userId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
			if(obj instanceof ServerResponse){
				final ServerResponse serverResponse = (ServerResponse)obj;
				String message = "";

				// A body without the success key throws JSONException, caught below, so nothing is
				// shown.
				if(serverResponse.getBody().getBoolean(ServerResponse.KEY_SUCCESS)){
					String action = serverResponse.getAction();
				
					if(AnnouncementRequest.ACTION_GET_DETAIL.equals(action))
					{
						JSONObject data = serverResponse.getBody().getJSONObject("Data");
						showDetail(data);
					}
				}
				else
				{
					message = serverResponse.getBody().getString(ServerResponse.KEY_MESSAGE);
					sendMessageToActivity(message, MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_detail);
		
		initView();
		loadDetail();
		markAsRead();		
	}
	

	/**
	 * Back without a logged-in user (the announcement was opened from a notification): goes to
	 * the login screen.
	 */
	static class TitleBarLeftClickListener implements View.OnClickListener {
		AnnouncementDetailActivity activity;

		TitleBarLeftClickListener(AnnouncementDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// finish removes this screen so it does not stay behind the started one.
			activity.startActivity(new Intent(IntentActions.START_ACTION));
			activity.finish();
		}
	}
}
