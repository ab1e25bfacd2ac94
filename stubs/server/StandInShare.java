// Stand-in for the app's server, its share links (ShareBusiness.Gen*Link, which SendBillActivity asks
// for): a statement of what a client owes, or one bill, made from the account's rows that data sync
// has stored (StandInSync). It keeps each link with a 4-digit viewing password under ShareLinks and
// answers the link, the password and the amount; a client or bill the server has not been synced yet
// is refused.
package server;

import com.sun.net.httpserver.Headers;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StandInShare {
	private final StandInServer server;

	StandInShare(StandInServer server) {
		this.server = server;
	}

	JSONObject link(String action, Headers headers, JSONObject p) throws Exception {
		String login = server.state.getJSONObject("Tokens").optString(String.valueOf(headers.getFirst("Token")));
		JSONObject account = login.length() == 0 ? null : server.account(login);
		if (account == null)
			return StandInServer.fail("登录已失效，请重新登录");
		JSONObject tables = server.state.getJSONObject("Rows").optJSONObject(account.getString("SOBId"));
		if (tables == null)
			tables = new JSONObject();
		JSONObject data;
		if (action.endsWith("GenStatementLink")) {
			JSONObject client = row(tables, "cp_client_info", p.optString("ClientId"));
			if (client == null)
				return StandInServer.fail("该客户的数据尚未同步到服务器，请先同步数据");
			data = new JSONObject().put("BusiAmt", money(owed(tables, client, p)));
		} else {
			String[] bill = action.endsWith("GenSaleLink") ? new String[] { "cp_sale", "SaleNo", "SaleDate", "SaleAmt" }
					: action.endsWith("GenSaleReturnLink") ? new String[] { "cp_sale_return", "ReturnNo", "ReturnDate", "ShouldReturnAmt" }
					: action.endsWith("GenBuyLink") ? new String[] { "cp_buy", "BuyNo", "BuyDate", "ShouldPayAmt" }
					: new String[] { "cp_buy_return", "ReturnNo", "ReturnDate", "ShouldReturnAmt" };
			JSONObject row = row(tables, bill[0], p.optString("BusiId"));
			if (row == null)
				return StandInServer.fail("该单据尚未同步到服务器，请先同步数据");
			data = new JSONObject().put("BusiNo", value(row, bill[1])).put("BusiDate", value(row, bill[2]))
					.put("BusiAmt", money(number(row, bill[3])));
			if (action.endsWith("GenSaleLink"))
				data.put("PayOrderStatus", payOrderStatus(row));
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		String password = String.format("%04d", (int) (Math.random() * 10000));
		String url = "http://" + headers.getFirst("Host") + "/share/" + id;
		if (!server.state.has("ShareLinks"))
			server.state.put("ShareLinks", new JSONArray());
		server.state.getJSONArray("ShareLinks").put(new JSONObject().put("LinkId", id).put("Password", password)
				.put("Action", action).put("Params", p).put("Data", new JSONObject(data.toString()))
				.put("LoginName", login).put("Time", StandInServer.now()));
		data.put("GenLink", url).put("ViewUrl", url).put("GenPassword", password);
		return StandInServer.ok("", data);
	}

	/**
	 * What the client owes: its opening amount (for a statement from the start) plus the unpaid part
	 * of its sales less that of its sale returns, of the dates between StartDate and EndDate.
	 */
	private double owed(JSONObject tables, JSONObject client, JSONObject p) throws JSONException {
		String clientId = value(client, "ClientId");
		String start = p.optString("StartDate"), end = p.optString("EndDate");
		double total = start.length() == 0 ? number(client, "InitAmt") : 0;
		total += sum(tables, "cp_sale", clientId, "SaleDate", "OweAmt", start, end);
		total -= sum(tables, "cp_sale_return", clientId, "ReturnDate", "OweAmt", start, end);
		return total;
	}

	private double sum(JSONObject tables, String table, String clientId, String dateColumn, String column, String start,
			String end) throws JSONException {
		JSONObject rows = tables.optJSONObject(table);
		double total = 0;
		if (rows == null)
			return 0;
		for (Iterator k = rows.keys(); k.hasNext();) {
			JSONObject row = rows.getJSONObject((String) k.next()).getJSONObject("Row");
			String date = value(row, dateColumn);
			if (!value(row, "ClientId").equalsIgnoreCase(clientId) || number(row, "IsDel") != 0 || number(row, "WriteBack") != 0)
				continue;
			if (start.length() > 0 && date.compareTo(start) < 0 || end.length() > 0 && date.substring(0, Math.min(10, date.length())).compareTo(end.substring(0, Math.min(10, end.length()))) > 0)
				continue;
			total += number(row, column);
		}
		return total;
	}

	/**
	 * A sale's pay state as the app keeps it (biz_sales.lua's OrderStatus): -1 a mobile-paid sale (AccountType 1
	 * or 2) not paid yet (no TradeNo), 1 paid, 0 any other sale.
	 */
	private static int payOrderStatus(JSONObject sale) {
		if (number(sale, "AccountType") != 1 && number(sale, "AccountType") != 2)
			return 0;
		return value(sale, "TradeNo").length() == 0 ? -1 : 1;
	}

	/** The stored row of table with that key (keys are kept in lower case). */
	private static JSONObject row(JSONObject tables, String table, String key) throws JSONException {
		JSONObject rows = tables.optJSONObject(table);
		JSONObject entry = rows == null ? null : rows.optJSONObject(key.toLowerCase());
		return entry == null ? null : entry.getJSONObject("Row");
	}

	/** A column's text, its name matched without regard to case. */
	private static String value(JSONObject row, String column) {
		for (Iterator it = row.keys(); it.hasNext();) {
			String name = (String) it.next();
			if (name.equalsIgnoreCase(column))
				return row.isNull(name) ? "" : row.optString(name);
		}
		return "";
	}

	private static double number(JSONObject row, String column) {
		try {
			return Double.parseDouble(value(row, column));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String money(double amount) {
		return String.format("%.2f", amount);
	}
}
