/*
 * Shows three choices and finishes with a result code that the caller reads in onActivityResult;
 * the codes 1 and 2 differ from RESULT_OK (-1) and RESULT_CANCELED (0).
 */
package com.welsavel.qsm.wise.seller.activity.common;

import android.os.Bundle;
import android.view.View;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.R;

/**
 * Asks how to share the page: answers result 1 (share) or 2 (copy the link); cancel answers
 * RESULT_CANCELED.
 */
public class ShareTypeSelectActivity extends BaseActivity implements View.OnClickListener {
	public static final int SHARE = 1;
	public static final int COPY_LINK = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_type_select);
		findViewById(R.id.ll_share).setOnClickListener(this);
		findViewById(R.id.ll_copy_link).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_share)
			setResult(SHARE);
		else if (v.getId() == R.id.ll_copy_link)
			setResult(COPY_LINK);
		else
			setResult(RESULT_CANCELED);
		// Finishing right after setResult hands the code back; leaving by the back key sets no
		// result, which the caller also gets as RESULT_CANCELED.
		finish();
	}
}
