/*
 * Lets the user set a picture password by drawing a pattern twice. initViews reads IsFromLogin to
 * decide which button shows: from login, only the button that goes to the home screen; otherwise,
 * only the button that closes the screen. PatternListener drives a two-step state: the first
 * drawing is stored as text and a repeat is asked for, then a matching second drawing is saved
 * under the current user id and the screen finishes with result 5, while a mismatch sends it back
 * to step 1. Nine pointer images mirror the most recently added cell and are reset when a drawing
 * starts or is cleared.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.LocalUser;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.views.LockPatternView;
import com.obbedor.wise.seller.views.PatternPasswordStore;

public class SetPicPasswordActivity extends BaseActivity {

	Context context;
	AppRecommendService recommendService = null;
	
	private PatternPasswordStore patternStore;
	
	TextView tipTextView = null;
	
	/**
	 * 1 means waiting for the first drawing and 2 means waiting for the confirmation; only
	 * PatternListener changes it.
	 */
	int step = 1;
	
	/**
	 * Holds the text form from PatternPasswordStore.toText, and the confirmation is compared to it
	 * with equals.
	 */
	String firstPattern = "";
	
	String secondPattern = "";
	
	boolean fromLogin = false;
	
	private void initViews() {
		patternStore = new PatternPasswordStore(context);
		tipTextView = (TextView)findViewById(R.id.pic_tip);
		
		fromLogin = getIntent().getBooleanExtra("IsFromLogin", false);
		
		Button btnLeft = (Button)findViewById(R.id.btnLeft);
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnLeft.setOnClickListener(new LeftButtonClickListener(SetPicPasswordActivity.this));
		btnRight.setOnClickListener(new RightButtonClickListener(SetPicPasswordActivity.this));
		
		if(fromLogin){
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.VISIBLE);
		}else{
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.GONE);
		}
		lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
		lockPatternView.setOnPatternListener(new PatternListener(SetPicPasswordActivity.this));

	}
	
	LockPatternView lockPatternView;
	
	/**
	 * Reads only the last byte, and cell indices 0 to 8 map to pointer1 to pointer9; for example,
	 * the pattern {4,0,8} highlights pointer9. Earlier pointers stay highlighted until
	 * resetPointers runs.
	 */
	final void highlightPointer(byte[] pattern){
		ImageView imageView = null;
		switch (pattern[pattern.length - 1]) {
			case (0):
				imageView = (ImageView)findViewById(R.id.pointer1);
				break;
			case (1):
				imageView = (ImageView)findViewById(R.id.pointer2);
				break;
			case (2):
				imageView = (ImageView)findViewById(R.id.pointer3);
				break;
			case (3):
				imageView = (ImageView)findViewById(R.id.pointer4);
				break;
			case (4):
				imageView = (ImageView)findViewById(R.id.pointer5);
				break;
			case (5):
				imageView = (ImageView)findViewById(R.id.pointer6);
				break;
			case (6):
				imageView = (ImageView)findViewById(R.id.pointer7);
				break;
			case (7):
				imageView = (ImageView)findViewById(R.id.pointer8);
				break;
			case (8):
				imageView = (ImageView)findViewById(R.id.pointer9);
				break;
		}
		imageView.setImageResource(R.drawable.pointer_s);
	}
	
	/**
	 * Returns all nine pointers to the normal drawable.
	 */
	final void resetPointers(){
		((ImageView)findViewById(R.id.pointer1)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer2)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer3)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer4)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer5)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer6)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer7)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer8)).setImageResource(R.drawable.pointer_n);
		((ImageView)findViewById(R.id.pointer9)).setImageResource(R.drawable.pointer_n);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pic_password);
		// This must come before initViews, which builds patternStore from context.
		this.context = this;
		initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes in either mode without setting a result and, unlike the skip button, opens
		// no home screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return false;
	}

	/**
	 * "取消": leaves the picture password as it was.
	 */
	static class LeftButtonClickListener implements View.OnClickListener {
		SetPicPasswordActivity activity;

		LeftButtonClickListener(SetPicPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * "跳过" after login: goes on to the main screen without a picture password.
	 */
	static class RightButtonClickListener implements View.OnClickListener {
		SetPicPasswordActivity activity;

		RightButtonClickListener(SetPicPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Finishing after starting HOME keeps this screen from staying under the home screen
			// in the back stack.
			activity.startActivity(new Intent(IntentActions.HOME));
			activity.finish();
		}
	}

	/**
	 * The pattern is drawn twice; when both agree it is saved for the user and the screen answers
	 * result 5 (SettingActivity then turns the picture password on).
	 */
	static class PatternListener implements LockPatternView.OnPatternListener {
		SetPicPasswordActivity activity;

		PatternListener(SetPicPasswordActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPatternStart() {
			activity.resetPointers();
		}

		@Override
		public void onPatternCleared() {
			activity.resetPointers();
		}

		@Override
		public void onPatternCellAdded(byte[] pattern) {
			activity.highlightPointer(pattern);
		}

		@Override
		public void onPatternDetected(byte[] pattern) {
			String text = PatternPasswordStore.toText(pattern);
			// The first drawing is only remembered; nothing is saved until it is confirmed.
			if (activity.step == 1) {
				activity.firstPattern = text;
				activity.step = 2;
				activity.tipTextView.setText("请再次绘制图案确认");
				activity.lockPatternView.clearPattern();
			} else if (text.equals(activity.firstPattern)) {
				activity.secondPattern = text;
				// The raw pattern bytes are stored, not the text form, and they are keyed by the
				// current user's id.
				activity.patternStore.savePattern(pattern, LocalUser.getInstance().getUserId());
				ToastUtil.show(activity, "图案密码设置成功", Toast.LENGTH_SHORT);
				// The result is set before finish so that the caller receives 5.
				activity.setResult(5);
				activity.finish();
			} else {
				// A mismatch throws away the first drawing, so the user must draw twice again; for
				// example, {0,1,2} followed by {0,1,5} goes back to step 1.
				activity.step = 1;
				activity.firstPattern = "";
				activity.tipTextView.setText("两次绘制的图案不一致，请重新绘制");
				// Unlike step 1, which clears the view, the wrong pattern stays visible here.
				activity.lockPatternView.showWrong();
			}
		}
	}
}
