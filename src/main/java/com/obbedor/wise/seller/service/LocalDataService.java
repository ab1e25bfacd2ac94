package com.obbedor.wise.seller.service;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;

import org.json.JSONException;

/**
 * 首页本地数据
 * The home screen's figures from the account's database: the latest bills. Today's sales come from
 * BorrowInService.queryMainData, which MainActivity asks only when not in the demo (it shows the demo's own figures).
 */
public class LocalDataService extends BaseService {
	private static final String ACT_LAST_MONEY_RECORD = "ACT_Main_QueryLastMoneyRecord";

	public LocalDataService(BaseActivity activity) {
		super(activity);
	}

	public void queryLocalData(String requestUri) throws JSONException {
		local(ACT_LAST_MONEY_RECORD, new CommonLDBusiness(), "getLastMoneyRecord",
				Params.of("CompanyId", AppSession.getInstance().getCompanyId()));
	}
}
