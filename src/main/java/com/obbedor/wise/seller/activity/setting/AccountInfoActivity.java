/*
 * Shows the company's account details (name, end time, user count) and lets the user replace the
 * company logo. Tapping the logo opens a three-item sheet. The camera result (request 1) and the
 * album result (request 2) are both passed to an external crop activity, which writes to cropUri.
 * The crop result (request 3) is decoded into avatarBitmap, sent as Base64 JPEG through
 * uploadCompanyLogo, and the server reply arrives in handle. Only a successful
 * "SystemConfig.UploadContactLogo" reply makes refreshAvatar write avatarBitmap to the per-user
 * cache file and reload the icon, so the bitmap must survive from request 3 until that reply.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.views.OperationSheet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class AccountInfoActivity extends BaseActivity{
	
	Context context;
	AppRecommendService userBusiness = null;
	BorrowInService settingBusiness = null;
	
	String tag = "SettingActivity";
	
	/**
	 * Points at crop.jpg in the "camera" folder on external storage and is set in initView.
	 * cropImage tells the crop activity to write there, and request 3 reads the result back from
	 * the same file.
	 */
	private Uri cropUri = null;
	/**
	 * Stays null until the sheet is first built, and showPhotoSelectDialog uses it to build the
	 * sheet only once.
	 */
	View menuView;
	/**
	 * Set by the album and camera sheet items, and picks which runnable showPhotoSelectDialog
	 * posts.
	 */
	boolean useCamera=false;
	OperationSheet menuDialog = null;
	
	/**
	 * True while the picture sheet is open, so the back key dismisses the sheet instead of
	 * finishing. Each sheet item clears it.
	 */
	boolean menuShowing = false;
	private ImageView enterpriseIcon;
	/**
	 * Holds the cropped picture from request 3 until the upload succeeds, when refreshAvatar
	 * writes it to the cache.
	 */
	Bitmap avatarBitmap = null;

	private Bitmap decodeBitmapFromUri(Uri uri){
		Bitmap bitmap = null;
		try {
			// 读取uri所在的图片
			InputStream is=this.getContentResolver().openInputStream(uri);
			LogUtil.info("is",is+"");
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Compresses to JPEG at quality 70 before encoding. Base64.DEFAULT breaks the output into
	 * lines, so the string sent to the server contains newlines.
	 */
	public static String encodeBitmapToBase64(Bitmap bitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		byte[] byteArray = baos.toByteArray();
		LogUtil.debug("base64","bitmap转换成base64成功。");
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
	
	/**
	 * Must run after setContentView, because every step here looks up views from the account_info
	 * layout.
	 */
	private void initView(){
		userBusiness = new AppRecommendService(this);
		settingBusiness = new BorrowInService(this);
		((TitleBarView)findViewById(R.id.titleBar)).setTitle("账户信息");
		enterpriseIcon = (ImageView)findViewById(R.id.enterprise_icon);
		// When getAppEdition returns 2, the end-time row, the buy-record and buy-now rows and
		// their three divider lines are hidden.
		if(2 == PermissionUtil.getAppEdition()){
			findViewById(R.id.end_timeLL).setVisibility(View.GONE);
			findViewById(R.id.buy_record).setVisibility(View.GONE);
			findViewById(R.id.buy_now).setVisibility(View.GONE);
			findViewById(R.id.user_countTopLine).setVisibility(View.GONE);
			findViewById(R.id.buy_recordTopLine).setVisibility(View.GONE);
			findViewById(R.id.buy_nowTopLine).setVisibility(View.GONE);
		}
		// The logo only becomes clickable when the logged-in user name differs from the
		// show_username string resource. For that one account the logo cannot be changed.
		if(!AppSession.getInstance().getUserName().equals(getResources().getString(R.string.show_username))){
			bindIconListener();
		}
		// Loads the logo from the same source that refreshAvatar reloads after an upload.
		Bitmap bitmap = ToastUtil.getLogoBitmap(AccountInfoActivity.this);
		enterpriseIcon.setImageBitmap(bitmap);
		((TextView)findViewById(R.id.com_name)).setText(AppSession.getInstance().getCompanyName());
		((TextView)findViewById(R.id.end_time)).setText(AppSession.getInstance().getEndTime());
		((TextView)findViewById(R.id.user_count)).setText(AppSession.getInstance().getUserCount());
		findViewById(R.id.buy_record).setOnClickListener(new BuyRecordClickListener(this));
		findViewById(R.id.buy_now).setOnClickListener(new BuyNowClickListener(this));
		
		
		
		// Creates the "camera" folder if it is absent, so the crop activity has somewhere to
		// write. mkdir creates only this last folder level.
		File outPutFile = new File(Environment.getExternalStorageDirectory()
				.toString() + File.separator+ "camera");
		if(!outPutFile.exists()){
			outPutFile.mkdir();
		}
		cropUri = Uri.fromFile(new File(outPutFile, "crop.jpg"));
	}
	
	private void bindIconListener(){
		enterpriseIcon.setOnClickListener(new EnterpriseIconClickListener(this));
	}

	/**
	 * Runs only after the server confirms the upload. Any exception is printed, so a failed cache
	 * write leaves the old logo on screen.
	 */
	private void refreshAvatar(){
		//刷新通讯录缓存文件
		ByteArrayOutputStream baos=null;
		try{
			saveLogoToCache(avatarBitmap);
			Bitmap bitmap = ToastUtil.getLogoBitmap(AccountInfoActivity.this);
			enterpriseIcon.setImageBitmap(bitmap);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(baos!=null){
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The sheet items are added once, in the order album, camera, cancel. Later calls only show
	 * the sheet again. menuShowing is set right after posting the show, so the back key sees it as
	 * open.
	 */
	public void showPhotoSelectDialog(){
		if(menuView == null){
			menuDialog = new OperationSheet(this);
			menuDialog.addItem("从相册选取", R.drawable.btn_select_photo,new SelectPhotoClickListener(this),R.color.white);
			menuDialog.addItem("用相机拍照", R.drawable.btn_select_photo, new TakePhotoClickListener(this),R.color.white);
			menuDialog.addItem("取消", R.drawable.btn_cancel,new CancelClickListener(this),R.color.text_color_two);
			menuView = menuDialog.create();
		}
		if(useCamera){
			runOnUiThread(new ShowCameraMenuRunnable(this));
		}
		else{
			runOnUiThread(new ShowMenuRunnable(this));
		}
		menuShowing = true;
	}
	/**
	 * The file name and the preference key both start with the user name, so each account keeps
	 * its own round logo. The old file is deleted and recreated, then the circle-cropped bitmap is
	 * written as PNG, where the quality argument 0 has no effect because PNG is lossless.
	 */
	public void saveLogoToCache(Bitmap bitmap) {
		
		SharedPreferences   sp = getSharedPreferences(AppConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		String picFileName = AppSession.getInstance().getUserName() + "_Circle_LOGO.png";
		sp.edit().putString(AppSession.getInstance().getUserName() + "_Circle_ContactLogo", picFileName).commit();
		
		File f = new File(getCachePath() + picFileName);
		f.getParentFile().mkdirs();
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
		} catch (IOException e) {
			LogUtil.error(tag, "create file error!");
			e.printStackTrace();
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Bitmap createBitmap = ToastUtil.toCircleBitmap(bitmap);
		createBitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a 20:13 crop scaled to 300×195, and 300·13/20 = 195 keeps the same ratio. With
	 * return-data false the image is written to cropUri rather than returned in the intent, and
	 * the result comes back as request 3.
	 */
	public void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 20);
		intent.putExtra("aspectY", 13);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 195);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		startActivityForResult(intent, 3);
	}

	/**
	 * Only the logo-upload action triggers a refresh. Other successful replies are ignored here.
	 */
	public void handleUploadLogoEvent(ServerResponse response) {
		if("SystemConfig.UploadContactLogo".equals(response.getAction())){
			refreshAvatar();
		}
	}
	
	@Override 
	public void handle(Object data,MessageType messageType)  {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse response = (ServerResponse)data;
				if(response.getData().getBoolean(ServerResponse.SUCCESS)){
					handleUploadLogoEvent(response);
				}
				else {
					sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE) , MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestcode,int resultcode,Intent intent){
		if(requestcode == 1 && resultcode == RESULT_OK){
			File picture = new File(Environment
					.getExternalStorageDirectory() + "/temp.jpg");
			cropImage(Uri.fromFile(picture));
		}
		if(intent != null){
			if (requestcode == 2) {
				cropImage(intent.getData());
			} 
			if (requestcode == 3) {
				if (resultcode == RESULT_OK) {//带回数据
					if(cropUri != null){
						// Reads the cropped file back from cropUri. If decoding returns null,
						// nothing is uploaded.
						avatarBitmap = decodeBitmapFromUri(cropUri);
						if(avatarBitmap != null){
							ByteArrayOutputStream baos=new ByteArrayOutputStream();
							avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
							// The upload uses the Base64 string made at quality 70 in
							// encodeBitmapToBase64.
							String ilogo =encodeBitmapToBase64(avatarBitmap);
							try {
								userBusiness.uploadCompanyLogo(AppSession.getInstance().getCompanyId(), ilogo);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} 
			super.onActivityResult(requestcode, resultcode, intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_info);
		this.context = this;
		initView();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(menuShowing){
				menuDialog.dismiss();
				menuShowing = false;
			}
			else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 购买记录
	 */
	static class BuyRecordClickListener implements View.OnClickListener {
		AccountInfoActivity activity;

		BuyRecordClickListener(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.ORDER_LIST));
		}
	}

	/**
	 * 立即购买
	 */
	static class BuyNowClickListener implements View.OnClickListener {
		AccountInfoActivity activity;

		BuyNowClickListener(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(IntentActions.PAY_PRODUCT_SELECT));
		}
	}

	/**
	 * The company logo: offers a new picture from the album or the camera.
	 */
	static class EnterpriseIconClickListener implements View.OnClickListener {
		AccountInfoActivity activity;

		EnterpriseIconClickListener(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showPhotoSelectDialog();
		}
	}

	/**
	 * 从相册选取: the picked picture comes back as request 2 and is cropped.
	 */
	static class SelectPhotoClickListener implements OperationSheet.OnSheetItemClickListener {
		AccountInfoActivity activity;

		SelectPhotoClickListener(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			// Clears the flag so that a later back press finishes the activity instead of
			// dismissing the sheet.
			activity.menuShowing = false;
			activity.useCamera = false;
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			// Picks from the external image store, and the chosen URI comes back as request 2.
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			activity.startActivityForResult(intent, 2);
		}
	}

	/**
	 * 用相机拍照: the photo is written to temp.jpg and comes back as request 1.
	 */
	static class TakePhotoClickListener implements OperationSheet.OnSheetItemClickListener {
		AccountInfoActivity activity;

		TakePhotoClickListener(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			activity.menuShowing = false;
			activity.useCamera = true;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Writes the photo to temp.jpg at the root of external storage, the same path that
			// onActivityResult reads for request 1.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
			activity.startActivityForResult(intent, 1);
		}
	}

	static class CancelClickListener implements OperationSheet.OnSheetItemClickListener {
		AccountInfoActivity activity;

		CancelClickListener(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			// Only clears the flag.
			activity.menuShowing = false;
		}
	}

	/**
	 * Shows the picture sheet again after a camera picture.
	 */
	static class ShowCameraMenuRunnable implements Runnable {
		AccountInfoActivity activity;

		ShowCameraMenuRunnable(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.menuDialog.show();
		}
	}

	static class ShowMenuRunnable implements Runnable {
		AccountInfoActivity activity;

		ShowMenuRunnable(AccountInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs on the UI thread because it is posted through runOnUiThread.
			activity.menuDialog.show();
		}
	}
}
