/*
 * Shows the about and customer-service screen: the app version, contact rows, an optional
 * dedicated service contact, and an entry for data initialization. onCreate sets the layout and
 * then calls initView once. initView decides which rows are visible and what the title and labels
 * say, based on PermissionUtil.getVersionType(), AppSession.canInitialize(), the session's service
 * name and number, and the inherited login_flag. Taps are routed by view id in onClick to
 * activities named by intent actions, to a phone call, or to a chat URI. Feedback taps go to a
 * separate static listener.
 */
package com.obbedor.wise.seller.activity.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Must run after setContentView(R.layout.about), because every lookup here expects views from
	 * that layout to exist.
	 */
	private void initView() {
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		TextView version = (TextView) this.findViewById(R.id.version_no);
		// The version name gets a "V" prefix, so a version name of 2.1.0 is shown as "V2.1.0".
		version.setText("V" + ToastUtil.getVersionName(this));
		
					
			// Only when the version type is not 2 and the session can initialize does the screen
			// show the paid contact number and make ll_init clickable. The other two paths show
			// the free number and hide the whole init area, so ll_init gets no listener there.
			if(2!=PermissionUtil.getVersionType()) {
				if(AppSession.getInstance().canInitialize()){
					((TextView) this.findViewById(R.id.tv_link_qq)).setText(getString(R.string.link_qq));
					findViewById(R.id.ll_init).setOnClickListener(this);
				}else{
					((TextView) this.findViewById(R.id.tv_link_qq)).setText(getString(R.string.free_link_qq));
					
					findViewById(R.id.ll_init_area).setVisibility(View.GONE);
				}
				  
			}else{
				((TextView) this.findViewById(R.id.tv_link_qq)).setText(getString(R.string.free_link_qq));
				
				findViewById(R.id.ll_init_area).setVisibility(View.GONE);
			}
		    
		  
		// A non-empty service name switches the screen to the dedicated-service form. Its number
		// row is shown only when a number is also present and the inherited login_flag is false.
		if (StringUtils.isNotEmpty(AppSession.getInstance().getServiceName())) {
			titleBar.setTitle("专属客服");
			((TextView) this.findViewById(R.id.service_name)).setText("专属客服：" + AppSession.getInstance().getServiceName());
			if (StringUtils.isNotEmpty(AppSession.getInstance().getServiceNumber()) && !super.login_flag) {
				this.findViewById(R.id.service_line).setVisibility(View.VISIBLE);
				this.findViewById(R.id.service_ll).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.serviceNumber)).setText(AppSession.getInstance().getServiceNumber());
			} else {
				this.findViewById(R.id.service_line).setVisibility(View.GONE);
				this.findViewById(R.id.service_ll).setVisibility(View.GONE);
			}
		} else {

			// With no service name, the title turns generic and the name, phone and service-number
			// rows are all hidden, leaving only the relabelled contact row.
			titleBar.setTitle("联系客服");
			this.findViewById(R.id.service_name).setVisibility(View.GONE);
			this.findViewById(R.id.kefu_line).setVisibility(View.GONE);
			this.findViewById(R.id.phone_ll).setVisibility(View.GONE);
			this.findViewById(R.id.ll_phone_line).setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.tv_qq_label)).setText("客服QQ");
			this.findViewById(R.id.service_line).setVisibility(View.GONE);
			this.findViewById(R.id.service_ll).setVisibility(View.GONE);
		}

		// Listeners are set whatever the visibility chosen above; a row set to GONE cannot receive
		// taps.
		this.findViewById(R.id.phone_ll).setOnClickListener(this);
		this.findViewById(R.id.version).setOnClickListener(this);
		this.findViewById(R.id.qq_ll).setOnClickListener(this);
		((LinearLayout) this.findViewById(R.id.yijian_ll)).setOnClickListener(new FeedbackClickListener(this));
	}

	@Override
	public void handle(Object obj, MessageType type) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about);
		this.initView();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		// The version, phone and chat cases catch any launch failure, such as no app handling the
		// intent, and only print the stack trace, so the screen stays as it is.
		switch(v.getId()) {
		case R.id.version:
			try {
				intent = new Intent();
				intent.setAction(IntentActions.VERSION_INFO);
				this.startActivity(intent);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			break;
		case R.id.phone_ll:
			try {
				// ACTION_CALL places the call directly with the number from the link_phone
				// resource; the platform throws a SecurityException without call permission, which
				// the catch absorbs.
				this.startActivity(new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + getString(R.string.link_phone))));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.qq_ll:
			Intent i = null;
			
			String qq = "";
			
			// Version type 2, or a session that cannot initialize, uses the free QQ number in the
			// chat URI, matching the number shown on screen. Otherwise the paid number is used.
			if(2==PermissionUtil.getVersionType() || !AppSession.getInstance().canInitialize())
				qq = "mqqwpa://im/chat?chat_type=wpa&uin="+getString(R.string.free_link_qq);
			else
				qq= "mqqwpa://im/chat?chat_type=wpa&uin="+getString(R.string.link_qq);
	        // A custom-scheme URI only resolves if an installed app handles it; otherwise
	        // startActivity throws and the catch below swallows it.
	        i = new Intent(Intent.ACTION_VIEW, Uri.parse(qq));
	        
	        try {
	        	this.startActivity(i);
	        }
			catch(Exception e) {
				e.printStackTrace();
			}
			break;
		// Reachable only when initView registered this listener, meaning the version type is not 2
		// and the session can initialize.
		case R.id.ll_init:
				intent = new Intent();
				intent.setAction(IntentActions.INIT_DATA);
				this.startActivity(intent);
			break;
		}
	}

	/**
	 * 意见反馈
	 */
	static class FeedbackClickListener implements View.OnClickListener {
		AboutActivity activity;

		FeedbackClickListener(AboutActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The intent carries only an action string, so the system resolves the target
			// implicitly.
			activity.startActivity(new Intent(IntentActions.FEEDBACK));
		}
	}
}
