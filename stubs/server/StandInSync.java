// Stand-in for the app's server, its data sync (SqlLite/UploadSqlLiteDB, which
// UpdateDBActivity.uploadLocalData posts): it takes the account's changed rows, as INSERT statements
// (DataType 2) or as a zipped SQLite file (DataType 1, read with the sqlite3 program), keeps each row
// by its table's key, and answers with every row of the account stored since the DownLoadTime the
// app sent (DataType 2, DataJson keyed by lower-case table name), plus the cp_sys_config_m row
// DownLoadTime = this sync's time, which the app sends on its next sync.
package server;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StandInSync {
	/** Each synced table's key column, as UpdateDBActivity.getSyncTables() names them. */
	private static final String KEYS = "CP_SOB:SOBId CP_Sys_User:UserId CP_Account:AccountId CP_Account_Tran:Id "
			+ "cp_product_class:ClassId CP_Product_Info:ProductId CP_UnitSetting:UnitId CP_Product_Unit:Id "
			+ "CP_Branch:BranchId CP_Product_PropertyText:PropertyId CP_Product_CustomColumn:Id CP_Client_Info:ClientId "
			+ "CP_Client_Class:ClassId CP_Supplier_Info:SupplierId CP_Supplier_Class:ClassId CP_BillNo_Setting:SetId "
			+ "cp_assembly:AssemblyId cp_assembly_bom:BomId cp_assembly_newpro:NewProId CP_Sale:SaleId CP_Sale_Detail:Id "
			+ "CP_Buy:BuyId CP_Buy_Detail:Id CP_Warehouse_IO:IOId CP_Warehouse_IO_Detail:Id CP_Inv_TakBill:TakBillId "
			+ "CP_Inv_Taking:TakId cp_Inv_Taking_Serial:Id CP_Sale_Return:ReturnId CP_Sale_Return_Detail:Id "
			+ "CP_Buy_Return:ReturnId CP_Buy_Return_Detail:Id CP_InComeAndPay:Id CP_InComeAndPay_Project:ProjectId "
			+ "CP_Client_Receive:ReceiveId CP_Client_Receive_Detail:DetailId CP_Supplier_Payment:PaymentId "
			+ "CP_Supplier_Payment_Detail:DetailId CP_Capital_Detail:CapitalId cp_sys_config_m:Key cp_sys_config:ConfigCode "
			+ "cp_warehouse:WarehouseId cp_productInitStock:Id cp_transfer:TranId cp_transfer_detail:Id cp_lend:LendId "
			+ "cp_Lend_detail:Id cp_Lend_return:ReturnId cp_Lend_return_detail:Id CP_SerialNo_IO_Detail:Id "
			+ "CP_Product_SerialNo:SerialId cp_sys_viewhis:Id cp_print_template:Id CP_User_Warehouse:Id CP_Product_PT:PTId "
			+ "CP_Product_PT_Detail:Id CP_Busi_PT_Detail:Id CP_UserOperateLog:LogId CP_WarehouseProductStockCount:Id "
			+ "CP_Sale_Order:SaleId CP_Sale_Order_Detail:Id CP_Buy_Order:BuyId CP_Buy_Order_Detail:Id CP_AccountPeriod:APId";
	private static final Map<String, String> keyOf = new HashMap<String, String>();
	static {
		for (String pair : KEYS.split(" "))
			keyOf.put(pair.substring(0, pair.indexOf(':')).toLowerCase(), pair.substring(pair.indexOf(':') + 1));
	}

	private final StandInServer server;

	StandInSync(StandInServer server) {
		this.server = server;
	}

	JSONObject sync(Headers headers, byte[] body) throws Exception {
		String login = server.state.getJSONObject("Tokens").optString(String.valueOf(headers.getFirst("Token")));
		JSONObject account = login.length() == 0 ? null : server.account(login);
		if (account == null)
			return StandInServer.fail("登录已失效，请重新登录").put("ErrorCode", 2);
		JSONObject all = server.state.getJSONObject("Rows");
		if (!all.has(account.getString("SOBId")))
			all.put(account.getString("SOBId"), new JSONObject());
		JSONObject tables = all.getJSONObject(account.getString("SOBId"));

		String now = StandInServer.now();
		List<Object[]> rows = "1".equals(headers.getFirst("DataType")) ? zippedRows(body)
				: insertedRows(new String(body, "UTF-8"));
		for (Object[] row : rows)
			store(tables, (String) row[0], (JSONObject) row[1], now);

		String since = headers.getFirst("DownLoadTime") == null ? "" : headers.getFirst("DownLoadTime");
		JSONObject down = new JSONObject();
		for (Iterator t = tables.keys(); t.hasNext();) {
			String table = (String) t.next();
			JSONObject stored = tables.getJSONObject(table);
			for (Iterator k = stored.keys(); k.hasNext();) {
				JSONObject entry = stored.getJSONObject((String) k.next());
				if (entry.getString("At").compareTo(since) >= 0) {
					if (!down.has(table))
						down.put(table, new JSONArray());
					down.getJSONArray(table).put(entry.getJSONObject("Row"));
				}
			}
		}
		if (!down.has("cp_sys_config_m"))
			down.put("cp_sys_config_m", new JSONArray());
		down.getJSONArray("cp_sys_config_m").put(new JSONObject().put("Key", "DownLoadTime").put("Value", now));
		server.log("sync " + account.getString("LoginName") + ": " + rows.size() + " rows up, since " + since);
		return StandInServer.ok("同步成功", new JSONObject().put("DataType", "2").put("DataJson", down.toString()));
	}

	/** Keeps row under its table and its key's value (lower case, as the app compares keys). */
	private void store(JSONObject tables, String table, JSONObject row, String now) throws JSONException {
		table = table.toLowerCase();
		String keyName = keyOf.containsKey(table) ? keyOf.get(table) : row.keys().next();
		String keyValue = null;
		for (Iterator it = row.keys(); it.hasNext();) {
			String column = (String) it.next();
			if (column.equalsIgnoreCase(keyName))
				keyValue = row.getString(column).toLowerCase();
		}
		if (keyValue == null)
			return;
		if (!tables.has(table))
			tables.put(table, new JSONObject());
		tables.getJSONObject(table).put(keyValue, new JSONObject().put("Row", row).put("At", now));
	}

	/**
	 * The rows of the statements DBHelper.createUpTempDbSql writes one after another, each
	 * "INSERT INTO t (a,b) VALUES ( 'x',1 )" (text quoted with '' for ', numbers bare, NULL).
	 */
	static List<Object[]> insertedRows(String sql) throws JSONException {
		List<Object[]> rows = new ArrayList<Object[]>();
		int i = 0;
		while ((i = sql.indexOf("INSERT INTO ", i)) >= 0) {
			int open = sql.indexOf('(', i);
			int close = sql.indexOf(')', open);
			String table = sql.substring(i + "INSERT INTO ".length(), open).trim();
			String[] columns = sql.substring(open + 1, close).split(",");
			i = sql.indexOf('(', sql.indexOf("VALUES", close)) + 1;
			JSONObject row = new JSONObject();
			for (String column : columns) {
				while (sql.charAt(i) == ' ')
					i++;
				Object value;
				if (sql.charAt(i) == '\'') {
					StringBuilder text = new StringBuilder();
					for (i++; sql.charAt(i) != '\'' || sql.startsWith("''", i); i++) {
						if (sql.startsWith("''", i))
							i++;
						text.append(sql.charAt(i));
					}
					i++;
					value = text.toString();
				} else {
					int end = i;
					while (sql.charAt(end) != ',' && sql.charAt(end) != ')')
						end++;
					String token = sql.substring(i, end).trim();
					i = end;
					value = "NULL".equalsIgnoreCase(token) ? JSONObject.NULL : number(token);
				}
				row.put(column.trim(), value);
				while (sql.charAt(i) == ' ')
					i++;
				i++; // the ',' or the closing ')'
			}
			rows.add(new Object[] { table, row });
		}
		return rows;
	}

	private static Object number(String token) {
		try {
			return token.matches("-?\\d+") ? (Object) Long.valueOf(token) : (Object) Double.valueOf(token);
		} catch (NumberFormatException e) {
			return token;
		}
	}

	/** The changed rows (those with an IsEdit version) of the SQLite file in the zip DataType 1 sends. */
	private List<Object[]> zippedRows(byte[] body) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (!entry.getName().endsWith(".db"))
				continue;
			File db = File.createTempFile("stand-in-upload", ".db");
			try {
				Files.copy(zip, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
				JSONArray tables = sqlite(db, "select name from sqlite_master where type='table'");
				for (int t = 0; tables != null && t < tables.length(); t++) {
					String table = tables.getJSONObject(t).getString("name");
					JSONArray changed = sqlite(db, "select * from \"" + table + "\" where IsEdit is not null");
					for (int r = 0; changed != null && r < changed.length(); r++)
						rows.add(new Object[] { table, changed.getJSONObject(r) });
				}
			} finally {
				db.delete();
			}
		}
		return rows;
	}

	/** The rows sqlite3 -json answers for sql on db; null when it fails (a table without IsEdit). */
	private JSONArray sqlite(File db, String sql) throws Exception {
		Process process = new ProcessBuilder("sqlite3", "-json", db.getPath(), sql)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String text = new String(process.getInputStream().readAllBytes(), "UTF-8").trim();
		if (process.waitFor() != 0)
			return null;
		return text.length() == 0 ? new JSONArray() : new JSONArray(text);
	}
}
