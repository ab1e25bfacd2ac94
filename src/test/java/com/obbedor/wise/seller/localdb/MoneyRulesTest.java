package com.obbedor.wise.seller.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LuaUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The money rules of biz_money.lua through the localdb classes the money screens' services call. */
@RunWith(RobolectricTestRunner.class)
public class MoneyRulesTest {

	@Before
	public void openAccount() throws Exception {
		Activity activity = Screens.start(IntentActions.START_ACTION);
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长"));
		DbConfig.init(activity);
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		LuaUtil.getLua().LdoString("insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 100, CurAmt = 100, IsDel = 0})"
				+ " insert('CP_Account', 'AccountId', {AccountId = 'a2', AccountName = '银行', InitAmt = 0, CurAmt = 0, IsDel = 0})");
	}

	private static void copy(Activity activity, String asset, String path) throws Exception {
		InputStream in = activity.getAssets().open(asset);
		OutputStream out = new FileOutputStream(new File(path));
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	private static double balance(String accountId) throws Exception {
		return DBHelper.queryJSONObject("select CurAmt from CP_Account where AccountId='" + accountId + "'", null).getDouble("CurAmt");
	}

	private static JSONObject p(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	@Test
	public void projectsNeedAUniqueNameAndAreListedByType() throws Exception {
		IncomePayProjectManageLDBusiness projects = new IncomePayProjectManageLDBusiness();
		JSONObject empty = projects.saveProject(p("ProjectId", "", "ProjectName", " ", "ProjectType", "2"));
		assertFalse(empty.getBoolean("IsSuccess"));
		assertEquals("请输入项目名称", empty.getString("Message"));
		assertTrue(projects.saveProject(p("ProjectId", "", "ProjectName", "房租", "ProjectType", "2")).getBoolean("IsSuccess"));
		assertEquals("项目名称“房租”已存在", projects.saveProject(p("ProjectId", "", "ProjectName", "房租", "ProjectType", "2")).getString("Message"));
		JSONArray spending = projects.queryProject(p("ProjectType", "2")).getJSONArray("Data");
		assertEquals("房租", spending.getJSONObject(spending.length() - 1).getString("ProjectName"));
	}

	@Test
	public void incomeAndSpendingMoveTheAccountAndAreListed() throws Exception {
		IncomePayProjectManageLDBusiness projects = new IncomePayProjectManageLDBusiness();
		String rent = projects.saveProject(p("ProjectName", "房租", "ProjectType", "2")).getJSONObject("Data").getString("ProjectId");
		IncomePayManageLDBusiness records = new IncomePayManageLDBusiness();
		JSONObject saved = records.saveIncomePay(p("ProjectId", rent, "ProjectType", "2", "Amt", "30", "AccountId", "a1"));
		assertTrue(saved.getBoolean("IsSuccess"));
		assertEquals(70, balance("a1"), 0);
		assertEquals("金额必须大于0", records.saveIncomePay(p("ProjectId", rent, "ProjectType", "2", "Amt", "0", "AccountId", "a1")).getString("Message"));
		JSONArray list = records.queryIncomePayList(p("ProjectType", "2", "WriteBack", "0")).getJSONArray("Data");
		assertEquals(1, list.length());
		assertEquals("房租", list.getJSONObject(0).getString("ProjectName"));
		assertEquals(30, list.getJSONObject(0).getDouble("TotalAmt"), 0);
	}

	@Test
	public void aTransferMovesBothBalancesAndItsVoidTakesThemBack() throws Exception {
		BankAccountLDBusiness bank = new BankAccountLDBusiness();
		assertEquals("转出账户和转入账户不能为同一账户！", bank.saveAccountTran(p("OutAccountId", "a1", "InAccountId", "a1", "TranAmt", "5")).getString("Message"));
		JSONObject saved = bank.saveAccountTran(p("OutAccountId", "a1", "InAccountId", "a2", "TranAmt", "40", "FeeType", "1", "FeeAmt", "2"));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		assertEquals(58, balance("a1"), 0);
		assertEquals(40, balance("a2"), 0);
		String tranId = saved.getJSONObject("Data").getString("TranId");
		assertEquals("0", bank.queryAccountTranList(p("Keyword", "")).getJSONArray("Data").getJSONObject(0).getString("WriteBack"));
		assertTrue(bank.removeAccountTran(p("TranId", tranId)).getBoolean("IsSuccess"));
		assertEquals(100, balance("a1"), 0);
		assertEquals(0, balance("a2"), 0);
		assertEquals("该转账已作废", bank.removeAccountTran(p("TranId", tranId)).getString("Message"));
	}
}
