package com.obbedor.app.core.common;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.service.BaseService;
import com.obbedor.wise.seller.service.BorrowInService;

/**
 * The account-set (SOB) requests a list screen shares; its answers come back to the screen
 * under these actions.
 */
public class CommonBusiness extends BaseService {
	/** The answer to a change of the account set's state (open / closed). */
	public static final String ACT_UPDATE_SOB_STATE = BorrowInService.SOB_ACTION;

	public CommonBusiness(BaseActivity activity) {
		super(activity);
	}
}
