package com.obbedor.wise.seller.activity.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obbedor.app.core.common.IntentActions;

import java.util.Iterator;
import java.util.Map;

/**
 * Opens the product class picker of a product list for a result: the list's parameters go as
 * extras, and the picker answers with the chosen "ClassId".
 */
public class PageNavigator {

	public static void startForResult(Activity activity, Bundle param, int requestCode, Map extras) {
		Intent intent = new Intent(IntentActions.STOCKTAKE_CLASS_SELECT);
		intent.putExtras(param);
		for (Iterator it = extras.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			intent.putExtra(key.toString(), String.valueOf(extras.get(key)));
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
