package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;

import org.json.JSONException;

/**
 * 报表地址
 * The address of the report pages for the user's account set, worked out by the local business.
 */
public class ReportService extends BaseService {
	private static final String ACT_REPORT_URL = "ReportBusiness.QueryReportUrl";

	public ReportService(BaseActivity activity) {
		super(activity);
	}

	public void queryReportUrl(String userId, String sobId) throws JSONException {
		local(ACT_REPORT_URL, new CommonLDBusiness(), "queryReportUrl",
				Params.of("UserId", userId, "SOBId", sobId, "ServerUrl", AppConstants.SERVER_URL));
	}
}
