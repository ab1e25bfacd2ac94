// Stand-in for the app's server: a small HTTP server on this machine at the address of the app's
// http_server_ip setting (127.0.0.1:18080). It does the work of the remote actions the services post
// (SERVER_URL + action, a JSON body, a JSON answer {IsSuccess, Message, Data}): it sends verification
// codes (to its log), registers accounts with a trial deadline that it keeps and never extends, logs
// in, resets and changes passwords, answers version checks with "no newer", keeps each account's
// synced rows (StandInSync), records feedback and orders, and answers every pay or order call unpaid.
// It also answers the product share calls (StandInProductShare).
// State lives in memory, and in the JSON file named by the system property standin.state when set.
// The log (each request, each code sent) goes to stdout and to the file named by standin.log
// (default target/stand-in-server.log). A new account's trial lasts standin.trialDays days (default 30).
// The menu's activity (the invite row) is titled standin.activityTitle (default 邀请有礼) at the address
// standin.activityUrl (default this server's /Activity/Invite.htm, a page not stood in).
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request goes to serve(), which first checks whether the path names a sticker picture and,
 * if so, answers with its PNG before reading any JSON. Any other path becomes an action that
 * answer() routes, together with its JSON body, either to the account, order and pay code here or
 * to StandInSync, StandInShare and StandInProductShare, all of which read and write the one shared
 * state object. The answer is built and the state file rewritten while holding the server's lock,
 * so requests never interleave on that state. An exception in either step is turned into a fail
 * answer, and the save is then skipped. start() must run before stop() and before the static
 * code(), which reads the codes of the server most recently started.
 */
public class StandInServer {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";
	static final String MOBILE = "^1\\d{10}$";
	static final int UNPAID = -1;
	/** The app's demo account (体验演示账号: its strings show_username / show_passsword), held from the start. */
	static final String DEMO_NAME = "演示账号";
	static final String DEMO_PASSWORD = "888888";

	private static StandInServer running;

	private final File stateFile;
	private final File logFile;
	private final SecureRandom random = new SecureRandom();
	/** The codes sent and not used yet, by purpose + ":" + account. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private HttpServer http;
	JSONObject state;

	public StandInServer() {
		String statePath = System.getProperty("standin.state");
		stateFile = statePath == null || statePath.length() == 0 ? null : new File(statePath);
		logFile = new File(System.getProperty("standin.log", "target/stand-in-server.log"));
	}

	/** Starts on port (0: a free one) of this machine's loopback address; answers the port. */
	public int start(int port) throws IOException, JSONException {
		state = stateFile != null && stateFile.exists()
				? new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), "UTF-8")) : new JSONObject();
		for (String list : new String[] { "Feedback", "Orders", "Announcements", "RecommendApps", "Activities" })
			if (!state.has(list))
				state.put(list, new JSONArray());
		for (String map : new String[] { "Accounts", "Tokens", "Rows", "PayOrders" })
			if (!state.has(map))
				state.put(map, new JSONObject());
		if (!state.has("Industries")) {
			JSONArray industries = new JSONArray();
			String[] names = { "服装鞋帽", "食品饮料", "数码家电", "五金建材", "日用百货", "母婴用品", "医药保健", "汽车配件", "办公文具", "其他行业" };
			for (int i = 0; i < names.length; i++)
				industries.put(new JSONObject().put("Code", String.format("%02d", i + 1)).put("Name", names[i]));
			state.put("Industries", industries);
		}
		if (account(DEMO_NAME) == null)
			registerDemo();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
		running = this;
		log("started on " + http.getAddress() + (stateFile == null ? "" : ", state in " + stateFile));
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		if (running == this)
			running = null;
	}

	/** The code last sent by the running server for purpose ("register" or "reset") to account, or null. */
	public static String code(String purpose, String account) {
		synchronized (running) {
			return running.codes.get(purpose + ":" + key(account));
		}
	}

	/** java server.StandInServer [port]: runs until stopped; the port defaults to the app's 18080. */
	public static void main(String[] args) throws Exception {
		new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		// "//Action" is the same action as "/Action"
		String action = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		byte[] image = null;
		try {
			image = StandInProductShare.image(action);
		} catch (Exception e) {
			log(action + " -> " + e);
		}
		if (image != null) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
			return;
		}
		JSONObject answer;
		synchronized (this) {
			try {
				answer = answer(action, exchange.getRequestHeaders(), body);
				save();
			} catch (Exception e) {
				answer = fail("服务器处理出错：" + e);
			}
		}
		log(action + " -> " + answer.optBoolean("IsSuccess") + " " + answer.optString("Message", answer.optString("MSG")));
		byte[] out = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	JSONObject answer(String action, Headers headers, byte[] body) throws Exception {
		if ("SqlLite/UploadSqlLiteDB".equals(action))
			return new StandInSync(this).sync(headers, body);
		JSONObject p = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, "UTF-8"));
		switch (action) {
		case "User.SendRegisterCode":
			return sendCode("register", p.optString("UserPhone"));
		case "User.SendResetPasswordCode":
			return sendCode("reset", p.optString("UserPhone"));
		case "User.Register":
			return register(p);
		case "User.Login":
			return login(p.optString("UserPhone"), p.optString("password"), p.optString("DeviceId"));
		case "User.ResetPassword": {
			JSONObject account = account(p.optString("UserPhone"));
			if (account == null)
				return fail("该账号未注册");
			if (!useCode("reset", p.optString("UserPhone"), p.optString("VeriCode")))
				return fail("验证码错误");
			setPassword(account, p.optString("Password"));
			return ok("密码重置成功，请用新密码登录", null);
		}
		case "User.UpdatePassword": {
			JSONObject account = accountBy("UserId", p.optString("UserId"));
			if (account == null)
				return fail("用户不存在");
			if (!hash(account, p.optString("OldPassword")).equals(account.getString("PasswordHash")))
				return fail("原密码错误");
			setPassword(account, p.optString("NewPassword"));
			return ok("密码修改成功，请重新登录", null);
		}
		case "User.QueryIndustries":
			return ok("", new JSONObject().put("Industrys", state.getJSONArray("Industries")));
		case "CheckVersionBusiness.GetMobileVersion":
			// the newest version this server knows is the one asking
			return ok("", new JSONObject().put("AppState", 1).put("AppDes", "当前已是最新版本")
					.put("AppVers", p.optString("AppVersion")));
		case "CheckVersionBusiness.CheckLuaVersion":
			return ok("", new JSONObject().put("HasNew", false).put("NowVersion", p.optString("LuaVersion")));
		case "CheckVersionBusiness.GetMenuActivity":
			// the activity of the sliding menu's invite row (邀请有礼); its title and address are options, as the deadline is
			return ok("", new JSONObject().put("ActivityId", "invite")
					.put("ActivityTitle", System.getProperty("standin.activityTitle", "邀请有礼"))
					.put("ActivityUrl", System.getProperty("standin.activityUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/Activity/Invite.htm")));
		case "CheckVersionBusiness.GetActivitySplash":
			return ok("", null);
		case "SystemConfig.GetActivityList":
			return ok("", new JSONObject().put("Data", state.getJSONArray("Activities")));
		case "SystemConfig.GetRecommendAppList": {
			JSONArray apps = new JSONArray();
			JSONArray all = state.getJSONArray("RecommendApps");
			for (int i = 0; i < all.length(); i++)
				if (!all.getJSONObject(i).optString("RecAppPackageName").equals(p.optString("PackageName")))
					apps.put(all.getJSONObject(i));
			return ok("", new JSONObject().put("Data", apps));
		}
		case "SystemConfig.UploadDeviceInfo":
			return setOnAccount("UserId", p.optString("UserId"), "DeviceId", p.optString("DeviceId"));
		case "SystemConfig.updateuserPush":
			return setOnAccount("UserId", p.optString("UserId"), "IsPush", p.optString("IsPush"));
		case "SystemConfig.UploadContactLogo":
			return setOnAccount("ContactId", p.optString("ContactId"), "ContactLogo", p.optString("ContactLogo"));
		case "FeedBackBusiness.SubmitFeedBack":
			state.getJSONArray("Feedback").put(p.put("Time", now()));
			return ok("提交成功", null).put("isSuccessful", true);
		case "AnnouncementBusiness.GetDetail": {
			JSONObject news = announcement(p.optString("NewsId"));
			return news == null ? fail("公告不存在") : ok("", news);
		}
		case "AnnouncementBusiness.SetRead": {
			JSONObject news = announcement(p.optString("NewsId"));
			if (news == null)
				return fail("公告不存在");
			if (!news.has("ReadBy"))
				news.put("ReadBy", new JSONObject());
			news.getJSONObject("ReadBy").put(p.optString("UserId"), now());
			return ok("", null);
		}
		case "OrderBusiness.CreateOrder":
			return createOrder(p);
		case "OrderBusiness.QueryOrderList": {
			JSONArray mine = new JSONArray();
			JSONArray orders = state.getJSONArray("Orders");
			for (int i = orders.length() - 1; i >= 0; i--)
				if (orders.getJSONObject(i).getString("UserId").equals(p.optString("UserId")))
					mine.put(orders.getJSONObject(i));
			int size = p.optInt("PageSize", 20), from = (Math.max(p.optInt("CurPage", 1), 1) - 1) * size;
			JSONArray page = new JSONArray();
			for (int i = from; i < mine.length() && i < from + size; i++)
				page.put(mine.get(i));
			return orderAnswer(new JSONObject().put("orderList", page));
		}
		case "OrderBusiness.QueryOrderDetail": {
			JSONObject order = order(p.optString("OrderNo"));
			if (order == null)
				return fail("订单不存在").put("STATUS", "0").put("MSG", "订单不存在");
			return orderAnswer(new JSONObject().put("orderDetailList", order.getJSONArray("piList")));
		}
		case "OrderBusiness.AlipaySign":
		case "OrderBusiness.WechatSign": {
			// no STATUS: the screen shows MSG, and nothing is paid
			String message = order(p.optString("OrderNo")) == null ? "订单不存在" : "在线支付暂未开通，订单未支付";
			return fail(message).put("MSG", message);
		}
		case "MobilePayBusiness.PrepareSalePay":
			payOrder(p);
			return ok("", null);
		case "MobilePayBusiness.SignPayOrder":
			payOrder(p);
			return fail("移动支付暂未开通，订单未支付");
		case "MobilePayBusiness.ScanPay":
			payOrder(p);
			return ok("移动支付暂未开通，支付失败", new JSONObject().put("BusinessId", p.optString("BusinessId"))
					.put("TradeStatus", UNPAID).put("TradeNo", "").put("TradeTime", "").put("WaitUrl", ""));
		case "MobilePayBusiness.QueryOrderStatus":
		case "MobilePayBusiness.CheckOrderStatus":
			return ok("未支付", new JSONObject().put("BusinessId", p.optString("BusinessId")).put("OrderStatus", UNPAID));
		case "MobilePayBusiness.CloseOrder": {
			JSONObject order = state.getJSONObject("PayOrders").optJSONObject(p.optString("BusinessId"));
			if (order != null)
				order.put("Closed", now());
			return ok("订单已关闭", null);
		}
		case "ShareBusiness.GenStatementLink":
		case "ShareBusiness.GenSaleLink":
		case "ShareBusiness.GenSaleReturnLink":
		case "ShareBusiness.GenBuyLink":
		case "ShareBusiness.GenBuyReturnLink":
			return new StandInShare(this).link(action, headers, p);
		case "User/Common/GetShareStickerInfo":
		case "User/Product/SelectProductMiniProgramImgV2":
		case "User/Product/GetShareShortUrl":
		case "User/Common/GetProductQRCodeImg":
		case "User/MiniProgramShare/AddFeedBack":
			return new StandInProductShare(this).answer(action, headers, p);
		case "MobilePayBusiness.QueryPayEndDate":
			// 3: the mobile pay service has ended (it was never paid for)
			return ok("", new JSONObject().put("PayEndDate", "").put("PayEndState", 3));
		default:
			return fail("未知的请求");
		}
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject sendCode(String purpose, String account) throws JSONException {
		if (!account.trim().matches(MOBILE) && !account.trim().matches(EMAIL))
			return fail("请输入正确的手机号或邮箱");
		if ("register".equals(purpose) && account(account) != null)
			return fail(registered(account));
		if ("reset".equals(purpose) && account(account) == null)
			return fail("该账号未注册");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(purpose + ":" + key(account), code);
		log("code " + purpose + " " + key(account) + " " + code);
		return ok("验证码已发送", null);
	}

	private boolean useCode(String purpose, String account, String code) {
		if (code.length() == 0 || !code.equals(codes.get(purpose + ":" + key(account))))
			return false;
		codes.remove(purpose + ":" + key(account));
		return true;
	}

	private JSONObject register(JSONObject p) throws Exception {
		String name = p.optString("UserPhone");
		if (account(name) != null)
			return fail(registered(name));
		if (!p.optString("Password").equals(p.optString("RePassword")))
			return fail("两次输入的密码不一致");
		if (!useCode("register", name, p.optString("VeriCode")))
			return fail("验证码错误");
		LocalDate today = LocalDate.now();
		JSONObject account = new JSONObject().put("LoginName", key(name))
				.put("CompanyName", p.optString("ContactName")).put("LinkMan", p.optString("LinkMan"))
				.put("LinkTel", p.optString("LinkTel")).put("IndustryId", p.optString("IndustryId"))
				.put("InviteContactName", p.optString("InviteContactName"))
				.put("UserId", UUID.randomUUID().toString()).put("SOBId", UUID.randomUUID().toString())
				.put("ContactId", UUID.randomUUID().toString()).put("BranchId", UUID.randomUUID().toString())
				.put("ContactCode", String.format("C%06d", state.getJSONObject("Accounts").length() + 1))
				.put("StartDate", today.toString())
				.put("DeadLineDate", today.plusDays(Integer.getInteger("standin.trialDays", 30)).toString())
				.put("CreateDate", now()).put("IsOpenClearance", true).put("IsOpenAccountPeriod", true).put("HasInventoryModule", true);
		setPassword(account, p.optString("Password"));
		state.getJSONObject("Accounts").put(key(name), account);
		return ok("注册成功，请登录", null);
	}

	/** The demo account, registered as any account is (with the code sent for it). */
	private void registerDemo() throws JSONException {
		codes.put("register:" + key(DEMO_NAME), "demo");
		try {
			register(new JSONObject().put("UserPhone", DEMO_NAME).put("Password", DEMO_PASSWORD).put("RePassword", DEMO_PASSWORD)
					.put("ContactName", "演示商户").put("IndustryId", "01").put("VeriCode", "demo"));
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject login(String name, String password, String deviceId) throws Exception {
		JSONObject account = account(name);
		if (account == null)
			return fail("该账号不存在，请先注册");
		if (!hash(account, password).equals(account.getString("PasswordHash")))
			return fail("用户名或者密码错误，请重新输入");
		String token = UUID.randomUUID().toString();
		state.getJSONObject("Tokens").put(token, account.getString("LoginName"));
		account.put("DeviceId", deviceId);
		String deadLine = account.getString("DeadLineDate");
		String login = account.getString("LoginName");
		JSONObject data = new JSONObject();
		for (String key : new String[] { "UserId", "SOBId", "ContactId", "ContactCode", "CompanyName", "BranchId",
				"StartDate" })
			data.put(key, account.getString(key));
		for (String key : new String[] { "IsOpenClearance", "IsOpenAccountPeriod", "HasInventoryModule" })
			data.put(key, account.optBoolean(key, true));
		data.put("UserName", account.optString("LinkMan").length() > 0 ? account.getString("LinkMan") : login)
				.put("UserCode", "0001").put("LoginName", login).put("SOBName", account.getString("CompanyName"))
				.put("ContactPhone", login.matches(MOBILE) ? login : account.optString("LinkTel"))
				.put("ContactLogo", account.optString("ContactLogo")).put("UserNum", "1")
				.put("IsAdmin", true).put("IsHQ", true).put("IsMainSOB", true).put("BranchMode", 0)
				.put("BranchName", "总店").put("BranchCode", "001").put("SOBState", 1).put("Token", token)
				.put("DeadLineDate", deadLine).put("DeadLineDateStr", deadLine)
				.put("IsDeadLine", LocalDate.now().isAfter(LocalDate.parse(deadLine))).put("IsFormal", false);
		// the service the About screen shows and dials (客服电话, the number of the string link_phone) and its own number (服务编号)
		data.put("ServiceName", "客服中心").put("ServiceTel", "400-000-0000").put("ServiceNumber", "KF0001");
		return ok("登录成功", data);
	}

	private String registered(String name) {
		return name.contains("@") ? "该邮箱已注册" : "该手机号已注册";
	}

	/** The login name as kept: trimmed, e-mail in lower case. */
	static String key(String name) {
		return name.trim().toLowerCase();
	}

	JSONObject account(String name) {
		return state.optJSONObject("Accounts").optJSONObject(key(name));
	}

	JSONObject accountBy(String field, String value) throws JSONException {
		JSONObject accounts = state.getJSONObject("Accounts");
		for (Iterator it = accounts.keys(); it.hasNext();) {
			JSONObject account = accounts.getJSONObject((String) it.next());
			if (value.length() > 0 && value.equals(account.optString(field)))
				return account;
		}
		return null;
	}

	private JSONObject setOnAccount(String field, String value, String key, String newValue) throws JSONException {
		JSONObject account = accountBy(field, value);
		if (account == null)
			return fail("用户不存在");
		account.put(key, newValue);
		return ok("", null);
	}

	private void setPassword(JSONObject account, String password) throws Exception {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		account.put("Salt", hex(salt));
		account.put("PasswordHash", hash(account, password));
	}

	private String hash(JSONObject account, String password) throws JSONException {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest((account.getString("Salt") + ":" + password).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	// ---------------------------------------------------------------- orders and pay

	private JSONObject createOrder(JSONObject p) throws JSONException {
		JSONObject account = accountBy("UserId", p.optString("UserId"));
		if (account == null)
			return fail("用户不存在").put("MSG", "用户不存在");
		// what the order would buy once paid; the account's own deadline stays as it is
		LocalDate from = LocalDate.parse(account.getString("DeadLineDate"));
		if (from.isBefore(LocalDate.now()))
			from = LocalDate.now();
		String end = from.plusYears(p.optInt("ProYears", 1)).toString();
		String orderNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
				+ String.format("%04d", random.nextInt(10000));
		JSONArray items = new JSONArray().put(new JSONObject().put("name", "智慧商贸")
				.put("type", p.optString("UserNum") + "用户").put("startData", from.toString()).put("endDate", end)
				.put("price", p.optString("ProSum")));
		JSONObject order = new JSONObject().put("order_id", UUID.randomUUID().toString()).put("order_No", orderNo)
				.put("UserId", account.getString("UserId")).put("ContactCode", account.getString("ContactCode"))
				.put("userName", account.getString("CompanyName")).put("name", "智慧商贸" + p.optString("ProYears") + "年")
				.put("proYears", p.optString("ProYears")).put("proSum", p.optString("ProSum"))
				.put("userNum", p.optString("UserNum")).put("createTime", now()).put("endtime", end)
				.put("payStatus", "未支付").put("OrderStatus", UNPAID).put("piList", items);
		state.getJSONArray("Orders").put(order);
		return orderAnswer(order);
	}

	private JSONObject order(String orderNo) throws JSONException {
		JSONArray orders = state.getJSONArray("Orders");
		for (int i = 0; i < orders.length(); i++)
			if (orders.getJSONObject(i).getString("order_No").equals(orderNo))
				return orders.getJSONObject(i);
		return null;
	}

	private JSONObject orderAnswer(JSONObject data) throws JSONException {
		return ok("", null).put("STATUS", "1").put("MSG", "").put("DATA", data);
	}

	/** Records a sale's mobile pay order (BusinessId = the sale), unpaid. */
	private void payOrder(JSONObject p) throws JSONException {
		JSONObject orders = state.getJSONObject("PayOrders");
		if (!orders.has(p.optString("BusinessId")))
			orders.put(p.optString("BusinessId"), new JSONObject().put("BusinessId", p.optString("BusinessId"))
					.put("Created", now()).put("OrderStatus", UNPAID));
		JSONObject order = orders.getJSONObject(p.optString("BusinessId"));
		for (String key : new String[] { "Amount", "PayType", "BusinessType" })
			if (p.has(key))
				order.put(key, p.get(key));
	}

	private JSONObject announcement(String newsId) throws JSONException {
		JSONArray all = state.getJSONArray("Announcements");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optString("NewsId").equals(newsId))
				return all.getJSONObject(i);
		return null;
	}

	// ---------------------------------------------------------------- answers, state, log

	static JSONObject ok(String message, JSONObject data) throws JSONException {
		JSONObject answer = new JSONObject().put("IsSuccess", true).put("Message", message);
		if (data != null)
			answer.put("Data", data);
		return answer;
	}

	static JSONObject fail(String message) {
		try {
			return new JSONObject().put("IsSuccess", false).put("Message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private void save() throws IOException {
		if (stateFile == null)
			return;
		if (stateFile.getAbsoluteFile().getParentFile() != null)
			stateFile.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(stateFile.toPath(), state.toString().getBytes("UTF-8"));
	}

	synchronized void log(String line) {
		line = "[stand-in] " + now() + " " + line;
		System.out.println(line);
		try {
			if (logFile.getAbsoluteFile().getParentFile() != null)
				logFile.getAbsoluteFile().getParentFile().mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			out.write(line + "\n");
			out.close();
		} catch (IOException e) {
			System.out.println("[stand-in] cannot write " + logFile + ": " + e);
		}
	}
}
