/*
 * Checks the money rules of the business script by calling the same localdb business classes the
 * money screens use: income and spending projects and records, account transfers, receipts and
 * payments that write off bills, clearances of receivables against payables, and the overdue and
 * running-account queries. Before each test, open() builds a new account database from the bundled
 * empty one, loads the script, logs in and seeds two accounts. Tests about debts also call debts()
 * to add a client's and a supplier's open bills. Each call answers with IsSuccess, Message and
 * Data, and the tests check those answers against balances read straight from CP_Account.
 */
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

	/**
	 * Runs before every test, so each test starts with a1 at 100 and a2 at 0 and no debts,
	 * whatever an earlier test wrote.
	 */
	@Before
	public void openAccount() throws Exception {
		open();
	}

	/** A fresh account database with the business script, logged in as u1, with accounts a1 (现金, 100) and a2 (银行, 0). */
	public static void open() throws Exception {
		// The started activity is only used as a context: its assets supply the database and
		// script files, and DbConfig is initialised from it.
		Activity activity = Screens.start(IntentActions.START_ACTION);
		// The login info is set before the database is prepared, so the session holds user u1 of
		// s1, with admin rights, while the setup below runs.
		AppSession.getInstance().setLoginInfo(new JSONObject().put("UserId", "u1").put("SOBId", "s1")
				.put("ContactId", "c1").put("UserName", "店长").put("IsAdmin", true));
		DbConfig.init(activity);
		// FileOutputStream truncates the file, so the empty database replaces any database a
		// previous test left at this path.
		copy(activity, "joyin_empty.db", DBHelper.getDbFilePath());
		copy(activity, AppConstants.LUA_FILE_NAME, DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
		// The database is cleared and then the script and its database binding are initialised, in
		// that order, before any script call below.
		DBHelper.clearDB();
		LuaUtil.initLua();
		LuaUtil.initLuaDB();
		// Seeds the two accounts through the script's insert helper. Each expected balance in the
		// tests is counted from these values, for example 100 − 60 = 40 after a payment.
		Screens.lua("insert('CP_Account', 'AccountId', {AccountId = 'a1', AccountName = '现金', InitAmt = 100, CurAmt = 100, IsDel = 0})"
				+ " insert('CP_Account', 'AccountId', {AccountId = 'a2', AccountName = '银行', InitAmt = 0, CurAmt = 0, IsDel = 0})");
	}

	/**
	 * Streams the asset in 8 KiB chunks. Only the n bytes read in each round are written, because
	 * the last read can fill just part of the buffer; a read of −1 ends the copy.
	 */
	private static void copy(Activity activity, String asset, String path) throws Exception {
		InputStream in = activity.getAssets().open(asset);
		OutputStream out = new FileOutputStream(new File(path));
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	/**
	 * Reads the stored CurAmt directly from the table instead of asking a business class, so the
	 * assertions check what the saves and voids actually wrote. The id is concatenated into the
	 * SQL.
	 */
	public static double balance(String accountId) throws Exception {
		return DBHelper.queryJSONObject("select CurAmt from CP_Account where AccountId='" + accountId + "'", null).getDouble("CurAmt");
	}

	/**
	 * Builds a JSON object from alternating key and value arguments. The keys must be Strings at
	 * even positions. An odd number of arguments makes kv[i + 1] go out of bounds, and a repeated
	 * key keeps its last value.
	 */
	private static JSONObject p(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	@Test
	public void projectsNeedAUniqueNameAndAreListedByType() throws Exception {
		IncomePayProjectManageLDBusiness projects = new IncomePayProjectManageLDBusiness();
		// A name of only a space is refused with the same message as an empty one, and an empty
		// ProjectId asks for a new project.
		JSONObject empty = projects.saveProject(p("ProjectId", "", "ProjectName", " ", "ProjectType", "2"));
		assertFalse(empty.getBoolean("IsSuccess"));
		assertEquals("请输入项目名称", empty.getString("Message"));
		assertTrue(projects.saveProject(p("ProjectId", "", "ProjectName", "房租", "ProjectType", "2")).getBoolean("IsSuccess"));
		// A second project with the same name and type is refused, and the message repeats the
		// name.
		assertEquals("项目名称“房租”已存在", projects.saveProject(p("ProjectId", "", "ProjectName", "房租", "ProjectType", "2")).getString("Message"));
		JSONArray spending = projects.queryProject(p("ProjectType", "2")).getJSONArray("Data");
		// Takes the last spending project in the list as the one just saved, so this depends on
		// the list putting the newest project last.
		String id = spending.getJSONObject(spending.length() - 1).getString("ProjectId");
		// Saving with an existing ProjectId renames that project instead of adding one, as the
		// detail query then shows.
		assertTrue(projects.saveProject(p("ProjectId", id, "ProjectName", "店租", "ProjectType", "2")).getBoolean("IsSuccess"));
		assertEquals("店租", projects.queryProjectDetail(p("ProjectId", id)).getJSONObject("Data").getString("ProjectName"));
		assertTrue(projects.removeProject(p("ProjectId", id, "IsDel", "1")).getBoolean("IsSuccess"));
		assertFalse(projects.queryProject(p("ProjectType", "2")).getJSONArray("Data").toString().contains("店租"));
	}

	@Test
	public void aPaymentLowersWhatIsOwedToTheSupplierAndTheAccount() throws Exception {
		// The supplier's single open bill is the purchase debt of 60 that debts() added.
		debts();
		ReceivePayLDBusiness rp = new ReceivePayLDBusiness();
		JSONObject bill = rp.queryWriteOffBillList(p("BillType", "2", "SupplierName", "李四")).getJSONObject("Data").getJSONArray("List").getJSONObject(0);
		// Pays 60 from a1 against that bill, so the supplier's debt goes from 60 to 0 and a1 goes
		// from 100 to 40.
		JSONObject paid = rp.saveReceivePay(p("BusinessType", "2", "ContactName", "李四", "PayAmt", "60", "AccountId", "a1", "BillList", new JSONArray().put(bill)));
		assertTrue(paid.toString(), paid.getBoolean("IsSuccess"));
		assertEquals(0, owed("2", "李四"), 0);
		assertEquals(40, balance("a1"), 0);
		// put changes the bill object itself. Sending the bill again with 0.5 to write off is
		// refused because nothing on it is left to write off, and the refusal leaves a1 at 40.
		assertEquals("本次核销金额不能大于未核销金额", rp.saveReceivePay(p("BusinessType", "2", "ContactName", "李四", "PayAmt", "1", "AccountId", "a1",
				"BillList", new JSONArray().put(bill.put("nowoamt", "0.5")))).getString("Message"));
		assertEquals(40, balance("a1"), 0);
	}

	@Test
	public void incomeAndSpendingMoveTheAccountAndAreListed() throws Exception {
		IncomePayProjectManageLDBusiness projects = new IncomePayProjectManageLDBusiness();
		// Here the project is saved with no ProjectId key at all, and its new id comes back as
		// Data.ProjectId.
		String rent = projects.saveProject(p("ProjectName", "房租", "ProjectType", "2")).getJSONObject("Data").getString("ProjectId");
		IncomePayManageLDBusiness records = new IncomePayManageLDBusiness();
		// ProjectType 2 is the spending type used for projects above, so 30 leaves a1: 100 − 30 =
		// 70.
		JSONObject saved = records.saveIncomePay(p("ProjectId", rent, "ProjectType", "2", "Amt", "30", "AccountId", "a1"));
		assertTrue(saved.getBoolean("IsSuccess"));
		assertEquals(70, balance("a1"), 0);
		assertEquals("金额必须大于0", records.saveIncomePay(p("ProjectId", rent, "ProjectType", "2", "Amt", "0", "AccountId", "a1")).getString("Message"));
		// WriteBack 0 asks for records that have not been voided; the one record lists under its
		// project's name with a total of 30.
		JSONArray list = records.queryIncomePayList(p("ProjectType", "2", "WriteBack", "0")).getJSONArray("Data");
		assertEquals(1, list.length());
		assertEquals("房租", list.getJSONObject(0).getString("ProjectName"));
		assertEquals(30, list.getJSONObject(0).getDouble("TotalAmt"), 0);
		// voided, the money goes back to the account
		assertTrue(records.removeIncomePay(p("CapitalId", saved.getJSONObject("Data").getString("Id"))).getBoolean("IsSuccess"));
		assertEquals(100, balance("a1"), 0);
	}

	@Test
	public void aTransferMovesBothBalancesAndItsVoidTakesThemBack() throws Exception {
		BankAccountLDBusiness bank = new BankAccountLDBusiness();
		// A transfer from an account into itself is refused before any amount is checked.
		assertEquals("转出账户和转入账户不能为同一账户！", bank.saveAccountTran(p("OutAccountId", "a1", "InAccountId", "a1", "TranAmt", "5")).getString("Message"));
		// With FeeType 1 the fee of 2 comes out of the paying account, so a1 goes 100 − 40 − 2 =
		// 58 while a2 receives only the 40.
		JSONObject saved = bank.saveAccountTran(p("OutAccountId", "a1", "InAccountId", "a2", "TranAmt", "40", "FeeType", "1", "FeeAmt", "2"));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		assertEquals(58, balance("a1"), 0);
		assertEquals(40, balance("a2"), 0);
		String tranId = saved.getJSONObject("Data").getString("TranId");
		// The first row of the list is the transfer just saved, marked WriteBack 0 while it still
		// stands.
		assertEquals("0", bank.queryAccountTranList(p("Keyword", "")).getJSONArray("Data").getJSONObject(0).getString("WriteBack"));
		// The void takes back the fee as well as the amount: a1 returns to 100 and a2 to 0.
		assertTrue(bank.removeAccountTran(p("TranId", tranId)).getBoolean("IsSuccess"));
		assertEquals(100, balance("a1"), 0);
		assertEquals(0, balance("a2"), 0);
		// A second void of the same transfer is refused.
		assertEquals("该转账已作废", bank.removeAccountTran(p("TranId", tranId)).getString("Message"));
	}

	public static void lua(String code) {
		// Runs a chunk of the business script through Screens.
		Screens.lua(code);
	}

	/** A client owing 100 from a sale and 20 from an opening; a supplier (of class 厂家) owed 60 from a purchase. */
	public static void debts() {
		// The client's two sale debts total 120. The first sale is dated before the account-period
		// cutoff used in the overdue test and the second after it, which is why only the first is
		// listed as overdue there.
		lua("insert('CP_Client_Info', 'ClientId', {ClientId = 'k1', ClientName = '张三', ClientCode = 'KH0001', InitAmt = 0, IsDel = 0})"
				+ " insert('CP_Supplier_Class', 'ClassId', {ClassId = 'gc1', ClassName = '厂家', IsDel = 0})"
				+ " insert('CP_Supplier_Info', 'SupplierId', {SupplierId = 'g1', SupplierName = '李四', SupplierCode = 'GYS0001', ClassId = 'gc1', InitAmt = 0, IsDel = 0})"
				+ " addClientDebt('k1', 100, BusiTypes.SALE, 'sale1', 'XSD001', {BusiDate = '2026-01-05'})"
				+ " addClientDebt('k1', 20, BusiTypes.SALE, 'sale2', 'XSD002', {BusiDate = '2026-02-05'})"
				+ " addSupplierDebt('g1', 60, BusiTypes.BUY, 'buy1', 'JHD001', {BusiDate = '2026-01-07'})");
	}

	/** What the client (type 1) or supplier (type 2) owes now, as the receipt screen asks for it. */
	private static double owed(String type, String name) throws Exception {
		// Asks the same query the receipt screen uses, by name. Any type other than "1" reads the
		// payables figure.
		JSONObject data = new FundsFlowLDBusiness().queryReceivePayReceiveAmt(p("CSName", name, "Type", type)).getJSONObject("Data");
		return data.getDouble("1".equals(type) ? "receivables" : "payables");
	}

	@Test
	public void aReceiptWritesOffTheBillsPickedAndTheDebtFollowsItsSaveAndVoid() throws Exception {
		debts();
		ReceivePayLDBusiness rp = new ReceivePayLDBusiness();
		JSONArray open = rp.queryWriteOffBillList(p("BillType", "1", "ClientName", "张三")).getJSONObject("Data").getJSONArray("List");
		// Both open sale bills are listed, the earlier one (XSD001) first.
		assertEquals(2, open.length());
		JSONObject first = open.getJSONObject(0);
		assertEquals("XSD001", first.getString("billno"));
		first.put("nowoamt", "100");
		// Writes off the whole 100 of the first bill but receives 110. The debt drops by what was
		// received, 120 − 110 = 10, and a1 rises to 100 + 110 = 210.
		JSONObject saved = rp.saveReceivePay(p("BusinessType", "1", "ContactName", "张三", "PayAmt", "110", "FavAmt", "0",
				"AccountId", "a1", "BillList", new JSONArray().put(first)));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		assertEquals(10, owed("1", "张三"), 0);
		assertEquals(210, balance("a1"), 0);
		// Only the second bill of 20 remains open.
		assertEquals(1, rp.queryWriteOffBillList(p("BillType", "1", "ClientName", "张三")).getJSONObject("Data").getJSONArray("List").length());
		// The 10 received beyond the picked bill shows as a BillType 3 row with a woamt of 10.
		assertEquals(10, rp.queryWriteOffBillList(p("BillType", "3", "ClientName", "张三")).getJSONObject("Data").getJSONArray("List")
				.getJSONObject(0).getDouble("woamt"), 0);
		String receiveId = saved.getJSONObject("Data").getString("receiveid");
		// The detail of the saved receipt, read by its receiveid, returns the client's name and
		// the 100 written off the picked bill.
		JSONObject detail = rp.detailReceivePay(p("BusinessId", receiveId, "BusinessType", "1")).getJSONObject("Data");
		assertEquals("张三", detail.getJSONObject("detail").getString("clientname"));
		assertEquals(100, detail.getJSONArray("BillDetail").getJSONObject(0).getDouble("nowoamt"), 0);

		// Without an AccountId the receipt is refused before the client is checked.
		assertEquals("请选择收款账户", rp.saveReceivePay(p("BusinessType", "1", "ContactName", "张三", "PayAmt", "5")).getString("Message"));
		// A name that matches no client is refused.
		assertEquals("请输入/选择客户", rp.saveReceivePay(p("BusinessType", "1", "ContactName", "王五", "PayAmt", "5", "AccountId", "a1")).getString("Message"));

		// Deleting the receipt restores the debt to 120 and a1 to 100.
		assertTrue(rp.deleteReceivePay(p("BusinessId", receiveId, "BusinessType", "1")).getBoolean("IsSuccess"));
		assertEquals(120, owed("1", "张三"), 0);
		assertEquals(100, balance("a1"), 0);
	}

	@Test
	public void aWriteOffOfReceivablesAgainstPayablesLowersBothAndItsVoidRestoresThem() throws Exception {
		debts();
		ReceivePayLDBusiness rp = new ReceivePayLDBusiness();
		JSONObject bill = rp.queryWriteOffBillList(p("BillType", "1", "ClientName", "张三")).getJSONObject("Data").getJSONArray("List").getJSONObject(0);
		JSONObject payable = rp.queryWriteOffBillList(p("BillType", "2", "SupplierName", "李四")).getJSONObject("Data").getJSONArray("List").getJSONObject(0);
		// Marks each bill with its side: 1 for the client's receivable and 2 for the supplier's
		// payable. The client side is first set to 50 against 40.
		JSONArray bills = new JSONArray().put(bill.put("nowoamt", "50").put("billside", "1")).put(payable.put("nowoamt", "40").put("billside", "2"));
		// The two sides' write-off totals must match (50 ≠ 40), so the clearance is refused; the
		// bills go as a JSON string.
		assertEquals("核销金额合计必须相等", rp.saveClearance(p("Type", "3", "ClientName", "张三", "SupplierName", "李四", "BillList", bills.toString())).getString("Message"));
		// With 40 on each side the clearance is saved: the client owes 120 − 40 = 80 and the
		// supplier is owed 60 − 40 = 20.
		bills.getJSONObject(0).put("nowoamt", "40");
		JSONObject saved = rp.saveClearance(p("Type", "3", "ClientName", "张三", "SupplierName", "李四", "BillList", bills.toString()));
		assertTrue(saved.toString(), saved.getBoolean("IsSuccess"));
		assertEquals(80, owed("1", "张三"), 0);
		assertEquals(20, owed("2", "李四"), 0);
		String woId = saved.getJSONObject("Data").getString("WOId");
		// The newest clearance row has the receivables-against-payables name and a saleamt of 40.
		JSONObject row = rp.queryClearanceList(p("SearchText", "")).getJSONObject("Data").getJSONArray("List").getJSONObject(0);
		assertEquals("应收冲应付", row.getString("businessname"));
		assertEquals(40, row.getDouble("saleamt"), 0);
		JSONObject detail = rp.detailClearance(p("WOId", woId)).getJSONObject("Data").getJSONObject("detail");
		// billlistone holds the client side's bills, here XSD001.
		assertEquals("XSD001", detail.getJSONArray("billlistone").getJSONObject(0).getString("billno"));
		// the supplier's 抵消欠款 counts the write-off only once the client is its related one
		JSONObject supplierRow = p("ReceivePayType", "2", "CSId", "李四");
		// Before RelateId links the supplier to client k1, the supplier's offset arrears stay at 0
		// even though the clearance exists.
		assertEquals(0, rp.queryReceivePayList(supplierRow).getJSONObject("Data").getJSONArray("list").getJSONObject(0).getDouble("offsetArrears"), 0);
		lua("exec(\"update CP_Supplier_Info set RelateId='k1' where SupplierId='g1'\")");
		assertEquals(40, rp.queryReceivePayList(supplierRow).getJSONObject("Data").getJSONArray("list").getJSONObject(0).getDouble("offsetArrears"), 0);
		// Voiding the clearance restores both debts, and a second void is refused.
		assertTrue(rp.removeClearance(p("WOId", woId)).getBoolean("IsSuccess"));
		assertEquals(120, owed("1", "张三"), 0);
		assertEquals(60, owed("2", "李四"), 0);
		assertEquals("该核销单已作废", rp.removeClearance(p("WOId", woId)).getString("Message"));
	}

	@Test
	public void overdueBillsAndTheRunningAccountListWhatHappened() throws Exception {
		debts();
		// With the account-period cutoff only the earlier sale bill is listed as overdue, while
		// total.currentarrears still reports the client's whole debt of 120.
		JSONObject arrears = new ReceivePayLDBusiness().queryReceivePayAdd(p("ReceivePayType", "1", "ContactId", "k1", "BillType", "1",
				"AccountPeriodDate", "2026-01-31")).getJSONObject("Data");
		assertEquals(1, arrears.getJSONArray("list").length());
		assertEquals("XSD001", arrears.getJSONArray("list").getJSONObject(0).getString("BillNo"));
		assertEquals(120, arrears.getJSONObject("total").getDouble("currentarrears"), 0);

		// The transfer adds two rows to the running account, one out of a1 and one into a2. Only
		// the 40 coming in counts toward TotalInAmt, and the first row carries BusiType "21".
		new BankAccountLDBusiness().saveAccountTran(p("OutAccountId", "a1", "InAccountId", "a2", "TranAmt", "40"));
		JSONObject flow = new FundsFlowLDBusiness().queryRunningAccount(p("InOutType", "")).getJSONObject("Data");
		assertEquals(2, flow.getJSONArray("List").length());
		assertEquals(40, flow.getDouble("TotalInAmt"), 0);
		assertEquals("21", flow.getJSONArray("List").getJSONObject(0).getString("BusiType"));
	}
}
