/*
 * Keeps the device's SQLite database in step with a server, and hosts the screen that starts that
 * process. uploadLocalData reads the last download time, posts pending offline data to the server,
 * and applies the reply in one of two ways. In the first, downloadDb fetches a zipped database and
 * hands it to applySyncDb. In the second, applyRows merges a JSON map of table name to row arrays.
 * getSyncTables fixes which tables are merged and in what order, and findTableSpec looks entries
 * up by name, ignoring case. Progress and error text go into the shared static fields synProgress
 * and synError.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ZipUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;
import com.obbedor.app.core.db.SynDBHelper;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.task.NetCheckTask;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static helpers below rely on baseAct for the cache path and for messages, and need no
 * instance of this activity.
 */
public class UpdateDBActivity extends BaseActivity {
    /**
     * Set by uploadLocalData before any network call and read by applySyncDb to choose between
     * merging and replacing the database, so uploadLocalData must run first. The value "1999-01-01
     * 00:00:00" means no earlier download time was stored.
     */
    static String lastDownloadTime;
    /**
     * Built lazily; each entry is a String[3] of table name, key column and display label, and
     * both merge paths walk the entries in this order.
     */
    static List tableSpecs = null;

    /**
     * Builds the list only while DateUtil.isNotEmpty reports it empty, so later calls return the
     * same list object.
     */
    public static List getSyncTables() {
        if (!DateUtil.isNotEmpty(tableSpecs)) {
            tableSpecs = new ArrayList();
            tableSpecs.add(new String[]{"CP_SOB", "SOBId", "账套信息"});
            tableSpecs.add(new String[]{"CP_Sys_User", "UserId", "员工信息"});
            tableSpecs.add(new String[]{"CP_Account", "AccountId", "收付款账号"});
            tableSpecs.add(new String[]{"CP_Account_Tran", "Id", "账户转账"});
            tableSpecs.add(new String[]{"cp_product_class", "ClassId", "商品分类"});
            tableSpecs.add(new String[]{"CP_Product_Info", "ProductId", "商品信息"});
            tableSpecs.add(new String[]{"CP_UnitSetting", "UnitId", "商品单位"});
            tableSpecs.add(new String[]{"CP_Product_Unit", "Id", "单位管理"});
            tableSpecs.add(new String[]{"CP_Branch", "BranchId", "门店管理"});
            tableSpecs.add(new String[]{"CP_Product_PropertyText", "PropertyId", "商品属性值"});
            tableSpecs.add(new String[]{"CP_Product_CustomColumn", "Id", "商品属性"});
            tableSpecs.add(new String[]{"CP_Client_Info", "ClientId", "客户"});
            tableSpecs.add(new String[]{"CP_Client_Class", "ClassId", "客户分类"});
            tableSpecs.add(new String[]{"CP_Supplier_Info", "SupplierId", "供应商"});
            tableSpecs.add(new String[]{"CP_Supplier_Class", "ClassId", "供应商分类"});
            tableSpecs.add(new String[]{"CP_BillNo_Setting", "SetId", "单号设置"});
            tableSpecs.add(new String[]{"cp_assembly", "AssemblyId", "组装拆卸"});
            tableSpecs.add(new String[]{"cp_assembly_bom", "BomId", "组装拆卸"});
            tableSpecs.add(new String[]{"cp_assembly_newpro", "NewProId", "组装拆卸"});
            tableSpecs.add(new String[]{"CP_Sale", "SaleId", "销售"});
            tableSpecs.add(new String[]{"CP_Sale_Detail", "Id", "销售详细"});
            tableSpecs.add(new String[]{"CP_Buy", "BuyId", "进货"});
            tableSpecs.add(new String[]{"CP_Buy_Detail", "Id", "进货详细"});
            tableSpecs.add(new String[]{"CP_Warehouse_IO", "IOId", "出入库表"});
            tableSpecs.add(new String[]{"CP_Warehouse_IO_Detail", "Id", "出入库详细"});
            //盘点
            tableSpecs.add(new String[]{"CP_Inv_TakBill", "TakBillId", "盘点单"});
            tableSpecs.add(new String[]{"CP_Inv_Taking", "TakId", "盘点单明细"});
            tableSpecs.add(new String[]{"cp_Inv_Taking_Serial", "Id", "盘点序列号表"});
            tableSpecs.add(new String[]{"CP_Sale_Return", "ReturnId", "销售退货"});
            tableSpecs.add(new String[]{"CP_Sale_Return_Detail", "Id", "销售退货详细"});
            tableSpecs.add(new String[]{"CP_Buy_Return", "ReturnId", "进货退货"});
            tableSpecs.add(new String[]{"CP_Buy_Return_Detail", "Id", "进货退货详细"});
            tableSpecs.add(new String[]{"CP_InComeAndPay", "Id", "收入支出"});
            tableSpecs.add(new String[]{"CP_InComeAndPay_Project", "ProjectId", "收入支出项目"});
            tableSpecs.add(new String[]{"CP_Client_Receive", "ReceiveId", "应收款"});
            tableSpecs.add(new String[]{"CP_Client_Receive_Detail", "DetailId", "应收款明细"});
            tableSpecs.add(new String[]{"CP_Supplier_Payment", "PaymentId", "应付款"});
            tableSpecs.add(new String[]{"CP_Supplier_Payment_Detail", "DetailId", "应付款明细"});
            tableSpecs.add(new String[]{"CP_Capital_Detail", "CapitalId", "资金流水表"});
            // cp_sys_config_m is also the table uploadLocalData reads the DownLoadTime row from.
            tableSpecs.add(new String[]{"cp_sys_config_m", "Key", "本地系统参数"}); //本地使用
            tableSpecs.add(new String[]{"cp_sys_config", "ConfigCode", "服务端系统参数"}); //服务端使用
            tableSpecs.add(new String[]{"cp_warehouse", "WarehouseId", "仓库表"});
            tableSpecs.add(new String[]{"cp_productInitStock", "Id", "商品库存表"});
            tableSpecs.add(new String[]{"cp_transfer", "TranId", "调拨表"});
            tableSpecs.add(new String[]{"cp_transfer_detail", "Id", "调拨明细表"});
            tableSpecs.add(new String[]{"cp_lend", "LendId", "借入借出表"});
            tableSpecs.add(new String[]{"cp_Lend_detail", "Id", "借入借出明细表"});
            tableSpecs.add(new String[]{"cp_Lend_return", "ReturnId", "借入借出归还表"});
            tableSpecs.add(new String[]{"cp_Lend_return_detail", "Id", "借入借出归还明细表"});
            tableSpecs.add(new String[]{"CP_SerialNo_IO_Detail", "Id", "序列号明细表"});
            tableSpecs.add(new String[]{"CP_Product_SerialNo", "SerialId", "序列号表"});
            tableSpecs.add(new String[]{"cp_sys_viewhis", "Id", "未读记录表"});
            tableSpecs.add(new String[]{"cp_print_template", "Id", "打印模板表"});
            tableSpecs.add(new String[]{"CP_User_Warehouse", "Id", "用户仓库权限表"});
            tableSpecs.add(new String[]{"CP_Product_PT", "PTId", "商品套餐表"});
            tableSpecs.add(new String[]{"CP_Product_PT_Detail", "Id", "商品套餐明细表"});
            tableSpecs.add(new String[]{"CP_Busi_PT_Detail", "Id", "业务商品套餐明细表"});
            tableSpecs.add(new String[]{"CP_UserOperateLog", "LogId", "操作日志表"});
            // Rows of this table get an extra delete by warehouse and product inside applyRows
            // before insertion.
            tableSpecs.add(new String[]{"CP_WarehouseProductStockCount", "Id", "商品库存表"});
            tableSpecs.add(new String[]{"CP_Sale_Order", "SaleId", "销售订单"});
            tableSpecs.add(new String[]{"CP_Sale_Order_Detail", "Id", "销售订单详细"});
            tableSpecs.add(new String[]{"CP_Buy_Order", "BuyId", "进货订单"});
            tableSpecs.add(new String[]{"CP_Buy_Order_Detail", "Id", "进货订单详细"});
            tableSpecs.add(new String[]{"CP_AccountPeriod", "APId", "账期表"});
        }
        return tableSpecs;
    }


    /**
     * Cache keyed by lowercased table name, filled once from getSyncTables on the first
     * findTableSpec call.
     */
    static Map tableSpecMap = null;

    /**
     * Case-insensitive lookup: "cp_sale" and "CP_SALE" both return {"CP_Sale", "SaleId", ...}.
     * Unknown names return null, and a null tableName throws NullPointerException from
     * toLowerCase.
     */
    public static String[] findTableSpec(String tableName) {
        if (tableSpecMap == null) {
            tableSpecMap = new HashMap();
            for (String[] spec : (List<String[]>) UpdateDBActivity.getSyncTables()) {
                tableSpecMap.put(spec[0].toLowerCase(), spec);
            }
        }
        return (String[]) tableSpecMap.get(tableName.toLowerCase());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the titleBar and btnSyn views that are looked up next.
        setContentView(R.layout.update_db);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("同步数据");
        titleBarView.setBtnLeftOnClickListener(new TitleBackClickListener(this));

        findViewById(R.id.btnSyn).setOnClickListener(new SynButtonClickListener(this));

    }

    /**
     * Streams the URL into the cache directory, unzips it there, and expects the database under
     * the "file/" subfolder with the same base name. For example, "abc.zip" leads to
     * applySyncDb(cachePath + "file/abc.db").
     */
    public static void downloadDb(String db_url, String fileName) {
        com.obbedor.app.core.common.LogUtil.i("BASE_BUSINESS", "DownloadDbTask start");
        File file = new File(baseAct.getCachePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            URL url = new URL(db_url);
            URLConnection conn = url.openConnection();
            // Only the connect timeout is set here; reading the body is bounded by the stream's
            // own defaults.
            conn.setConnectTimeout(5 * 60 * 1000);// 设置网络连接超时时间5分钟
            File saveFile = new File(baseAct.getCachePath() + fileName);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            is = conn.getInputStream();// 获取网络数据
            // FileOutputStream truncates an existing file, so a previous download with the same
            // name is overwritten.
            os = new FileOutputStream(saveFile);// 创建输出流
            byte[] buffer = new byte[1024 * 10];
            int len = -1;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            // Marks the download stage as done before unzipping and applying, so the progress
            // value reflects bytes received, not rows merged.
            synProgress = deltaDownload;
            ZipUtil.unzip(baseAct.getCachePath() + fileName, baseAct.getCachePath());
            String dbFileName = fileName.replaceAll(".zip", ".db");
            applySyncDb(baseAct.getCachePath() + "file/" + dbFileName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            synError = "下载文件链接错误!";
            synProgress = deltaSyn;
        } catch (IOException e) {
            e.printStackTrace();
            synError = "同步数据出现错误!";
            synProgress = deltaSyn;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            com.obbedor.app.core.common.LogUtil.d("finally", "finally 执行了");
            try {
                // Both streams are closed here whatever happened; if os.close throws, is.close is
                // not reached.
                if (os != null) {
                    os.close();

                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        com.obbedor.app.core.common.LogUtil.i("BASE_BUSINESS", "DownloadDbTask end");

    }

    /**
     * Copies one table from the downloaded database in pages of 100 rows. The offset is
     * (page-1)*100, so page 3 gives "limit 200,100". It recurses while a page comes back full, so
     * a table of exactly 200 rows reads pages 1, 2 and an empty page 3.
     */
    public static void syncTablePage(String tableName, String keyName, String spec, int page) throws JSONException {
        String sql = "select * from " + tableName + " limit " + ((page - 1) * 100) + ",100";
        JSONArray rows = SynDBHelper.queryJSONArray(sql, null);
        applyRows(rows, tableName, keyName);
        if (rows.length() == 100) {
            syncTablePage(tableName, keyName, spec, page + 1);
        }
    }

    /**
     * Inserts or updates each row by key in one transaction on DBHelper.db; an empty array does
     * nothing. Missing keys are inserted. Existing keys are updated unless a local version record
     * disagrees with the row's IsEdit value.
     */
    public static void applyRows(JSONArray rows, String tableName, String keyName) throws JSONException {
        if (rows.length() > 0) {
            // Wrapping the whole array means a JSONException on any row leaves none of its rows
            // applied, because endTransaction rolls back when setTransactionSuccessful was not
            // reached.
            DBHelper.db.beginTransaction();
            try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.getJSONObject(i);
                // getString throws when a row lacks the key column, which aborts the batch as
                // described above.
                String checkSql = "select * from " + tableName + " where " + keyName + "=" + DatabaseUtils.sqlEscapeString(item.getString(keyName));
                JSONObject exist = DBHelper.queryJSONObject(checkSql, null);
                if ((exist == null) || (!exist.has(keyName))) {
                    // A stock-count row new by Id may still match a local row for the same
                    // warehouse and product under another Id. That row is removed, comparing
                    // case-insensitively, so one row per pair remains.
                    if (tableName.toLowerCase().equals("cp_warehouseproductstockcount")) {
                        String delSql = "delete from cp_warehouseproductstockcount where lower(warehouseid) = lower(" + DatabaseUtils.sqlEscapeString(item.getString("WarehouseId")) + ")"
                                + " and lower(productid) = lower(" + DatabaseUtils.sqlEscapeString(item.getString("ProductId")) + ")";
                        DBHelper.exeSQL4Syn(delSql);
                    }
                    String insertSql = SqlBuilder.buildInsertSql(item, tableName);
                    DBHelper.exeSQL4Syn(insertSql);
                } else {
                    // The same where clause serves the select below and the later delete, matching
                    // table name, key name and key value in lowercase.
                    String versionWhere = " from CP_Data_Version_M where LOWER(TableName) =" + DatabaseUtils.sqlEscapeString(tableName.toLowerCase())
                            + " and LOWER(KeyName)=" + DatabaseUtils.sqlEscapeString(keyName.toLowerCase()) + " and LOWER(keyValue)="
                            + DatabaseUtils.sqlEscapeString(exist.getString(keyName).toLowerCase());
                    String checkVersionSql = "delete" + versionWhere;
                    JSONObject jsonObjVer = DBHelper.queryJSONObject("select *" + versionWhere, null);
                    boolean needUpdate = true;
                    // Rows without IsEdit always update. With IsEdit and no version record, an
                    // update happens only if IsEdit is non-empty. Otherwise the versions must
                    // match: a local Version "5" with IsEdit "5" updates, while IsEdit "4" keeps
                    // the local row.
                    if (item.has("IsEdit")) {
                        if (jsonObjVer == null || !jsonObjVer.has("Version")) {
                            needUpdate = !StringUtils.isEmpty(item.getString("IsEdit"));
                        } else {
                            needUpdate = jsonObjVer.getString("Version").equals(item.getString("IsEdit"));
                        }
                    }
                    if (needUpdate) {
                        String updateSql = SqlBuilder.buildUpdateSql(item, tableName, keyName);
                        DBHelper.exeSQL4Syn(updateSql);
                        // The version record is deleted only after an update, so a skipped row
                        // keeps its record for the next comparison.
                        DBHelper.db.execSQL(checkVersionSql);
                    }
                }
            }
            DBHelper.db.setTransactionSuccessful();
            } finally {
                DBHelper.db.endTransaction();
            }
        }
    }

    /**
     * Must run off the main thread, since it opens HTTP connections and may block on task.get()
     * below. It returns early without network when the app flag is false.
     */
    public static void uploadLocalData() throws JSONException {
        com.obbedor.app.core.common.LogUtil.i("BASE_BUSINESS", "UploadTask start");
        HttpURLConnection conn = null;
        JSONObject downloadTime = DBHelper.queryJSONObject("select value from cp_sys_config_m where key = 'DownLoadTime'", null);
        com.obbedor.app.core.common.LogUtil.i("downloadTime", "" + downloadTime);
        // A blank or missing stored value falls back to the 1999 value, which marks a first sync
        // for applySyncDb.
        if ((downloadTime != null) && (downloadTime.has("Value")) && (downloadTime.getString("Value").trim().length() > 0)) {
            lastDownloadTime = downloadTime.getString("Value").trim();
        } else {
            lastDownloadTime = "1999-01-01 00:00:00";
        }
        Boolean hasNet = Boolean.valueOf(JoyinWiseApplication.getAppFlag());
        // Offline: marks offline data pending and returns. A pending push login is cleared here,
        // so the re-login alert fires at most once, and only when no download time was stored.
        if (!hasNet.booleanValue()) {
            if (com.obbedor.wise.seller.activity.login.LoginActivity.pushLoginPending) {
                LoginActivity.pushLoginPending = false;
                if ("1999-01-01 00:00:00".equals(lastDownloadTime)) {
                    baseAct.sendMessageToActivity("", MessageType.ReLoginAlert);
                }
            }
            DBHelper.hasOffLineData = true;
            return;
        }
        try {
            URL url = null;
            url = new URL(AppConstants.SERVER_URL + "SqlLite/UploadSqlLiteDB");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 60 * 1000);// 设置超时时间
            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setRequestMethod("POST");// 请求方式

            // Headers carry the download time, the session identifiers and the token; DataType
            // tells the server how to read the body.
            conn.addRequestProperty("DownLoadTime", lastDownloadTime);
            conn.addRequestProperty("ZipType", "1");
            conn.addRequestProperty("ClientType", "Android");
            String dataVer = AppConstants.DATA_VERSION;
            conn.addRequestProperty("DataVer", dataVer);
            conn.addRequestProperty("UserId", AppSession.getInstance().getUserId());
            conn.addRequestProperty("ContactId", AppSession.getInstance().getContactId());
            conn.addRequestProperty("SOBId", AppSession.getInstance().getSobId());
            conn.setRequestProperty("content-type", "application/octet-stream");

            conn.setRequestProperty(AppSession.TOKEN_KEY, AppSession.getInstance().getToken());
            //上传我的本地数据，1:文件流方式  2:sql方式
            String dataType = "";
            String dbFileName = "";
            File uploadFile = null;
            int offLineDataCount = DBHelper.getOffLineDataCount();
            Log.i("offLineDataCount", offLineDataCount + "");
            // Counts above OFFLINE_FILE_THRESHOLD are sent as a zipped temporary database; smaller
            // counts are sent as SQL text.
            if (offLineDataCount > AppConstants.OFFLINE_FILE_THRESHOLD) {
                dataType = "1";
                String tmpDbFileName = DBHelper.createUpTempDbFile();
                // Drops the last three characters of the temp name before zipping, for example
                // "up123.db" becomes "up123".
                String tmpDbFileName2 = tmpDbFileName.substring(0, tmpDbFileName.length() - 3);
                // The zip name uses the current time in milliseconds under DBHelper.PATH, so
                // uploads do not share a file name.
                String zipLocalDbFileName = com.obbedor.app.core.db.DBHelper.PATH + new Date().getTime() + ".zip";
                ZipUtil.zip(com.obbedor.app.core.db.DBHelper.PATH, tmpDbFileName2, zipLocalDbFileName);
                dbFileName = tmpDbFileName;
                uploadFile = new File(zipLocalDbFileName);
                FileInputStream is = new FileInputStream(uploadFile);
                try {
                int len = -1;
                byte[] buffer = new byte[1024 * 10];
                conn.addRequestProperty("DataType", dataType);
                conn.addRequestProperty("FileName", dbFileName);
                BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream());
                while ((len = is.read(buffer, 0, 1024 * 10)) > 0) {
                    dos.write(buffer, 0, len);
                }
                dos.flush();
                } finally {
                is.close();
                FileUtil.deleteFile(zipLocalDbFileName);
                FileUtil.deleteFile(com.obbedor.app.core.db.DBHelper.PATH + dbFileName);
                }
            } else {
                dataType = "2";
                String sqlText = "";
                // Statements are joined with no separator. A count of zero sends an empty body but
                // still makes the request, so the server's changes are still downloaded.
                if (offLineDataCount > 0) {
                    for (Object sql : DBHelper.createUpTempDbSql()) {
                        sqlText += (String) sql;
                    }
                }
                conn.addRequestProperty("DataType", dataType);
                String fileName = AppSession.getInstance().getUploadFileName();
                conn.addRequestProperty("FileName", fileName);

                BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream());
                // getBytes uses the platform default charset, and is called twice, once for the
                // data and once for its length.
                dos.write(sqlText.getBytes(), 0, sqlText.getBytes().length);
                dos.flush();
            }
            // Reading the response blocks until the server answers, so deltaMakeData marks "sent"
            // and deltaUpload marks "answered".
            synProgress = deltaMakeData;
            String jsonStr = StringUtils.streamToString(conn.getInputStream());
            synProgress = deltaUpload;
            JSONObject jsonObj = new JSONObject(jsonStr);
            com.obbedor.app.core.common.LogUtil.i("DataSql", jsonObj.toString());

            if (jsonObj.getBoolean(ServerResponse.KEY_SUCCESS)) {
                JSONObject dataJson = jsonObj.getJSONObject("Data");
                // DataType "1" leads to a database download, and "2" carries inline rows. Any
                // other value applies nothing, and the run still reaches the deltaSyn step below.
                if ("1".equals(dataJson.getString("DataType"))) {//file
                    String db_url = dataJson.getString("SqlLiteUrl");
                    com.obbedor.app.core.common.LogUtil.d("db_url", db_url);
                    downloadDb(db_url, dataJson.getString("DownDBFileName"));
                } else if ("2".equals(dataJson.getString("DataType"))) {//sql
                    // DataJson is itself a JSON string, keyed by lowercased table names, each
                    // holding an array of row objects.
                    JSONObject dataSqlJson = new JSONObject(dataJson.getString("DataJson"));
                    com.obbedor.app.core.common.LogUtil.d("同步返回数据:", dataSqlJson.toString());
                    if (dataSqlJson.length() > 0) {

                        // Tables are merged in getSyncTables order; names missing from the reply
                        // are skipped.
                        for (String[] spec : (List<String[]>) UpdateDBActivity.getSyncTables()) {
                            String tbName = spec[0].toLowerCase();
                            String keyName = spec[1];
                            if (dataSqlJson.has(tbName)) {
                                // The lowercased name works in SQL because SQLite table names are
                                // case-insensitive.
                                applyRows(dataSqlJson.getJSONArray(tbName), tbName, keyName);
                            }
                        }
                    }
                }
            } else {
                // Error codes 1 to 4 each send their own message and return before synProgress
                // reaches deltaSyn; other codes fall through with synError set.
                synError = jsonObj.getString(ServerResponse.KEY_MESSAGE);
                if (jsonObj.has(ServerResponse.KEY_ERROR_CODE)) {
                    int errorCode = jsonObj.getInt(ServerResponse.KEY_ERROR_CODE);
                    com.obbedor.app.core.common.LogUtil.e("BaseBusiness", "" + errorCode);
                    if (1 == errorCode) {
                        baseAct.sendMessageToActivity("", MessageType.NO_PERMISSION);
                        return;
                    }
                    if (2 == errorCode) {
                        baseAct.sendMessageToActivity("", MessageType.LOGIN_TIMEOUT);
                        return;
                    }
                    if (3 == errorCode) {
                        baseAct.sendMessageToActivity("", MessageType.SOB_CHANGE);
                        return;
                    }
                    if (4 == errorCode) {
                        baseAct.sendMessageToActivity("", MessageType.OTHER_LOGIN);
                        return;
                    }
                }
            }
            synProgress = deltaSyn;
            // The count is read again after merging; when it is zero, a toast shows the current
            // date and time.
            offLineDataCount = DBHelper.getOffLineDataCount();
            com.obbedor.app.core.common.LogUtil.d("BaseActivity offLineDataCount", offLineDataCount + "");
            if (offLineDataCount == 0) {
                Date date = new Date();
                String dateString = DateUtil.formatDateTime(date);
                com.obbedor.app.core.common.ToastUtil.show(dateString);
            }
            com.obbedor.app.core.common.LogUtil.i("BASE_BUSINESS", "UploadTask end");
        } catch (Exception e) {
            e.printStackTrace();
            DBHelper.hasOffLineData = true;
            synError = "同步数据出现错误!";
            synProgress = deltaSyn;
            AsyncTask task = new NetCheckTask().execute(new String[]{""});
            try {
                // If get() is interrupted or fails, hasNet keeps its earlier value, which is true
                // here because the offline branch returned before the try.
                hasNet = (Boolean) task.get();
            } catch (InterruptedException e1) {
                e.printStackTrace();
            } catch (ExecutionException e1) {
                e.printStackTrace();
            }
            // Same once-only re-login alert as the offline branch, but carrying the current login
            // name when a session exists.
            if ((!hasNet.booleanValue()) && (com.obbedor.wise.seller.activity.login.LoginActivity.pushLoginPending)) {
                com.obbedor.wise.seller.activity.login.LoginActivity.pushLoginPending = false;
                if ("1999-01-01 00:00:00".equals(lastDownloadTime)) {
                    String pId = "";
                    if (AppSession.getCurrent() != null) {
                        pId = AppSession.getCurrent().getLoginName();
                    }
                    baseAct.sendMessageToActivity(pId, MessageType.ReLoginAlert);
                }
            }
        }
    }

    /**
     * After an earlier download, it opens the downloaded file as a second database and merges
     * every listed table page by page. On a first sync, it copies the file over the live database
     * instead.
     */
    private static void applySyncDb(String dbFileName) {
        com.obbedor.app.core.common.LogUtil.i("BASE_BUSINESS", "SynDataTask start");
        try {
            if (!"1999-01-01 00:00:00".equals(lastDownloadTime)) {
                SynDBHelper.openDb(dbFileName);
                for (String[] spec : (List<String[]>) getSyncTables()) {
                    syncTablePage(spec[0], spec[1], spec[2], 1);
                }
            } else {
                // The live database is closed before its file is overwritten, and initDB runs in
                // finally so it is reopened even if the copy throws.
                DBHelper.db.close();
                try {
                    String oldDbFileName = DBHelper.getDbFilePath();
                    FileUtil.copyFile(new File(dbFileName), new File(oldDbFileName));
                } finally {
                    DBHelper.initDB();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            synError = "同步数据出现错误!";
            synProgress = deltaSyn;
        }
        com.obbedor.app.core.common.LogUtil.i("BASE_BUSINESS", "SynDataTask end");

    }

    /**
     * 标题栏返回
     */
    static class TitleBackClickListener implements View.OnClickListener {
        /**
         * Held only to finish the activity when the title bar's left button is tapped.
         */
        UpdateDBActivity activity;

        TitleBackClickListener(UpdateDBActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /**
     * 立即同步：由同步服务上传本地数据并下载服务端数据，进度框显示进度
     */
    static class SynButtonClickListener implements View.OnClickListener {
        UpdateDBActivity activity;

        SynButtonClickListener(UpdateDBActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // AppConstants.isSyncing blocks a second run while one is in progress, showing a toast
            // instead.
            if (AppConstants.isSyncing) {
                com.obbedor.app.core.common.ToastUtil.show(activity, "正在同步数据，请稍后再试！", Toast.LENGTH_LONG);
                return;
            }
            // Resets the shared progress and error fields before the dialog shows them, and marks
            // offline data as pending before the service starts.
            DBHelper.hasOffLineData = true;
            synProgress = 0;
            synError = "";
            activity.showSynDataDialog();
            activity.startService(new Intent(activity, UpDateDataIntentService.class));
        }
    }
}
