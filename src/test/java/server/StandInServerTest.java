package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server's rules: accounts, codes, passwords, the kept deadline, sync, and nothing paid. */
public class StandInServerTest {
	StandInServer server;
	int port;

	@Before
	public void start() throws Exception {
		server = new StandInServer();
		// The port that start returns is the one every request in call() connects to.
		port = server.start(0);
	}

	@After
	public void stop() {
		server.stop();
		// The deadline test sets this property to -1; clearing it keeps later tests from starting
		// with an expired trial.
		System.clearProperty("standin.trialDays");
	}

	@Test
	public void registerLoginAndPasswords() throws Exception {
		String phone = "13800138000";
		assertTrue(post("User.SendRegisterCode", "{UserPhone:'" + phone + "'}").getBoolean("IsSuccess"));
		String code = StandInServer.code("register", phone);
		assertEquals(6, code.length());
		// Picks a code that is sure to differ from the real one, so the first Register must fail.
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertEquals("验证码错误", post("User.Register", register(phone, wrong)).getString("Message"));
		assertTrue(post("User.Register", register(phone, code)).getBoolean("IsSuccess"));
		// Once the phone is registered, both asking for a new code and registering again are
		// refused.
		assertEquals("该手机号已注册", post("User.SendRegisterCode", "{UserPhone:'" + phone + "'}").getString("Message"));
		assertEquals("该手机号已注册", post("User.Register", register(phone, code)).getString("Message"));

		// The doubled slash makes the request path ///User.Login, so this also checks that the
		// server still routes it to User.Login.
		JSONObject data = post("//User.Login", login(phone, "secret1")).getJSONObject("Data");
		assertFalse(data.getBoolean("IsDeadLine"));
		assertTrue(data.getBoolean("IsAdmin"));
		assertEquals("小店", data.getString("CompanyName"));
		assertEquals(data.getString("DeadLineDate"), data.getString("DeadLineDateStr"));
		JSONObject wrongPassword = post("User.Login", login(phone, "secret2"));
		assertFalse(wrongPassword.getBoolean("IsSuccess"));
		assertEquals("用户名或者密码错误，请重新输入", wrongPassword.getString("Message"));

		post("User.SendResetPasswordCode", "{UserPhone:'" + phone + "'}");
		// The reset code is a separate kind from the register code and must be requested first.
		String reset = "{UserPhone:'" + phone + "',Password:'secret2',VeriCode:'" + StandInServer.code("reset", phone) + "'}";
		assertTrue(post("User.ResetPassword", reset).getBoolean("IsSuccess"));
		assertFalse(post("User.Login", login(phone, "secret1")).getBoolean("IsSuccess"));
		String userId = data.getString("UserId");
		// After the reset the current password is secret2, so giving secret1 as the old password
		// is refused.
		assertEquals("原密码错误", post("User.UpdatePassword", "{UserId:'" + userId + "',OldPassword:'secret1',NewPassword:'x'}").getString("Message"));
		assertTrue(post("User.UpdatePassword", "{UserId:'" + userId + "',OldPassword:'secret2',NewPassword:'secret3'}").getBoolean("IsSuccess"));
		assertTrue(post("User.Login", login(phone, "secret3")).getBoolean("IsSuccess"));
		assertEquals("未知的请求", post("User.Nothing", "{}").getString("Message"));
	}

	@Test
	public void deadlineIsKeptAndNothingIsPaid() throws Exception {
		// A trial of -1 days puts the deadline in the past as soon as the account is registered.
		System.setProperty("standin.trialDays", "-1");
		post("User.SendRegisterCode", "{UserPhone:'shop@example.com'}");
		post("User.Register", register("shop@example.com", StandInServer.code("register", "shop@example.com")));
		JSONObject data = post("User.Login", login("shop@example.com", "secret1")).getJSONObject("Data");
		assertTrue(data.getBoolean("IsDeadLine"));

		String userId = data.getString("UserId");
		JSONObject order = post("OrderBusiness.CreateOrder", "{UserId:'" + userId + "',UserNum:'2',ProYears:'1',ProSum:'300'}");
		String orderNo = order.getJSONObject("DATA").getString("order_No");
		// Signing never reports STATUS 1, and the order stays at status -1, so the login after it
		// still sees the deadline.
		assertNotEquals("1", post("OrderBusiness.AlipaySign", "{OrderNo:'" + orderNo + "'}").optString("STATUS"));
		JSONObject listed = post("OrderBusiness.QueryOrderList", "{UserId:'" + userId + "',CurPage:1,PageSize:20}")
				.getJSONObject("DATA").getJSONArray("orderList").getJSONObject(0);
		assertEquals(-1, listed.getInt("OrderStatus"));
		assertEquals(-1, post("MobilePayBusiness.QueryOrderStatus", "{BusinessId:'s1'}").getJSONObject("Data").getInt("OrderStatus"));
		assertTrue(post("User.Login", login("shop@example.com", "secret1")).getJSONObject("Data").getBoolean("IsDeadLine"));
	}

	@Test
	public void syncKeepsTheAccountsRows() throws Exception {
		post("User.SendRegisterCode", "{UserPhone:'13900139000'}");
		post("User.Register", register("13900139000", StandInServer.code("register", "13900139000")));
		String token = post("User.Login", login("13900139000", "secret1")).getJSONObject("Data").getString("Token");
		String sql = "INSERT INTO CP_Client_Info (ClientId,ClientName,IsEdit) VALUES ( 'c1','王''s 店',3 )";
		JSONObject down = new JSONObject(sync(token, "2024-01-01 00:00:00", sql).getJSONObject("Data").getString("DataJson"));
		assertEquals("王's 店", down.getJSONArray("cp_client_info").getJSONObject(0).getString("ClientName"));
		assertEquals("DownLoadTime", down.getJSONArray("cp_sys_config_m").getJSONObject(0).getString("Key"));
		// An older download time still returns the stored row with its IsEdit of 3, so uploaded
		// rows are kept for the account.
		down = new JSONObject(sync(token, "1999-01-01 00:00:00", "").getJSONObject("Data").getString("DataJson"));
		assertEquals(3, down.getJSONArray("cp_client_info").getJSONObject(0).getInt("IsEdit"));
		// A token that no login gave out gets ErrorCode 2.
		assertEquals(2, sync("other", "", "").getInt("ErrorCode"));
	}

	String register(String name, String code) {
		return "{UserPhone:'" + name + "',Password:'secret1',RePassword:'secret1',VeriCode:'" + code + "',ContactName:'小店'}";
	}

	String login(String name, String password) {
		// Login sends the password under a lower-case key, unlike Register.
		return "{UserPhone:'" + name + "',password:'" + password + "',LoginType:1}";
	}

	JSONObject post(String action, String json) throws Exception {
		// org.json reads the loose single-quoted text of these helpers, and toString turns it into
		// strict JSON before it is sent.
		return call(action, new JSONObject(json).toString(), null, null);
	}

	/**
	 * The body is raw SQL, not JSON; the account and the download time travel in headers.
	 */
	JSONObject sync(String token, String downLoadTime, String sql) throws Exception {
		return call("SqlLite/UploadSqlLiteDB", sql, token, downLoadTime);
	}

	JSONObject call(String action, String body, String token, String downLoadTime) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + action).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		if (token != null) {
			conn.setRequestProperty("Token", token);
			conn.setRequestProperty("DownLoadTime", downLoadTime);
			conn.setRequestProperty("DataType", "2");
		}
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws on an error status here, so every failure asserted above must
		// arrive as a normal reply carrying IsSuccess, Message or ErrorCode.
		return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
	}
}
