/*
 * Tests the service screens reached from the main screen's sliding menu and settings: about,
 * feedback, announcements, recommended apps, the invite page, help, account info and sharing. Most
 * tests start from a freshly registered, logged-in account. Data a screen fetches, such as
 * announcements and recommended apps, is put into StandInLists.list(Accounts.server, ...) before
 * the screen opens, and what a screen sends back, such as feedback or a read mark, is read from
 * the same lists. Calls to other apps and started screens are checked through Robolectric's
 * shadows, which record intents without running them.
 */
package com.obbedor.wise.seller.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.Accounts;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.Screens;
import com.obbedor.wise.seller.activity.feedback.FeedBackActivity;
import com.obbedor.wise.seller.activity.main.AnnouncementDetailActivity;
import com.obbedor.wise.seller.activity.main.MainActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInLists;

/** About, feedback, announcements, recommended apps, the activity page and the help pages. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

	@Test
	public void contactServiceInTheMenuDialsTheServiceAndItsFeedbackReachesTheServer() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		// The sliding menu's service row opens the about screen.
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_service).performClick();
		Activity about = Screens.waitNext();
		assertTrue(Screens.texts(about.getWindow().getDecorView()).contains("专属客服：客服中心"));
		assertTrue(Screens.texts(about.findViewById(R.id.phone_ll)).contains("客服电话"));
		about.findViewById(R.id.phone_ll).performClick();
		// Robolectric records the call intent instead of dialing, so its action and number can be
		// checked.
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
		about.findViewById(R.id.yijian_ll).performClick();
		final FeedBackActivity feedback = (FeedBackActivity) Screens.waitNext();
		// With no subject and no content the feedback is refused with a toast and the screen stays
		// open.
		feedback.findViewById(R.id.submit).performClick();
		assertEquals("请填写主题或内容", Screens.lastToast());
		((FormEditText) feedback.findViewById(R.id.title)).setText("开单很慢");
		((FormRemarkEditText) feedback.findViewById(R.id.content)).setText("销售开单要等好几秒");
		feedback.findViewById(R.id.submit).performClick();
		// The screen finishes only after the server accepts the feedback.
		Screens.waitFor(() -> feedback.isFinishing());
		assertEquals("提交反馈意见成功", Screens.lastToast());
		JSONArray all = StandInLists.list(Accounts.server, "Feedback");
		// The feedback just sent is the last entry; its contact is the login name of the session.
		JSONObject last = all.getJSONObject(all.length() - 1);
		assertEquals("开单很慢", last.getString("Title"));
		assertEquals(AppSession.getInstance().getLoginName(), last.getString("Contact"));
	}

	@Test
	public void aboutsCurrentVersionOpensTheVersionScreen() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_service).performClick();
		Activity about = Screens.waitNext();
		assertEquals("KF0001", ((TextView) about.findViewById(R.id.serviceNumber)).getText().toString());
		about.findViewById(R.id.version).performClick();
		Activity version = Screens.waitNext();
		assertEquals("com.obbedor.wise.seller.activity.about.VersionInfoActivity", version.getClass().getName());
		assertTrue(Screens.texts(version.getWindow().getDecorView()).containsAll(Arrays.asList("智慧商贸", "V1.0")));
	}

	/**
	 * Opens an announcement's detail screen directly with its id and the 系统公告 type, without going
	 * through a list.
	 */
	static AnnouncementDetailActivity announcement(String newsId) throws Exception {
		Intent intent = new Intent("com.obbedor.wise.seller.action.AnnouncementDetailActivity");
		intent.putExtra("newsId", newsId);
		intent.putExtra("newsType", "系统公告");
		return (AnnouncementDetailActivity) Screens.start(intent);
	}

	@Test
	public void announcementsShowAndAreMarkedReadAndAMissingOneIsReported() throws Exception {
		Accounts.registerAndLogin();
		JSONArray news = StandInLists.list(Accounts.server, "Announcements");
		news.put(new JSONObject().put("NewsId", "n1").put("Title", "春节放假通知").put("PubPerson", "客服部")
				.put("PubDate", "2026-01-20").put("Content", "<p>2月1日至2月7日放假</p>"));
		news.put(new JSONObject().put("NewsId", "n2").put("Title", "新版本上线").put("PubPerson", "产品部")
				.put("PubDate", "2026-02-10").put("Content", "<p>新增全局搜索</p>"));
		// Index i covers n1 and n2, which were added in that order, so entry i is the one opened.
		for (int i = 0; i < 2; i++) {
			final AnnouncementDetailActivity detail = announcement("n" + (i + 1));
			final String title = news.getJSONObject(i).getString("Title");
			// The title is shown once the detail has loaded from the server.
			Screens.waitFor(() -> title.equals(((TextView) detail.findViewById(R.id.title)).getText().toString()));
			final JSONObject read = news.getJSONObject(i);
			// The screen marks the announcement read on the server, which shows up as a ReadBy
			// entry on it.
			Screens.waitFor(() -> read.has("ReadBy"));
		}
		// Read marks are kept per user id.
		assertTrue(news.getJSONObject(1).getJSONObject("ReadBy").has(AppSession.getInstance().getUserId()));
		// n9 is not in the list, so the screen must report 公告不存在.
		announcement("n9");
		Screens.waitFor(() -> Screens.lastDialog().contains("公告不存在"));
	}

	@Test
	public void recommendedAppsListsTheOtherApps() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		JSONArray apps = StandInLists.list(Accounts.server, "RecommendApps");
		apps.put(new JSONObject().put("RecAppId", "a1").put("RecAppName", "智慧记账").put("RecAppDes", "记账").put("RecAppPackageName", "com.example.books").put("RecAppUrl", "http://127.0.0.1/books.apk"));
		apps.put(new JSONObject().put("RecAppId", "a2").put("RecAppName", "智慧收银").put("RecAppDes", "收银").put("RecAppPackageName", "com.example.cash").put("RecAppUrl", "http://127.0.0.1/cash.apk"));
		// a3 carries this app's own package name; the list must show only the two other apps.
		apps.put(new JSONObject().put("RecAppId", "a3").put("RecAppName", "本应用").put("RecAppPackageName", "com.obbedor.wise.seller"));
		SettingActivity settings = SettingTest.openSettingsFromMenu(main);
		settings.findViewById(R.id.recommend_app).performClick();
		final Activity recommend = Screens.waitNext();
		final LinearLayout list = (LinearLayout) recommend.findViewById(R.id.list_view);
		// The rows are added to a LinearLayout after loading, so the check waits for two children.
		Screens.waitFor(() -> list.getChildCount() == 2);
		assertTrue(Screens.texts(list).contains("智慧记账"));
		assertTrue(Screens.texts(list).contains("智慧收银"));
	}

	@Test
	public void theInviteRowOpensTheInvitePageAndTheHelpPagesOpenFromTheSettings() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		// The invite row reads the activity's title and address from this stored preference, which
		// must be set before the menu row is tapped.
		PermissionUtil.savePrefString(main, "ActivitySlideMenuData",
				new JSONObject().put("ActivityId", "act1").put("ActivityTitle", "邀请好友送时长").put("ActivityUrl", "http://127.0.0.1/invite").toString());
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_invite).performClick();
		InviteActivity page = (InviteActivity) Screens.waitNext();
		assertTrue(Screens.texts(page.getWindow().getDecorView()).contains("邀请好友送时长"));
		// The invite page loads the address from the stored activity.
		assertEquals("http://127.0.0.1/invite", page.webloadUrl);
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_setting).performClick();
		SettingActivity settings = (SettingActivity) Screens.waitNext();
		// The settings' vistour row opens the help screen.
		settings.findViewById(R.id.vistour).performClick();
		Activity help = Screens.waitNext();
		assertEquals("com.obbedor.wise.seller.activity.help.HelpActivity", help.getClass().getName());
	}

	@Test
	public void accountInfoOpensFromTheMenu() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		main.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_account).performClick();
		Activity info = Screens.waitNext();
		assertTrue(info instanceof AccountInfoActivity);
		// The account info screen shows the company name of the session.
		assertEquals(AppSession.getInstance().getCompanyName(), ((TextView) info.findViewById(R.id.com_name)).getText().toString());
	}

	@Test
	public void sharingGoesThroughTheSharingStandInAndEmptyTextIsRefused() throws Exception {
		SettingActivity settings = SettingTest.openSettings();
		settings.findViewById(R.id.weibo_ll).performClick();
		Activity share = Screens.waitNext();
		assertTrue(Screens.texts(share.getWindow().getDecorView()).contains("新浪微博分享"));
		EditText text = (EditText) share.findViewById(R.id.share_content);
		// Sending empty text is refused with a toast, without any request.
		text.setText("");
		share.findViewById(R.id.btnRightFirst).performClick();
		assertEquals("微博的内容不能为空！", Screens.lastToast());
		text.setText("好用的开单软件");
		share.findViewById(R.id.btnRightFirst).performClick();
		// A send with text gets an answer dialog reporting the share failed.
		Screens.waitFor(() -> Screens.lastDialog().contains("分享失败"));
		// The Weibo answer is kept, so the QQ wait can tell a new dialog from the old one.
		final Dialog weiboAnswer = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.qq_ll).performClick();
		Activity qzone = Screens.waitNext();
		assertTrue(Screens.texts(qzone.getWindow().getDecorView()).contains("QQ空间分享"));
		qzone.findViewById(R.id.btnRightFirst).performClick();
		// Waits for a dialog other than the Weibo one before checking it also reports failure.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != weiboAnswer);
		assertTrue(Screens.lastDialog().contains("分享失败"));
	}

	@Test
	public void theInvitePageOffersSharing() throws Exception {
		MainActivity main = Accounts.registerAndLogin();
		// with no activity data stored, the page still opens
		assertTrue(Screens.start(IntentActions.INVITE) instanceof InviteActivity);
		PermissionUtil.savePrefString(main, "ActivitySlideMenuData",
				new JSONObject().put("ActivityId", "act1").put("ActivityTitle", "邀请同事").put("ActivityUrl", "http://127.0.0.1/invite").toString());
		InviteActivity invite = (InviteActivity) Screens.start(IntentActions.INVITE);
		assertTrue(Screens.texts(invite.getWindow().getDecorView()).contains("邀请同事"));
		// Calls the page's share click handler directly; it must show the invite popup.
		invite.webViewInvateOnClickListener();
		assertTrue(invite.invitePopupWindow.isShowing());
	}
}
