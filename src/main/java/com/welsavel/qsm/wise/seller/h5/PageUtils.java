package com.welsavel.qsm.wise.seller.h5;

import android.content.Intent;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;

/**
 * Opens the program's pages from the share and web screens.
 */
public class PageUtils {

	/** The shop's own information (the account's company details), from the current screen. */
	public static void toShopInfoSet() {
		BaseActivity.baseAct.startActivity(new Intent(IntentActions.ACCOUNT_INFO));
	}
}
