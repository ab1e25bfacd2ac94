/*
 * Turns JPush custom messages into a single status-bar notice. onReceive reads productversion,
 * type and content from the message's extra JSON into the three fields. When both type and content
 * are non-empty and push has been turned on through setPushOpened, it routes type 1 to
 * showActivityNotification and type 2 to showLoginNotification. Both builders read the fields,
 * cancel and re-post under the same notification id so a newer notice replaces an older one, and
 * pick the package, launch target and icon from productVersion.
 */
package com.obbedor.app.core.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver{
	/**
	 * Defaults used when the extra JSON lacks a key: version "1" selects the base package, and an
	 * empty type or content keeps onReceive from posting anything.
	 */
	String productVersion = "1" ;
	String pushType = "" ;
	String pushContent = ""; 
	
	/**
	 * Stored with a synchronous commit under "IsOpened" in the default shared preferences, the
	 * same key isPushOpened reads.
	 */
	public static void setPushOpened(Context context,boolean b){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor settings = prefs.edit();
		settings.putBoolean("IsOpened", b); //是否已启用推送
		settings.commit();
	}
	
	/**
	 * Reports false until setPushOpened has stored a value, so push stays off by default.
	 */
	public static boolean isPushOpened(Context context){
		boolean opened = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs.contains("IsOpened")){
			opened = prefs.getBoolean("IsOpened", false);
		}
		
		return opened;
	}
	
	/**
	 * Posts the login reminder, which always opens the Splash launcher activity of the package
	 * matching productVersion: "2" and "3" pick their own packages, and any other value picks the
	 * base package.
	 */
	private void showLoginNotification(Context context){
    	LogUtil.logTagged("JPush","开始处理通知");
		NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		// 取消通知
		notificationmanager.cancel(165191050);
		Intent notificationintent = new Intent();
		
		ComponentName comName;
		if("2".equals(productVersion)){
			comName = new ComponentName("com.obbedor.wise.seller.manystores", "com.obbedor.wise.seller.activity.Splash") ;
		}else if("3".equals(productVersion)){//免费版
			comName = new ComponentName("com.obbedor.wise.seller.free", "com.obbedor.wise.seller.activity.Splash") ;
		}else{
			comName = new ComponentName("com.obbedor.wise.seller", "com.obbedor.wise.seller.activity.Splash") ;
		}
		Intent	notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setComponent(comName);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// With request code 1 and no update flag (immutable, as Android 12 and later require), an
		// existing PendingIntent with the same action, component and categories is reused. Extras
		// are not part of that match.
		PendingIntent contentItent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		CharSequence appName = pushContent;
		CharSequence appContent = "点击查看" ; 
		long when = System.currentTimeMillis();
		// The icon choice differs from the component choice above: "1" and "2" get their own
		// icons, while "3" and every other value get the free icon.
		Notification notification;
		if("2".equals(productVersion)){
			notification = new Notification(R.drawable.ic_launcher_manystores,appName,when);
		}else if("1".equals(productVersion)){
			notification = new Notification(R.drawable.ic_launcher,appName,when);
		}else{
			notification = new Notification(R.drawable.ic_launcher_free,appName,when);
		}
		notification.defaults=Notification.DEFAULT_SOUND;
		// Only the icon of the notification built above is kept; the builder creates a new
		// notification, so the defaults set on the old one are set again here.
		notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(appName).setWhen(when)
				.setDefaults(Notification.DEFAULT_SOUND).setContentTitle(appName).setContentText(appContent).setContentIntent(contentItent).build();
		// Assignment replaces every flag with auto-cancel, so a tap both opens the target and
		// removes the notice.
		notification.flags = Notification.FLAG_AUTO_CANCEL; 
		// Reusing the id that both builders cancel first keeps at most one push notice from this
		// receiver on screen.
		notificationmanager.notify(165191050, notification);
    }
	
	/**
	 * Posts the activity notice. For each productVersion the target depends on app state: a
	 * logged-in user in the matching build goes to the report screen with Type 408, a user whose
	 * current base activity's text contains the LoginActivity class name goes to the login screen
	 * with IsPush, and anyone else gets that package's Splash launcher with IsPush.
	 */
	private void showActivityNotification(Context context){
		NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		// 取消通知
		notificationmanager.cancel(165191050);
		Intent notificationintent = new Intent();
		
		if("2".equals(productVersion)){
			// The build is matched by the product_type string resource: version "2" needs "1",
			// version "3" needs "2" and any other version needs "0"; a mismatch falls through to
			// the Splash branch.
			if(BaseActivity.baseAct!=null&&LoginActivity.isLogin && "1".equals(context.getResources().getString(R.string.product_type))){
				notificationintent.putExtra("Type", 408);
				notificationintent.putExtra("productversion", productVersion);
				// This intent and the login one name only an action, so Android resolves the
				// activity from whatever declares that action.
				notificationintent.setAction("com.obbedor.wise.seller.manystores.action.ReportActivity");
			}else if(BaseActivity.baseAct!=null&&BaseActivity.baseAct.toString().contains(LoginActivity.class.getSimpleName()) && "1".equals(context.getResources().getString(R.string.product_type))){//登录界面消息
				notificationintent.putExtra("IsPush", true);
				notificationintent.putExtra("productversion", productVersion);
				notificationintent.setAction("com.obbedor.wise.seller.manystores.action.Login");
			}else{
				notificationintent= new Intent(Intent.ACTION_MAIN);
				notificationintent.setComponent(  
		                new ComponentName("com.obbedor.wise.seller.manystores", "com.obbedor.wise.seller.activity.Splash")) ;
				notificationintent.putExtra("IsPush", true);
				notificationintent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
		}else if("3".equals(productVersion)){//免费版
			if(BaseActivity.baseAct!=null&&LoginActivity.isLogin && "2".equals(context.getResources().getString(R.string.product_type))){
				notificationintent.putExtra("Type", 408);
				notificationintent.putExtra("productversion", productVersion);
				notificationintent.setAction("com.obbedor.wise.seller.free.action.ReportActivity");
			}else if(BaseActivity.baseAct!=null&&BaseActivity.baseAct.toString().contains(LoginActivity.class.getSimpleName()) && "2".equals(context.getResources().getString(R.string.product_type))){//登录界面消息
				notificationintent.putExtra("IsPush", true);
				notificationintent.putExtra("productversion", productVersion);
				notificationintent.setAction("com.obbedor.wise.seller.free.action.Login");
			}else{
				notificationintent= new Intent(Intent.ACTION_MAIN);
				notificationintent.setComponent(  
		                new ComponentName("com.obbedor.wise.seller.free", "com.obbedor.wise.seller.activity.Splash")) ;
				notificationintent.putExtra("IsPush", true);
				notificationintent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
		}else{
			if(BaseActivity.baseAct!=null&&LoginActivity.isLogin && "0".equals(context.getResources().getString(R.string.product_type))){
				notificationintent.putExtra("Type", 408);
				notificationintent.putExtra("productversion", productVersion);
				notificationintent.setAction("com.obbedor.wise.seller.action.ReportActivity");
			}else if(BaseActivity.baseAct!=null&&BaseActivity.baseAct.toString().contains(LoginActivity.class.getSimpleName()) && "0".equals(context.getResources().getString(R.string.product_type))){//登录界面消息
				notificationintent.putExtra("IsPush", true);
				notificationintent.putExtra("productversion", productVersion);
				notificationintent.setAction("com.obbedor.wise.seller.action.Login");
			}else{
				notificationintent= new Intent(Intent.ACTION_MAIN);
				notificationintent.setComponent(  
		                new ComponentName("com.obbedor.wise.seller", "com.obbedor.wise.seller.activity.Splash")) ;
				notificationintent.putExtra("IsPush", true);
				notificationintent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
		}
		
		// Same request code 1 as the login notice, so the PendingIntent matching rule noted there
		// applies to these intents too.
		PendingIntent contentItent = PendingIntent.getActivity(context, 1, notificationintent, PendingIntent.FLAG_IMMUTABLE);
		CharSequence appName = pushContent;
		CharSequence appContent = "点击查看" ; 
		long when = System.currentTimeMillis();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		int month = yesterday.get(Calendar.MONTH) + 1;
		yesterday.get(Calendar.DAY_OF_MONTH);
		Notification notification;
		if("2".equals(productVersion)){
			notification = new Notification(R.drawable.ic_launcher_manystores,appName,when);
		}else if("1".equals(productVersion)){
			notification = new Notification(R.drawable.ic_launcher,appName,when);
		}else{
			notification = new Notification(R.drawable.ic_launcher_free,appName,when);
		}
		notification.defaults=Notification.DEFAULT_SOUND;
		notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(appName).setWhen(when)
				.setDefaults(Notification.DEFAULT_SOUND).setContentTitle(appName).setContentText(appContent).setContentIntent(contentItent).build();
		notification.flags = Notification.FLAG_AUTO_CANCEL; 
		notificationmanager.notify(165191050, notification);
	}
	
	/**
	 * Only JPush custom-message broadcasts are handled; every other action is logged and ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		LogUtil.logTagged("JPush","接受到推送的信息");
		LogUtil.logTagged("JPush",JPushInterface.ACTION_MESSAGE_RECEIVED);
		LogUtil.logTagged("JPush",intent.getAction());
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) 
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null){
				if(bundle.containsKey(JPushInterface.EXTRA_EXTRA)){
					try {
						// The extra is a JSON string, and each of the three keys overwrites its
						// field only when present. A malformed string is printed by
						// printStackTrace, and the fields keep their earlier values, which the
						// checks below then use.
						JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
						if(jsonObject != null && jsonObject.has("productversion")){
							productVersion = jsonObject.getString("productversion");
						}
						if(jsonObject != null && jsonObject.has("type")){
							pushType = jsonObject.getString("type");
						}
						if(jsonObject != null && jsonObject.has("content")){
							pushContent = jsonObject.getString("content");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			LogUtil.logTagged("JPush","pushType="+pushType);
			LogUtil.logTagged("JPush","content="+pushContent);
			LogUtil.logTagged("JPush","ishasopendap="+isPushOpened(context));
			// All three conditions must hold. Example: type "2", content "Sale" and push turned
			// on, with no user logged in, posts the login notice.
			if(StringUtils.isNotEmpty(pushType) && StringUtils.isNotEmpty(pushContent) && isPushOpened(context))
			{
				// The type must be a decimal integer string; values other than 1 and 2 post
				// nothing.
				switch (Integer.parseInt(pushType)) {
					case 1:
						showActivityNotification(context);
						break;
					case 2 ://未登录时才弹出
						// This test reads BaseActivity.isLogin, while the activity notice reads
						// LoginActivity.isLogin.
						if(!BaseActivity.isLogin){
							showLoginNotification(context);
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
}
