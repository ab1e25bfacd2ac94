/*
 * Walks the paid-plan flow under Robolectric, starting from the account screen reached through the
 * main screen's sliding menu. orderAndPay orders a plan and tries both pay buttons. Robolectric
 * does not deliver activity results by itself, so the helper hands the pay type screen's result
 * back to the order by hand. One test runs it for two plans and then checks the order list and the
 * first order's detail; another starts the order detail for an unknown order number.
 */
package com.obbedor.wise.seller.activity.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paid plans: pick a plan, order it, pay (the stand-ins leave it unpaid), the order list and detail. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

	/**
	 * The account screen opened here stays open, and both orders start from it.
	 */
	private Activity accountInfo(MainActivity main) throws Exception {
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_account).performClick();
		return Screens.waitNext();
	}

	/** From the account screen's 立即购买: picks the years, orders, tries WeChat and pays by Alipay. */
	private void orderAndPay(Activity info, int yearId) throws Exception {
		info.findViewById(R.id.buy_now).performClick();
		Activity select = Screens.waitNext();
		assertTrue(select instanceof ProductSelectActivity);
		select.findViewById(yearId).performClick();
		select.findViewById(R.id.buy_btn).performClick();
		final Activity order = Screens.waitNext();
		assertTrue(order instanceof ProductOrderActivity);
		// An order number must already be filled in before any payment is tried.
		assertTrue(((FormEditText) order.findViewById(R.id.order_no)).getText().toString().length() > 0);
		// WeChat first: the stand-in has no WeChat app, so the pay type screen says so and nothing is paid
		order.findViewById(R.id.alipay_order).performClick();
		// The click records an intent to start the pay type screen. getNextStartedActivity takes
		// that intent off the application's list, and Screens.start runs it as a real activity.
		Activity wechat = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		wechat.findViewById(R.id.weixin_pay_btn).performClick();
		assertEquals("未安装微信客户端", Screens.lastToast());
		// Clicking again records a fresh intent. It is kept in asked so that the result can be
		// routed back to the order below.
		order.findViewById(R.id.alipay_order).performClick();
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity payType = Screens.start(asked);
		payType.findViewById(R.id.ali_pay_btn).performClick();
		assertTrue(payType.isFinishing());
		// The order receives the pay type screen's result code with no data. It then checks the
		// order and shows the unpaid dialog that the wait below expects.
		shadowOf(order).receiveResult(asked, shadowOf(payType).getResultCode(), null);
		Screens.waitFor(() -> Screens.lastDialog().contains("订单未支付"));
	}

	@Test
	public void twoPlansAreOrderedLeftUnpaidAndListed() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		Activity info = accountInfo(main);
		orderAndPay(info, R.id.one_year);
		orderAndPay(info, R.id.two_year);

		info.findViewById(R.id.buy_record).performClick();
		Activity list = Screens.waitNext();
		final ListView rows = findList(list);
		// The count must be at least 2 because the adapter's last row is the footer checked below,
		// not an order.
		Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
		assertTrue(Screens.texts(rows).toString().contains("未支付"));
		// two orders, no next page: the footer (正在加载... while loading) is gone
		assertEquals(android.view.View.GONE, rows.getAdapter().getView(rows.getCount() - 1, null, rows).getVisibility());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		final Activity detail = Screens.waitNext();
		assertTrue(detail instanceof OrderDetailActivity);
		assertEquals("未支付", ((FormEditText) detail.findViewById(R.id.pay_status)).getText().toString());
		// The plan items load after the detail opens, hence the wait for the plan name instead of
		// an immediate check.
		Screens.waitFor(() -> Screens.texts(detail.findViewById(R.id.p_items)).toString().contains("智慧商贸"));
	}

	@Test
	public void theDetailOfAMissingOrderSaysSo() throws Exception {
		Accounts.registerAndLogin();
		// Starts the detail directly by its action with an orderNo that matches nothing, so the
		// screen can only answer with the missing-order dialog.
		Screens.start(new Intent("com.obbedor.wise.seller.action.OrderDetailActivity").putExtra("orderNo", "nosuchorder"));
		Screens.waitFor(() -> Screens.lastDialog().contains("订单不存在"));
	}

	private static ListView findList(Activity a) {
		return findList(a.getWindow().getDecorView());
	}

	/**
	 * Depth-first search of the view tree, returning the first ListView found, in child order. It
	 * returns null when the tree holds none.
	 */
	private static ListView findList(android.view.View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}
}
