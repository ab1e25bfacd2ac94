/*
 * Shows a screen of recommended apps and a banner of promoted activities, both fetched from the
 * server. initView creates the service and sends two queries, and handle dispatches each
 * ServerResponse by its action name: the app list goes to showAppList, and the activity list fills
 * the banner and restarts the banner timer. Each app row gets a DownloadClickListener that records
 * the click through the shared service, then opens the installed app or the app's address.
 * BannerTimerTask advances the banner on the UI thread until the timer is cancelled in onDestroy
 * or the activity is finishing.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.AppItemView;
import com.obbedor.app.core.views.BannerView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AppRecommendService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAppActivity extends BaseActivity {

	
	/**
	 * DownloadClickListener reaches this field through its activity reference, so it must be set
	 * in initView before any app row can be clicked.
	 */
	AppRecommendService recommendService = null;

	private void initView() {

		recommendService = new AppRecommendService(RecommendAppActivity.this);
		
		TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("应用推荐");
		
		bannerView = (BannerView)findViewById(R.id.banner_view);
		
		// The same package name is sent with both queries.
		String packageName = ToastUtil.getPackageName(this);
		// Both queries share one try, so a JSONException from the first query skips the second.
		try {
			recommendService.queryRecommendAppList(packageName);
			recommendService.queryActivityList(packageName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	BannerView bannerView = null;
	
	private void showAppList(JSONArray dataArray) {
		// A null or empty array shows the no-data placeholder instead of the list.
		if(dataArray != null && dataArray.length() > 0 ){
			LinearLayout listView = (LinearLayout)findViewById(R.id.list_view);
			findViewById(R.id.no_data).setVisibility(View.GONE);
			findViewById(R.id.list_view_ll).setVisibility(View.VISIBLE);
			// Rows are appended without clearing list_view, so a second app-list response adds its
			// rows after the existing ones.
			for(int i=0;i<dataArray.length();i++){
				AppItemView appItemView = new AppItemView(this);
				// If reading a row's JSON fails, the row is still added, but it may be partly
				// filled and has no download listener.
				try {
					JSONObject jo = dataArray.getJSONObject(i);
					appItemView.setAllData(jo);
					String appId = PermissionUtil.getJsonString(jo, "RecAppId");
					String packageName = PermissionUtil.getJsonString(jo, "RecAppPackageName");
					String url = PermissionUtil.getJsonString(jo, "RecAppUrl");
					appItemView.setDownloadOnClickListener(new DownloadClickListener(RecommendAppActivity.this,appId,packageName,url));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the first row hides its top separator line.
				if(i==0)
					appItemView.setTopLineVisibility(false);
				listView.addView(appItemView);
			}
		}else{
			findViewById(R.id.no_data).setVisibility(View.VISIBLE);
			findViewById(R.id.list_view_ll).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true only when getPackageInfo finds the package; NameNotFoundException maps to
	 * false.
	 */
	private boolean isPackageInstalled(String packagename) {         
	    PackageManager pm = this.getPackageManager();
	    boolean installed = false;         
	    try {
	        pm.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);         
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}

	@Override
	public void handle(Object result, MessageType mt) {

		try {

			if (result instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse) result;
				JSONObject jo = sr.getResponse();
				// A missing success flag throws a JSONException, which is caught at the end, so
				// the response is ignored.
				boolean isSuccess = jo.getBoolean(ServerResponse.IS_SUCCESS);
				if (isSuccess) {
					if ("SystemConfig.GetRecommendAppList".equals(sr
							.getAction())) {
						JSONArray dataArray = null;
						// A successful reply with no result block looks the same as an empty list.
						if (sr.getResponse().has(ServerResponse.RESULT)) {
							JSONObject joResult = sr.getResponse().getJSONObject(ServerResponse.RESULT);
							dataArray = joResult.getJSONArray("Data");
							showAppList(dataArray);
						}else{
							findViewById(R.id.no_data).setVisibility(View.VISIBLE);
							findViewById(R.id.list_view_ll).setVisibility(View.GONE);
						}
					}else if("SystemConfig.GetActivityList".equals(sr
							.getAction())){
						JSONArray resultArray = null;
						JSONArray dataArray = null;
						if (sr.getResponse().has(ServerResponse.RESULT)) {
							JSONObject joResult = sr.getResponse().getJSONObject(ServerResponse.RESULT);
							resultArray = joResult.getJSONArray("Data");
							// An empty Data array leaves the banner as it was and starts no timer.
							if(resultArray != null && resultArray.length() > 0 ){
								dataArray = new JSONArray();
								// the banner shows at most five entries
								if(resultArray.length() > 5){
									for(int i=0;i<5;i++){
										dataArray.put(resultArray.getJSONObject(i));
									}
								}else{
									dataArray = resultArray;
								}
								bannerView.setVisibility(View.VISIBLE);
								bannerView.setData(dataArray);
								
								// Every successful activity-list response replaces the banner timer
								// with a new one that fires at once and then every 5000 ms.
								startBannerTimer();
							}
						}
					}
				} else {
					String action = sr.getAction();
					// A failed click record stays silent; any other failed action shows the
					// server's message in a dialog.
					if(!"SystemConfig.RecommendAppClickRecord".equals(action)){
						String message = jo.getString(ServerResponse.MESSAGE);
 						this.sendMessageToActivity(message, MessageType.SHOW_DIALOG);
					}
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private Timer bannerTimer = null;

	/**
	 * The previous timer is cancelled first, so only one task advances the banner at a time.
	 */
	private void startBannerTimer(){
		if (bannerTimer != null)
			bannerTimer.cancel();
		bannerTimer = new Timer();
		bannerTimer.schedule(new BannerTimerTask(RecommendAppActivity.this), 0,5000);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer before super.onDestroy stops further ticks from posting work to a
		// destroyed activity.
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_app);

		initView();

	}

	/**
	 * An app's download button: an installed app opens, any other is fetched from its address. The
	 * click is recorded with the server.
	 */
	static class DownloadClickListener implements View.OnClickListener {
		RecommendAppActivity activity;
		String appId;
		String packageName;
		String url;

		DownloadClickListener(RecommendAppActivity activity, String appId, String packageName, String url) {
			this.activity = activity;
			this.appId = appId;
			this.packageName = packageName;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			try {
				// The click is recorded before launching, whatever happens with the launch.
				activity.recommendService.recordAppClick(appId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The launch intent can be null even for an installed package that has no launcher
			// activity, and that case falls back to the URL.
			Intent intent = activity.isPackageInstalled(packageName)
					? activity.getPackageManager().getLaunchIntentForPackage(packageName) : null;
			if (intent == null)
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				ToastUtil.show(activity, "无法打开下载地址", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Turns the banner to its next page; stops with the screen.
	 */
	static class BannerTimerTask extends TimerTask {
		RecommendAppActivity activity;

		BannerTimerTask(RecommendAppActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Lets the task end itself if the activity is finishing but onDestroy has not yet
			// cancelled the timer.
			if (activity.isFinishing()) {
				cancel();
				return;
			}
			// Timer runs on its own thread, so the view change is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.bannerView.autoAdvance();
				}
			});
		}
	}
}
