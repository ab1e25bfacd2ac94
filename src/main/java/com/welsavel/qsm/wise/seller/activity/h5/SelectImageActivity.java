/*
 * Starts the gallery or the camera as soon as it is created. In onActivityResult it gathers the
 * chosen addresses into a JSON array and calls the page's function with it through the circle web
 * view, then finishes. A cancelled pick, or a page that named no function, finishes without
 * calling the page.
 */
package com.welsavel.qsm.wise.seller.activity.h5;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.obbedor.app.core.activity.BaseActivity;
import com.welsavel.qsm.wise.seller.h5.YYDiscuzWebView;

import java.io.File;

import org.json.JSONArray;

/**
 * Picks pictures for the circle page: from the gallery (isPick, several at once) or the camera,
 * at most canUploadNum of them, and hands their addresses (a JSON array) to the page's callback
 * function in the shared circle web view; then closes.
 */
public class SelectImageActivity extends BaseActivity {
	private static final int PICK = 1;
	private static final int CAMERA = 2;
	private int canUploadNum;
	private File photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		canUploadNum = getIntent().getIntExtra("canUploadNum", 1);
		if (getIntent().getBooleanExtra("isPick", true)) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// Several pictures may be chosen only when more than one is allowed; canUploadNum
			// defaults to 1.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, canUploadNum > 1);
			startActivityForResult(intent, PICK);
		} else {
			photo = new File(Environment.getExternalStorageDirectory(), "/temp_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(photo));
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JSONArray images = new JSONArray();
		// The camera's result intent need not carry the picture when EXTRA_OUTPUT is set, so the
		// address comes from the file named before the camera started.
		if (resultCode == RESULT_OK && requestCode == CAMERA) {
			images.put(getUriForFile(photo).toString());
		} else if (resultCode == RESULT_OK && data != null) {
			ClipData clip = data.getClipData();
			// Clip items are taken in order up to canUploadNum: with canUploadNum 3 and five
			// pictures chosen, the first three are sent. The single getData uri is used only when
			// the clip gave none.
			for (int i = 0; clip != null && i < clip.getItemCount() && images.length() < canUploadNum; i++)
				images.put(clip.getItemAt(i).getUri().toString());
			Uri single = data.getData();
			if (single != null && images.length() == 0 && canUploadNum > 0)
				images.put(single.toString());
		}
		YYDiscuzWebView webView = YYDiscuzWebView.getInstance(this, null, null);
		if (images.length() > 0 && webView.getJsFunctionName().length() > 0)
			webView.loadUrl("javascript:" + webView.getJsFunctionName() + "(" + images + ")");
		finish();
	}
}
