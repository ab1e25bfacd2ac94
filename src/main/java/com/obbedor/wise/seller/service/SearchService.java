/*
 * Stores, lists and clears the global-search history by passing keys and types to the device-side
 * business through local, one action per operation.
 */
package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.localdb.OverallSearchHistoryLDBusiness;

import org.json.JSONException;

/**
 * 搜索历史
 * The user's search history of the global search, kept on the device
 * (OverallSearchHistoryLDBusiness): HisType is the search type, HisKey the words searched.
 */
public class SearchService extends BaseService {
	/**
	 * Load and clear are public, so a screen can recognise their answers; saving has no public
	 * name.
	 */
	public static final String ACTION_LOAD_HISTORY = "SearchBusiness.QuerySearchHistoryList";
	public static final String ACTION_CLEAR_HISTORY = "SearchBusiness.DeleteSearchHistory";
	private static final String ACT_SAVE_HISTORY = "SearchBusiness.SaveSearchHistory";

	public SearchService(BaseActivity activity) {
		super(activity);
	}

	/**
	 * Loading and saving use the same two keys, so a screen passes the typed words and the type
	 * for both.
	 */
	public void loadHistory(String keyword, String searchType) throws JSONException {
		local(ACTION_LOAD_HISTORY, new OverallSearchHistoryLDBusiness(), "querySearchHistoryList",
				Params.of("HisKey", keyword, "HisType", searchType));
	}

	public void saveHistory(String keyword, String searchType) throws JSONException {
		local(ACT_SAVE_HISTORY, new OverallSearchHistoryLDBusiness(), "saveSearchHistory",
				Params.of("HisKey", keyword, "HisType", searchType));
	}

	/**
	 * Only the type is sent, with no HisKey, unlike load and save.
	 */
	public void clearHistory(String searchType) throws JSONException {
		local(ACTION_CLEAR_HISTORY, new OverallSearchHistoryLDBusiness(), "deleteSearchHistory",
				Params.of("HisType", searchType));
	}
}
