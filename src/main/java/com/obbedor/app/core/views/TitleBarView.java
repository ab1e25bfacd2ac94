/*
 * A title bar with a back button, up to three right buttons, a search box, and share and menu
 * popups. The two-argument constructor inflates the layout, caches the child views and wires the
 * back, clear and search-text listeners. Screens then set the title and buttons through many alias
 * methods, which end in setRightFirstButton, setRightSecondButton or setRightThirdButton.
 * setSearchMode swaps the title for the search box and uses the rightSecondShown and
 * rightThirdShown flags to hide and later restore only the buttons that were set. The share items
 * build their text from static fields of SendBillActivity and report results through the share
 * handler or a toast.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TitleBarView extends RelativeLayout implements Handler.Callback{

	/**
	 * Set by setShareHandler. When it is null, share results are shown as toasts instead of being
	 * sent as messages.
	 */
	Handler handler;
	Context context;
	/**
	 * The same object as context, cast in the constructor, so this view must be inflated inside an
	 * Activity.
	 */
	Activity activity;
	EditText searchEditText;
	LinearLayout clearLayout;
	private LinearLayout firstLayout;
	private LinearLayout secondLayout;
	private LinearLayout thirdLayout;
	private TextView titleText;
	private TextView titleBackText;
	
	private ImageView menuIcon;
	private ImageView titleBackIcon = null;
	private RelativeLayout searchLayout;
	/**
	 * The back button area. The two public names below point to this same layout object.
	 */
	public LinearLayout backLayout;
	/** The back button (btnLeft) under the names some screens use. */
	public LinearLayout leftLayout, btnLeft;
	/**
	 * 是否在搜索界面
	 */
	boolean searchShowing = false;
	/**
	 * Set once a button is configured and never cleared, so setSearchMode knows to hide it and
	 * later show it again. A layout hidden by setBtnRightSecond(false) or setBtnRightThird(false)
	 * therefore reappears when search closes.
	 */
	private boolean rightSecondShown = false;		//是否有第2个功能按钮
	private boolean rightThirdShown = false;		//是否有第3个功能按钮
	
	/**
	 * Set by setMenuEnabled. setSearchMode restores the menu icon on leaving search only when this
	 * is true.
	 */
	boolean menuIconEnabled = false;
	
	/**
	 * Shared by the share popup and the third button's menu popup, so it holds whichever was shown
	 * last. The menu listeners test it to decide between dismissing and opening.
	 */
	public PopupWindow popupWindow = null;
	public View popupView = null;

    /**
     * Inflates nothing and leaves every view field null, so only the two-argument constructor
     * yields a usable bar.
     */
    public TitleBarView(Context context) {
        super(context);
    }

    public TitleBarView(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        // Throws ClassCastException when the context is not an Activity.
        activity = (Activity)this.context;
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.title_bar, this, true);

        firstLayout = (LinearLayout) this.findViewById(R.id.ll_first);
		secondLayout = (LinearLayout) this.findViewById(R.id.ll_second);
		thirdLayout = (LinearLayout) this.findViewById(R.id.ll_third);
		firstLayout.setAddStatesFromChildren(true);//提供按下效果
		secondLayout.setAddStatesFromChildren(true);//提供按下效果
		thirdLayout.setAddStatesFromChildren(true);//提供按下效果

        searchEditText = (EditText) this.findViewById(R.id.top_search);
        searchLayout = (RelativeLayout) this.findViewById(R.id.ll_top_search);
        titleText = (TextView) this.findViewById(R.id.txtTitle);
        clearLayout = (LinearLayout) this.findViewById(R.id.btnClear);
		backLayout = (LinearLayout) this.findViewById(R.id.btnLeft);
		// Both public aliases refer to backLayout itself, so a listener set through any of the
		// three names replaces the back behaviour for all of them.
		leftLayout = btnLeft = backLayout;
		menuIcon = (ImageView) this.findViewById(R.id.menu_icon);
		titleBackText = (TextView) this.findViewById(R.id.txtTitleBack);
		titleBackIcon = (ImageView) this.findViewById(R.id.iv_title_back);

        backLayout.setOnClickListener(new TitleBarBackClickListener(this,context));
        // A long press shows a fixed tip under the back button. No WindowManager is passed here,
        // so the tip's position is not clamped to the screen width.
        this.findViewById(R.id.btnLeft).setOnLongClickListener(new TitleBarBackLongClickListener(this));
        
        //清空点击事件
        clearLayout.setOnClickListener(new TitleBarSearchClearClickListener(this));
		//输入框text值改变处理
        TextWatcher textWatcher = new TitleBarSearchTextWatcher(this);
        searchEditText.addTextChangedListener(textWatcher);

    }
    
	private void showToast(int x, int y, String content, boolean isFirst)
	{
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast, null);
		TextView txtContent = ((TextView) layout.findViewById(R.id.toast_text));
		txtContent.setText(content);

		Toast toast = new Toast(context.getApplicationContext());
		if (isFirst)
		{
			toast.setGravity(Gravity.LEFT | Gravity.TOP, x, y);
		}
		else
		{
			toast.setGravity(Gravity.LEFT | Gravity.TOP, x, y);
		}

		toast.setDuration(1000);
		
		toast.setView(layout);
		toast.show();
		
	}
	
	/**
	 * 显示notification
	 * @param delay 延时后取消通知
	 * @param content
	 */
	private void showNotification(long delay, final String content) {
		// Any failure here is printed and swallowed, so the share goes on without the
		// notification.
		try {
			Context app = getContext().getApplicationContext();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id: cancelling it first makes each new share notification replace the
			// previous one rather than stack beside it.
			final int id = 165191050;
			nm.cancel(id);
			
			long when = System.currentTimeMillis();
			// Wraps an empty Intent as the content intent. FLAG_AUTO_CANCEL below makes a tap
			// dismiss the notification.
			PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new Notification.Builder(app).setSmallIcon(R.drawable.title_share_btn).setTicker(content).setWhen(when)
					.setContentTitle(getContext().getString(com.obbedor.wise.seller.R.string.app_name)).setContentText(content).setContentIntent(pi).build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(id, notification);
			
			// With a positive delay, a message with what 3, carrying the manager and the id, comes
			// back to handleMessage after that many milliseconds and cancels the notification. A
			// delay of 0 or less leaves the notification until it is tapped or replaced.
			if (delay > 0) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = nm;
				msg.arg1 = id;
				UIHandler.sendMessageDelayed(msg, delay, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    
    public LinearLayout getBackLinearLayout(){
    	return backLayout;
    }
    
    /**
     * 设置分享Handler
     * @param mHandler
     */
	public void setShareHandler(Handler mHandler)
	{
		this.handler = mHandler;
	}
    
    /**
     * 设置右侧第一个按钮
     * @param imgid
     * @param onClickListener
     */
    /** setRightFirstButton under the name the sale screen uses. */
    public void setBtnRight(int imgid, View.OnClickListener onClickListener, String tips) {
        // Delegates to setRightFirstButton, including its rule of hiding the area when imgid is 0
        // or the listener is null.
        setRightFirstButton(imgid, onClickListener, tips);
    }

    public void setRightFirstButton(int imgid, View.OnClickListener onClickListener,String tips)
    {
    	ImageButton btn = (ImageButton) findViewById(R.id.btnRightFirst);
    	
    	// An image id of 0 or a null listener hides the first button area instead of configuring
    	// it. The second and third setters have no such check.
    	if(imgid != 0 && onClickListener != null)
    	{
    		setupRightButton(btn, imgid, onClickListener, firstLayout, tips);
    	}
    	else
    	{
			firstLayout.setVisibility(View.GONE);
    	}
    }
	
	
	public void addRightButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightFirstButton(imgid, onClickListener, tips);
	}

	public void setRightButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightFirstButton(imgid, onClickListener, tips);
	}

	public void setSearchButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightFirstButton(imgid, onClickListener, tips);
	}

	public void setFilterButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightSecondButton(imgid, onClickListener, tips);
	}

	/** Opens the search box with the hint set before. */
	public void showSearch() {
		// Reuses the hint currently in the box, or an empty one when none is set, before opening
		// search mode.
		setSearchMode(true, searchEditText.getHint() == null ? "" : searchEditText.getHint().toString());
	}

	/** The keyboard's search (or enter) key in the search box runs the listener. */
	public void setOnSearchListener(final View.OnClickListener onSearchListener) {
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				// A hardware enter key sends both a down and an up event, and ignoring all but
				// ACTION_DOWN runs the listener once per press. A null event comes from the
				// keyboard's action button and does run the listener.
				if (event != null && event.getAction() != android.view.KeyEvent.ACTION_DOWN)
					return true;
				onSearchListener.onClick(v);
				// Returning true marks the action handled, so the editor does not apply its own
				// default handling for it.
				return true;
			}
		});
	}

	public String getSearchText() {
		return getSearchValue();
	}

	public void addSecondRightButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightSecondButton(imgid, onClickListener, tips);
	}

	/** Other names the screens use for the first and second right buttons. */
	public void setFirstRightButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightFirstButton(imgid, onClickListener, tips);
	}

	public void setSecondRightButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightSecondButton(imgid, onClickListener, tips);
	}

	public void addRightSecondButton(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightSecondButton(imgid, onClickListener, tips);
	}

	public void setBtnRightFirst(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightFirstButton(imgid, onClickListener, tips);
	}

	public void setBtnRightSecond(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightSecondButton(imgid, onClickListener, tips);
	}

	public void setBtnRightThird(int imgid, View.OnClickListener onClickListener, String tips) {
		setRightThirdButton(imgid, onClickListener, tips);
	}

	/** Readies the sharing SDK for the share popup; the screen stops it when it closes. */
	public void enableShare() {
		// Only starts the SDK. Each share method below starts it again before it asks for a
		// platform.
		ShareSDK.initSDK(context);
	}

	/**
     * 设置右侧第二个按钮
     * @param imgid
     * @param onClickListener
     */
    public void setRightSecondButton(int imgid, View.OnClickListener onClickListener,String tips)
    {
    	rightSecondShown = true;
    	ImageButton btn = (ImageButton) findViewById(R.id.btnRightSecond);
    	// Unlike the first button, an image of 0 or a null listener is passed straight to
    	// setupRightButton, and the area is still shown.
    	setupRightButton(btn, imgid, onClickListener, secondLayout, tips);
    }
    
    /**
     * 设置右侧第三个按钮
     * @param imgid
     * @param onClickListener
     * @param tips
     */
	public void setRightThirdButton(int imgid,View.OnClickListener onClickListener,String tips)
	{
		rightThirdShown = true;
		ImageButton btn = (ImageButton) findViewById(R.id.btnRightThird);
		setupRightButton(btn,imgid,onClickListener,thirdLayout,tips);
	}
	
	/**
     * 设置右侧第三个按钮显示菜单
     * 
     * @param imgid
     */
    public void setRightThirdMenu(int imgid,final List setListClickLisnter,final List txMenuList,String tips)
    {
    	rightThirdShown = true;
    	ImageButton btn = (ImageButton) findViewById(R.id.btnRightThird);
    	// Same as setRightThirdButton, except that a click opens or closes a popup menu built from
    	// the two lists instead of calling one listener.
    	setupRightButtonWithMenu(btn,imgid,thirdLayout,setListClickLisnter, txMenuList,tips);
    }
    
    /**
     * 设置右侧按钮显示菜单
     * 
     * @param imgid
     */
    private void setupRightButtonWithMenu(final ImageButton b,final int imgid,final LinearLayout ll,final List setListClickLisnter,final List txMenuList,final String tips)
    {
    	// The button and its layout each get a toggle listener over the same lists, so taps on the
    	// padding behave like taps on the image.
    	ll.setVisibility(View.VISIBLE);
    	b.setBackgroundResource(imgid);
    	ll.setOnClickListener(new TitleBarMenuLayoutClickListener(this,setListClickLisnter,txMenuList));
    	b.setOnClickListener(new TitleBarMenuButtonClickListener(this,setListClickLisnter,txMenuList));
		
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The window manager lets showTipUnder move the tip left so it stays on screen.
		b.setOnLongClickListener(new TitleBarMenuTipsLongClickListener(this,wm,ll,tips));
    }
    
    //设置右按钮监听事件
    private void setupRightButton(final ImageButton b,final int imgid,final View.OnClickListener onClickListener,final LinearLayout ll,final String tips)
    {
        ll.setVisibility(View.VISIBLE); 
        b.setBackgroundResource(imgid);
        b.setOnClickListener(onClickListener);
        // The listener is set on both the button and its layout, so a tap on the area around the
        // image acts the same as a tap on the button.
        ll.setOnClickListener(onClickListener);
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Long press shows the tips text under the layout. Empty tips show nothing.
		b.setOnLongClickListener(new TitleBarButtonTipsLongClickListener(this,wm,ll,tips));
    }
	
	/**
     * 设置标题
     * @param title
     */
    public void setTitle(String title){
        titleText.setText(title);
    }

	/**
	 * 设置顶部图片
	 * @param id
     */
    public void setTitleBackBG(int id){
		titleBackIcon.setImageResource(id);
	}
	public TextView getTxtTitle(){
		return titleText;
	}
	
	public String getSearchValue(){
		return searchEditText.getText().toString();
	}

	/** Keys of startSearch's data: the search box's hint and the text it opens with. */
	public static final String SearchEditTextHint = "SearchEditTextHint";
	public static final String LastSearchText = "LastSearchText";

	public String getSearchHint(){
		CharSequence hint = searchEditText.getHint();
		return hint == null ? "" : hint.toString();
	}

	/** Opens the search box with data's hint, holding the last searched text. */
	public void startSearch(Activity caller, Map<String, String> data){
		// A missing hint key yields a null hint. A missing text key yields an empty box. data
		// itself must not be null.
		setSearchMode(true, data.get(SearchEditTextHint));
		String last = data.get(LastSearchText);
		searchEditText.setText(last == null ? "" : last);
	}

	public void hideRightBtn(){
		// Hides only the first two right areas. The third keeps its visibility.
		setBtnRightFirst(false);
		setBtnRightSecond(false);
	}

	/***
	 * 显示分享弹出菜单
	 * 
	 */
	public void showSharePopup(){
		popupView = LayoutInflater.from(context).inflate(R.layout.share_popup_window, null);  
		// The last argument makes the window focusable, so it takes touch and key focus while
		// open, and the transparent background below lets an outside tap dismiss it.
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
	        //背景需要先启动,这样点击窗口外部才会消失
	    ColorDrawable cd = new ColorDrawable(0);  
        popupWindow.setBackgroundDrawable(cd);

        // Anchored below the first right button, shifted 30 pixels left and 10 down.
        popupWindow.showAsDropDown(this.findViewById(R.id.btnRightFirst), -30, 10);
        popupView.findViewById(R.id.copy_content).setOnClickListener(shareClickListener);
        popupView.findViewById(R.id.sms).setOnClickListener(shareClickListener);
        popupView.findViewById(R.id.mail).setOnClickListener(shareClickListener);
        popupView.findViewById(R.id.qq).setOnClickListener(shareClickListener);
        popupView.findViewById(R.id.wechat).setOnClickListener(shareClickListener);
       
    }
	
	/**
	 * Field initialisers run before the constructor body, so this listener exists before any share
	 * popup is inflated.
	 */
	private OnClickListener shareClickListener = new TitleBarShareItemClickListener(this);
	
	/**
	 * 分享到邮件
	 */
	final void shareByEmail()
	{
		ShareSDK.initSDK(activity);
		
		Email.ShareParams sp = new Email.ShareParams();
		// Reads static state of SendBillActivity. That screen must have set remarkEdit and the
		// share fields before this runs, or this throws or sends null text.
		String remarkStr = SendBillActivity.remarkEdit.getText();
		// The remark is wrapped and appended only when it is non-empty and the remark field is
		// shown. For the remark A it becomes 。(备注：A)。 and otherwise it adds nothing.
		if(StringUtils.isNotEmpty(remarkStr) && SendBillActivity.remarkShown)
			remarkStr = "。(备注："+remarkStr+")。";
		else
			remarkStr = "";
		
		// The text is the content, a full stop, the password, the optional remark, then the link
		// text.
		String content = SendBillActivity.shareContent + "。"+SendBillActivity.sharePassword + remarkStr + SendBillActivity.shareLinkText;
		sp.title = AppSession.getInstance().getCompanyName() + "电子对账单";
		sp.setAddress("share@mail.example");
		sp.setText(content);
		Platform qq = ShareSDK.getPlatform(activity, Email.NAME);

		// The notification is cancelled after 2000 ms through handleMessage.
		showNotification(2000, "正在启动分享...");
		
		//执行图文分享
		qq.share(sp);
		// Results go to the share listener, which reports them through the handler or a toast.
		qq.setPlatformActionListener(new TitleBarEmailShareListener(this,qq));
	}
	
	/**
	 * 分享到QQ
	 */
	final void shareByQQ()
	{
		ShareSDK.initSDK(activity);

		Platform plat = ShareSDK.getPlatform(activity, QQ.NAME);
		// Checks that the client app is usable before sharing. Otherwise only a toast explains why
		// nothing happens.
		if (plat.isClientValid()) {
			Platform.ShareParams sp = new Platform.ShareParams();
			// This message carries only the password and the link text, with shareUrl as the title
			// link. Unlike the mail and WeChat shares, it includes no remark and no content.
			String content = SendBillActivity.sharePassword+SendBillActivity.shareLinkText;
			sp.setTitle("智慧商贸单据分享");
			sp.setTitleUrl(SendBillActivity.shareUrl);
			
			sp.setText(content);
			sp.setImageUrl("http://app.example/images/logo.png");
			
			plat.share(sp);
			// The notification is cancelled after 3000 ms through handleMessage.
			showNotification(3000, "正在启动分享...");
			plat.setPlatformActionListener(new TitleBarQQShareListener(this,plat));
		} else {
			ToastUtil.showToast(context, context.getString(R.string.qq_client_inavailable),Toast.LENGTH_LONG);
		}
	}
	

	/**
	 * 分享到微信
	 */
	final void shareByWechat()
	{
		ShareSDK.initSDK(activity);

		String remarkStr = SendBillActivity.remarkEdit.getText();
		if(StringUtils.isNotEmpty(remarkStr) && SendBillActivity.remarkShown)
			remarkStr = "。(备注："+remarkStr+")。";
		else
			remarkStr = "";

		String content = SendBillActivity.shareContent +"。"+ SendBillActivity.sharePassword + remarkStr +SendBillActivity.shareLinkText;
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(content);
		// SHARE_TEXT makes this a text-only share, so only the text and title are set.
		sp.setShareType(Platform.SHARE_TEXT);
		sp.setTitle("智慧商贸微信分享");

		Platform wechat = ShareSDK.getPlatform(activity, Wechat.NAME);
		// When the client is not usable, only a toast is shown and no notification is posted.
		if(!wechat.isClientValid()) {
			ToastUtil.showToast(context, context.getString(R.string.wechat_client_inavailable),Toast.LENGTH_LONG);
		}else{
			showNotification(2000, "正在启动分享...");
			wechat.share(sp);
			wechat.setPlatformActionListener(new TitleBarWechatShareListener(this,wechat));
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only what 3, sent by showNotification, is handled here: it cancels the notification
		// whose id travels in arg1. Returning false reports the message as not fully consumed by
		// this callback.
		switch (msg.what) {
			case 3: {
				NotificationManager nm = (NotificationManager) msg.obj;
				if (nm != null) {
					nm.cancel(msg.arg1);
				}
			}
			break;
		}
		return false;
	}

	public void hideSearch(){
		// Clears focus and hides the keyboard before restoring the title. setSearchMode(false, "")
		// sets the flag again and ignores the empty hint.
		this.searchShowing = false;
		this.searchEditText.clearFocus();

		//如果键盘是显示的，则隐藏键盘
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

		setSearchMode(false,"");
	}
	
	/**
	 * 设置搜索界面
	 * @param searchShowing
	 * @param hint
	 */
	public void setSearchMode(boolean searchShowing,String hint){
		// Turning search on shows the box with the hint, shows the title-back text, and hides the
		// title, the menu icon and any configured second or third buttons. Turning it off reverses
		// this. The first right button keeps its visibility in both modes.
		this.searchShowing = searchShowing;
    	if(searchShowing)
    	{
    		searchLayout.setVisibility(View.VISIBLE);
    		// Focus is requested first so getCurrentFocus below returns the search box and the
    		// keyboard opens for it. With no focused view, the keyboard is not shown.
    		searchEditText.requestFocus();
    		
			searchEditText.setHint(hint);
			titleText.setVisibility(View.GONE);
			titleBackText.setVisibility(View.VISIBLE);
			menuIcon.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = activity.getCurrentFocus();
			if(view != null)
				imm.showSoftInput(view, 0);
    		
    		if(rightSecondShown)
    			secondLayout.setVisibility(View.GONE);
    		if(rightThirdShown)
    			thirdLayout.setVisibility(View.GONE);
    	}
    	else
    	{
    		searchLayout.setVisibility(View.GONE);
    		titleText.setVisibility(View.VISIBLE);
			titleBackText.setVisibility(View.GONE);
			// The menu icon comes back only after setMenuEnabled, so bars without a menu never
			// show it.
			if(menuIconEnabled)
				menuIcon.setVisibility(View.VISIBLE);

    		if(rightSecondShown)
    			secondLayout.setVisibility(View.VISIBLE);
    		if(rightThirdShown)
    			thirdLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * 启用菜单图标
     */
	public void setMenuEnabled(){
		this.menuIconEnabled = true;
		// Replaces any click handlers set earlier on the first button and its layout with the
		// sliding-menu toggle. The image and visibility stay as they were.
		ImageButton btn = (ImageButton) findViewById(R.id.btnRightFirst);
		
		LinearLayout firstLinearLayout = (LinearLayout) findViewById(R.id.ll_first);
		firstLinearLayout.setOnClickListener(new TitleBarMenuIconLayoutClickListener(this));
		btn.setOnClickListener(new TitleBarMenuIconButtonClickListener(this));
	}
	
	public boolean getSearchIsShow(){
		return this.searchShowing;
	}
	
	public void setSearchHint(String str){
		searchEditText.setHint(str);
	}
	
	//显示按钮所在布局并设置按钮图片
	private void showButtonImage(final ImageButton btn,final int imgId,final LinearLayout layout)
    {
		// Uses setImageResource, the button's foreground image, while setupRightButton sets the
		// background. A button set both ways shows both images.
		layout.setVisibility(View.VISIBLE);
		btn.setImageResource(imgId);
	}
	
	public void setBtnLeftOnClickListener(OnClickListener onClickListener)
	{
		// Replaces the constructor's back listener, so the screen loses the close-search-first
		// behaviour of the back button.
		this.findViewById(R.id.btnLeft).setOnClickListener(onClickListener);
	}
	
	/**
	 * 是否显示右侧第一个按钮
	 * @param show
	 */
	public void setBtnRightFirst(boolean show){
		if(show)
			firstLayout.setVisibility(View.VISIBLE);
		else
			firstLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 设置右侧第一个按钮背景图片
	 * @param imgid
	 */
	public void setBtnRightFirstBackgroundImg(int imgid){
		// An id of 0 is ignored and the current background stays.
		if(imgid != 0){
			ImageButton firstBtn = (ImageButton) findViewById(R.id.btnRightFirst);
        	firstBtn.setBackgroundResource(imgid);
		}
	}
	/**
	 * 设置右侧第1个按钮显示背景资源
	 * @param resId
	 */
	public void setBtnRightFirstBackgroundResource(int resId){
		ImageButton btn = (ImageButton) findViewById(R.id.btnRightFirst);
		showButtonImage(btn, resId,firstLayout);
	}

	/**
	 * 设置右侧第1个按钮显示点击背景资源
	 * @param resId
	 */
	public void setBtnRightFirstLLBackgroud(int resId){
		// An id of 0 is ignored and the layout keeps its pressed-state background.
		if(resId != 0){
			firstLayout.setBackgroundResource(resId);
		}
	}
	public void setBtnRightSecond(boolean show){
		if(show)
			secondLayout.setVisibility(View.VISIBLE);
		else
			secondLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 设置右侧第2个按钮显示背景资源
	 * @param resId
	 */
	public void setBtnRightSecondBackgroundResource(int resId){
    	ImageButton btn = (ImageButton) findViewById(R.id.btnRightSecond);
		showButtonImage(btn, resId,secondLayout);
	}
	
	/**
	 * 是否显示右侧第3个按钮
	 * @param show
	 */
	public void setBtnRightThird(boolean show){
		if(show)
			thirdLayout.setVisibility(View.VISIBLE);
		else
			thirdLayout.setVisibility(View.GONE);
	}

	/**
	 * 复制单据到剪贴板
	 */
	public void copyContent(){
		// Builds the text from the same SendBillActivity fields as the mail and WeChat shares and
		// puts it on the clipboard through the text ClipboardManager.
		String remarkStr = SendBillActivity.remarkEdit.getText();
		if(StringUtils.isNotEmpty(remarkStr) && SendBillActivity.remarkShown)
			remarkStr = "。(备注："+remarkStr+").";
		else
			remarkStr = "";
		String content = SendBillActivity.shareContent +"。"+ SendBillActivity.sharePassword + remarkStr +SendBillActivity.shareLinkText;
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(content);

		ToastUtil.showToast(activity,"复制成功",Toast.LENGTH_LONG);
	}

	/**
	 * 发送短信
	 */
	public void sendSms(String number){
		String remarkStr = SendBillActivity.remarkEdit.getText();
		if(StringUtils.isNotEmpty(remarkStr) && SendBillActivity.remarkShown)
			remarkStr = "。(备注："+remarkStr+")。";
		else
			remarkStr = "";
		String content = SendBillActivity.shareContent +"。"+ SendBillActivity.sharePassword + remarkStr +SendBillActivity.shareLinkText;
		// With a number, ACTION_SENDTO to an smsto: URI opens a message to that number. With an
		// empty number, which is how the share popup calls this, ACTION_VIEW of the SMS type lets
		// the user pick the recipient. Both carry the text in sms_body.
		if(StringUtils.isNotEmpty(number)){
			Uri uri = Uri.parse("smsto:" + number);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", content);
			// startActivity throws ActivityNotFoundException if no app on the device handles the
			// intent.
			activity.startActivity(intent);
		}else {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", content);
			sendIntent.setType("vnd.android-dir/mms-sms");
			activity.startActivity(sendIntent);
		}
	}

	public void setBtnRightThirdBackgroundResource(int resId) {
		showButtonImage((ImageButton) findViewById(R.id.btnRightThird), resId,thirdLayout);
	}

	public void showMenuPopup(List setListClickLisnter,List txMenuList){
		popupView = LayoutInflater.from(context).inflate(R.layout.menu_popup_window, null);
		// Replaces any earlier popup in the shared field, so the menu toggle listeners now track
		// this one.
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		//背景需要先启动,这样点击窗口外部才会消失
		ColorDrawable cd = new ColorDrawable(0);
		popupWindow.setBackgroundDrawable(cd);
		//设置好参数之后再show
		popupWindow.showAsDropDown(this.findViewById(R.id.btnRightThird), -15, 10);

		TextView tv_1 = (TextView)popupView.findViewById(R.id.tv_1);
		TextView tv_2 = (TextView)popupView.findViewById(R.id.tv_2);
		TextView tv_3 = (TextView)popupView.findViewById(R.id.tv_3);
		TextView tv_4 = (TextView)popupView.findViewById(R.id.tv_4);
		// Listener i pairs with title i, and txMenuList must have at least as many entries as the
		// listener list. Size 1 hides row 2, and sizes 3 and 4 show rows 3 and 4. Any other size,
		// including 0, leaves the rows as inflated and with no listeners.
		if(setListClickLisnter.size() ==1)
		{
			tv_1.setText((CharSequence)txMenuList.get(0));
			// List elements are cast to OnClickListener and CharSequence, so elements of other
			// types throw ClassCastException here.
			tv_1.setOnClickListener((OnClickListener)setListClickLisnter.get(0));
			popupView.findViewById(R.id.ll_2).setVisibility(View.GONE);
		}
		else if(setListClickLisnter.size() ==2)
		{
			tv_1.setText((CharSequence)txMenuList.get(0));
			tv_1.setOnClickListener((OnClickListener)setListClickLisnter.get(0));
			tv_2.setText((CharSequence)txMenuList.get(1));
			tv_2.setOnClickListener((OnClickListener)setListClickLisnter.get(1));
		}
		else if(setListClickLisnter.size() ==3)
		{
			tv_1.setText((CharSequence)txMenuList.get(0));
			tv_1.setOnClickListener((OnClickListener)setListClickLisnter.get(0));
			tv_2.setText((CharSequence)txMenuList.get(1));
			tv_2.setOnClickListener((OnClickListener)setListClickLisnter.get(1));
			popupView.findViewById(R.id.ll_3).setVisibility(View.VISIBLE);
			tv_3.setText((CharSequence)txMenuList.get(2));
			tv_3.setOnClickListener((OnClickListener)setListClickLisnter.get(2));
		}
		else if(setListClickLisnter.size() ==4)
		{
			tv_1.setText((CharSequence)txMenuList.get(0));
			tv_1.setOnClickListener((OnClickListener)setListClickLisnter.get(0));
			tv_2.setText((CharSequence)txMenuList.get(1));
			tv_2.setOnClickListener((OnClickListener)setListClickLisnter.get(1));
			popupView.findViewById(R.id.ll_3).setVisibility(View.VISIBLE);
			tv_3.setText((CharSequence)txMenuList.get(2));
			tv_3.setOnClickListener((OnClickListener)setListClickLisnter.get(2));
			popupView.findViewById(R.id.ll_4).setVisibility(View.VISIBLE);
			tv_4.setText((CharSequence)txMenuList.get(3));
			tv_4.setOnClickListener((OnClickListener)setListClickLisnter.get(3));
		}
	}

	/**
	 * A right button's action that needs no view.
	 */
	public interface OnButtonClickListener {
		void onClick();
	}

	public void setRightSecondButton(int imgid, final OnButtonClickListener listener, String tips) {
		// Wraps the view-free callback in a View.OnClickListener so it goes through the usual
		// setup path, including its long-press tip.
		setRightSecondButton(imgid, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick();
			}
		}, tips);
	}

	/**
	 * The back button: leaves the search mode first, else closes the screen.
	 */
	static class TitleBarBackClickListener implements View.OnClickListener {
		TitleBarView titleBar;
		Context context;

		TitleBarBackClickListener(TitleBarView titleBar, Context context) {
			this.titleBar = titleBar;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// While the search box is open, the back button only closes it. The next press
			// finishes the Activity when the context is one.
			if (titleBar.searchShowing)
				titleBar.hideSearch();
			else if (context instanceof Activity)
				((Activity) context).finish();
		}
	}

	static class TitleBarBackLongClickListener implements View.OnLongClickListener {
		TitleBarView titleBar;

		TitleBarBackLongClickListener(TitleBarView titleBar) {
			this.titleBar = titleBar;
		}

		@Override
		public boolean onLongClick(View v) {
			TitleBarButtonTipsLongClickListener.showTipUnder(titleBar, null, v, "返回");
			return true;
		}
	}

	static class TitleBarSearchClearClickListener implements View.OnClickListener {
		TitleBarView titleBar;

		TitleBarSearchClearClickListener(TitleBarView titleBar) {
			this.titleBar = titleBar;
		}

		@Override
		public void onClick(View v) {
			// Setting empty text fires the text watcher, which then hides this clear area.
			titleBar.searchEditText.setText("");
		}
	}

	/**
	 * The clear button of the search box shows only while there is text.
	 */
	static class TitleBarSearchTextWatcher implements TextWatcher {
		TitleBarView titleBar;

		TitleBarSearchTextWatcher(TitleBarView titleBar) {
			this.titleBar = titleBar;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Shows the clear area for any text length above 0, and removes it from layout with
			// GONE when the box is empty.
			titleBar.clearLayout.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Opens (or, when open, closes) the menu of the third right button.
	 */
	static class TitleBarMenuLayoutClickListener implements View.OnClickListener {
		TitleBarView titleBar;
		List listeners;
		List titles;

		TitleBarMenuLayoutClickListener(TitleBarView titleBar, List listeners, List titles) {
			this.titleBar = titleBar;
			this.listeners = listeners;
			this.titles = titles;
		}

		@Override
		public void onClick(View v) {
			// If the share popup is the one showing, this click dismisses it rather than opening
			// the menu. The next click opens the menu.
			if (titleBar.popupWindow != null && titleBar.popupWindow.isShowing())
				titleBar.popupWindow.dismiss();
			else
				titleBar.showMenuPopup(listeners, titles);
		}
	}

	static class TitleBarMenuButtonClickListener extends TitleBarMenuLayoutClickListener {
		TitleBarMenuButtonClickListener(TitleBarView titleBar, List listeners, List titles) {
			super(titleBar, listeners, titles);
		}
	}

	/**
	 * Long click on a right button shows its tips text.
	 */
	static class TitleBarButtonTipsLongClickListener implements View.OnLongClickListener {
		TitleBarView titleBar;
		WindowManager wm;
		LinearLayout layout;
		String tips;

		TitleBarButtonTipsLongClickListener(TitleBarView titleBar, WindowManager wm, LinearLayout layout, String tips) {
			this.titleBar = titleBar;
			this.wm = wm;
			this.layout = layout;
			this.tips = tips;
		}

		@Override
		public boolean onLongClick(View v) {
			// Anchors on the button's layout, not on the pressed button, so the tip sits under the
			// whole area. Returning true consumes the long press even when the tips are empty.
			showTipUnder(titleBar, wm, layout, tips);
			return true;
		}

		/**
		 * Shows the tip text just under the view it belongs to, kept inside the screen.
		 */
		static void showTipUnder(TitleBarView titleBar, WindowManager wm, View anchor, String tips) {
			// Empty tips show nothing, so a button set up without tips text has no long-press tip.
			if (StringUtils.isEmpty(tips))
				return;
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			int x = location[0];
			if (wm != null) {
				int width = wm.getDefaultDisplay().getWidth();
				// Clamps x so the tip has two anchor widths of room. On a 1080-pixel screen with a
				// 100-pixel anchor at x 1000, 1000 > 880, so x becomes 880, and Math.max keeps it
				// from going below 0. A null wm skips this step.
				if (x > width - anchor.getWidth() * 2)
					x = Math.max(0, width - anchor.getWidth() * 2);
			}
			// The tip's top edge is the anchor's bottom edge. The last argument is true only when
			// x was not moved.
			titleBar.showToast(x, location[1] + anchor.getHeight(), tips, x == location[0]);
		}
	}

	static class TitleBarMenuTipsLongClickListener extends TitleBarButtonTipsLongClickListener {
		TitleBarMenuTipsLongClickListener(TitleBarView titleBar, WindowManager wm, LinearLayout layout, String tips) {
			super(titleBar, wm, layout, tips);
		}
	}

	/**
	 * The items of the share popup.
	 */
	static class TitleBarShareItemClickListener implements View.OnClickListener {
		TitleBarView titleBar;

		TitleBarShareItemClickListener(TitleBarView titleBar) {
			this.titleBar = titleBar;
		}

		@Override
		public void onClick(View v) {
			// The popup is dismissed before the chosen action starts, so it does not stay open
			// over the share screen or the app being launched.
			if (titleBar.popupWindow != null)
				titleBar.popupWindow.dismiss();
			int id = v.getId();
			if (id == R.id.copy_content)
				titleBar.copyContent();
			else if (id == R.id.sms)
				titleBar.sendSms("");
			else if (id == R.id.mail)
				titleBar.shareByEmail();
			else if (id == R.id.qq)
				titleBar.shareByQQ();
			else if (id == R.id.wechat)
				titleBar.shareByWechat();
		}
	}

	/**
	 * The answer of a share: told to the screen's share handler (a message whose data holds "msg"),
	 * or shown as a toast when the screen set none.
	 */
	abstract static class TitleBarShareListener implements PlatformActionListener {
		TitleBarView titleBar;
		Platform platform;

		TitleBarShareListener(TitleBarView titleBar, Platform platform) {
			this.titleBar = titleBar;
			this.platform = platform;
		}

		abstract String platformName();

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			// Each outcome becomes a short text built from platformName, which the subclasses
			// supply.
			report(platformName() + "分享成功");
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			// The error is printed before it is reported, so the stack trace is kept in the log
			// while the user sees only the short failure text.
			if (t != null)
				t.printStackTrace();
			report(platformName() + "分享失败");
		}

		@Override
		public void onCancel(Platform platform, int action) {
			report("已取消" + platformName() + "分享");
		}

		/**
		 * With a handler set, the text goes in a Bundle under the key msg. The message comes from
		 * obtainMessage, so its target is that same handler.
		 */
		void report(String text) {
			if (titleBar.handler != null) {
				Message msg = titleBar.handler.obtainMessage();
				Bundle data = new Bundle();
				data.putString("msg", text);
				msg.setData(data);
				titleBar.handler.sendMessage(msg);
			} else {
				ToastUtil.showToast(titleBar.context, text, Toast.LENGTH_LONG);
			}
		}
	}

	static class TitleBarEmailShareListener extends TitleBarShareListener {
		TitleBarEmailShareListener(TitleBarView titleBar, Platform platform) {
			super(titleBar, platform);
		}

		@Override
		String platformName() {
			return "邮件";
		}
	}

	static class TitleBarQQShareListener extends TitleBarShareListener {
		TitleBarQQShareListener(TitleBarView titleBar, Platform platform) {
			super(titleBar, platform);
		}

		@Override
		String platformName() {
			return "QQ";
		}
	}

	static class TitleBarWechatShareListener extends TitleBarShareListener {
		TitleBarWechatShareListener(TitleBarView titleBar, Platform platform) {
			super(titleBar, platform);
		}

		@Override
		String platformName() {
			return "微信";
		}
	}

	/**
	 * The menu icon (see setMenuEnabled) opens or closes the screen's sliding menu.
	 */
	static class TitleBarMenuIconLayoutClickListener implements View.OnClickListener {
		TitleBarView titleBar;

		TitleBarMenuIconLayoutClickListener(TitleBarView titleBar) {
			this.titleBar = titleBar;
		}

		@Override
		public void onClick(View v) {
			// Does nothing unless the screen is a BaseActivity whose slidingMenu is set.
			if (titleBar.activity instanceof BaseActivity) {
				BaseActivity activity = (BaseActivity) titleBar.activity;
				if (activity.slidingMenu != null)
					activity.slidingMenu.toggle();
			}
		}
	}

	static class TitleBarMenuIconButtonClickListener extends TitleBarMenuIconLayoutClickListener {
		TitleBarMenuIconButtonClickListener(TitleBarView titleBar) {
			super(titleBar);
		}
	}
}
