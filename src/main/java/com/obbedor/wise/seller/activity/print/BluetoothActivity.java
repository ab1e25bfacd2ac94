/*
 * Lists paired and nearby Bluetooth devices, then either returns the tapped one to the caller as
 * the default printer or connects to it and prints a bill from the launch Intent's extras. Once
 * Bluetooth is on, loadIntentData reads the extras and fills both lists, scanning when both are
 * empty. A tap goes to returnSelectedDevice or connectAndPrint; a successful connection starts
 * printThread, whose PrintRunnable picks one of four print methods. Each sends lines through
 * printer.printText with 300 ms pauses, reads line items from static lists of the preview
 * activities and finishes the activity. The device lists and select-mode flag are static and
 * outlive one instance.
 */
package com.obbedor.wise.seller.activity.print;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ReceivePayBillFieldKeys;
import com.obbedor.wise.seller.adapter.DeviceListAdapter;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.BluetoothHelper;
import com.obbedor.wise.seller.service.PrinterConnection;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are read both on the main thread (clicks, broadcasts) and on printThread (the print
 * methods read printer, printData and printType), so they are set before printThread starts and
 * not changed by it.
 */
public class BluetoothActivity extends BaseActivity {
    private ListView unbondDeviceList=null;
    private ListView bondDeviceList=null;
    private TitleBarView titleBar = null;
    private BluetoothHelper bluetoothHelper = null;

    /**
     * Created in loadIntentData, so it stays null until Bluetooth is on; RefreshClickListener and
     * onDestroy check for null because of this.
     */
    PrinterConnection printer = null;
    /**
     * Parsed from the "PrintData" extra; it stays null when the extra is missing or is not valid
     * JSON, and the print methods read their fields from it.
     */
    JSONObject printData = null;
    /**
     * Progress dialog of the running scan; startDiscovery replaces it, and DeviceDiscoveryReceiver
     * and onDestroy dismiss it.
     */
    ProgressDialog alertDialog = null;

    int lastRequestCode = -1;

    BluetoothDevice selectedDevice = null;

    BluetoothDevice connectedDevice = null;

    /**
     * Read from the "Type" extra as a string. 1 and 9 change how connectAndPrint and onDestroy
     * behave, 11 selects printReceiptData, 9 and 10 change the 80 mm sales layout, and 1 to 4 add
     * a dash line on the 58 mm sales receipt.
     */
    int printType = 0; //打印单据类型

    /**
     * Name that goes back with the address in returnSelectedDevice; cleared together with
     * defaultDeviceIp when the same device is tapped again.
     */
    private String defaultDeviceName="";

    /**
     * Despite the name it holds a Bluetooth address, which returnSelectedDevice compares with the
     * tapped device's getAddress().
     */
    public static String defaultDeviceIp="";

    /**
     * Static, so loadIntentData resets it to false before reading the extra; otherwise a previous
     * launch in select mode would carry over into a print launch.
     */
    public static boolean isSelectDevice=false;//是否为选择设备模式

    /**
     * Must run after setContentView, since every view is looked up by id; the title bar's right
     * button starts a new scan through RefreshClickListener.
     */
    private void initViews(){

        unbondDeviceList=(ListView)findViewById(R.id.unbondDevices);

        bondDeviceList=(ListView)findViewById(R.id.bondDevices);

        titleBar=(TitleBarView)findViewById(R.id.titleBar);

        titleBar.setTitle("蓝牙打印");

        titleBar.setRightFirstButton(R.drawable.refresh_bluetooth_device, new RefreshClickListener(this), "蓝牙打印");

    }

    /**
     * When Bluetooth is off the lists stay empty and printer stays null here; loading resumes only
     * from onActivityResult with request code 1 and RESULT_OK.
     */
    private void initPrinter(){

        bluetoothHelper = new BluetoothHelper(this);

        if(bluetoothHelper.isEnabled())
            loadIntentData();
        else
            bluetoothHelper.requestEnable(this);

    }

    /**
     * printer is created first because loadBondedDevices reads printer.bluetoothAdapter; the
     * static lists are created only on first use, so devices found by an earlier instance may
     * still be shown.
     */
    private void loadIntentData(){
        printer = new PrinterConnection(this);

        if(discoveredDevices == null){
            discoveredDevices = new ArrayList();
        }

        if(pairedDevices == null){
            pairedDevices = new ArrayList();
        }

        // On a JSONException the stack trace is printed and printData keeps its previous value,
        // null for a fresh activity.
        if(getIntent().hasExtra("PrintData")){
            String pData = getIntent().getStringExtra("PrintData");
            try {
                printData = new JSONObject(pData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The type arrives as a string extra; connectAndPrint forwards it the same way so the next
        // activity can read it with getStringExtra.
        if(getIntent().hasExtra("Type"))
            printType = StringUtils.toInt(getIntent().getStringExtra("Type"));

        isSelectDevice=false;

        if(getIntent().hasExtra("IsSelectDevice"))
            isSelectDevice=getIntent().getBooleanExtra("IsSelectDevice",false);

        // Each launch overwrites both defaults, so a deselect in returnSelectedDevice only lasts
        // until the caller passes new values.
        defaultDeviceIp=PermissionUtil.getIntentString(getIntent(),"DefaultDeviceIp");

        defaultDeviceName=PermissionUtil.getIntentString(getIntent(),"DefaultDeviceName");

        loadBondedDevices();
    }

    /**
     * Raw list of BluetoothDevice; its order is the row order of bondDeviceList, so
     * BondedItemClickListener can index it by the clicked position.
     */
    protected static ArrayList pairedDevices = null;

    /**
     * Rebuilds the paired list from the adapter's bonded set and shows each list that has entries.
     * Only when both are empty, for example on a phone with no paired devices and no earlier scan
     * results, does it start a scan by itself.
     */
    private void loadBondedDevices(){
        boolean hasShow = false;
        Set<BluetoothDevice> myDevices = printer.bluetoothAdapter.getBondedDevices();
        // Cleared before refilling so devices unpaired since the last load drop out of the list.
        pairedDevices.clear();
        for(BluetoothDevice device : myDevices){
            // Skips any device already in the list, keeping one row per device.
            if(!pairedDevices.contains(device))
                pairedDevices.add(device);
        }

        // hasShow records whether either list got rows; only a false value triggers the automatic
        // scan below.
        if(pairedDevices!=null && pairedDevices.size()!=0){
            showBondedDevices();
            hasShow = true;
        }
        if(discoveredDevices!=null && discoveredDevices.size()!=0){
            showDiscoveredDevices();
            hasShow = true;
        }
        if(!hasShow)
            startDiscovery();
    }

    /**
     * Devices found by the current or last scan that are not paired; its order is the row order of
     * unbondDeviceList, which UnbondedItemClickListener relies on.
     */
    protected static ArrayList discoveredDevices = null;

    /**
     * A single receiver instance, registered on each startDiscovery and unregistered by itself
     * when a scan ends or in onDestroy.
     */
    BroadcastReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);

    /**
     * ACTION_DISCOVERY_STARTED is registered but DeviceDiscoveryReceiver has no branch for it; the
     * other three actions add devices or end the scan.
     */
    final void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);
    }

    /**
     * Turns pairedDevices into rows with "deviceName" and "deviceIp" keys for DeviceListAdapter,
     * and shows the top_line view only when there is at least one row.
     */
    final void showBondedDevices(){
        ArrayList lstMaps = new ArrayList();

        int total = pairedDevices.size();
        if(total>0){
            findViewById(R.id.top_line).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.top_line).setVisibility(View.GONE);
        }

        for (int i = 0; i < total; i++) {
            HashMap map = new HashMap();
            String name = ((BluetoothDevice)pairedDevices.get(i)).getName();
            String mac  = ((BluetoothDevice)pairedDevices.get(i)).getAddress();
            // A device with no known name is listed under its address, so the row is never blank.
            if(name==null){
                map.put("deviceName", mac);
            }else{
                map.put("deviceName", name);
            }

            map.put("deviceIp", mac);
            lstMaps.add(map);
        }

        // A new adapter is built on each call, so any change to pairedDevices is shown only after
        // this method runs again.
        DeviceListAdapter deviceAdapter = new DeviceListAdapter(BluetoothActivity.this,lstMaps);
        bondDeviceList.setAdapter(deviceAdapter);
        bondDeviceList.setOnItemClickListener(new BondedItemClickListener(this));
    }

    /**
     * Rows carry only the name, bound to undevice_name by SimpleAdapter; a device whose getName()
     * is null shows an empty row, since SimpleAdapter binds a null value as empty text.
     */
    final void showDiscoveredDevices(){
        ArrayList lstMaps = new ArrayList();

        int total = discoveredDevices.size();
        for (int i = 0; i < total; i++) {
            HashMap map = new HashMap();
            map.put("deviceName", ((BluetoothDevice)discoveredDevices.get(i)).getName());
            lstMaps.add(map);
        }

        String[] from = new String[]{"deviceName"};
        int[] to = new int[]{R.id.undevice_name};
        SimpleAdapter deviceAdapter = new SimpleAdapter(BluetoothActivity.this,lstMaps, R.layout.unbonddevice_item,from,to);
        unbondDeviceList.setAdapter(deviceAdapter);
        unbondDeviceList.setOnItemClickListener(new UnbondedItemClickListener(this));
    }

    /**
     * Starts one scan when Bluetooth is on: a fresh progress dialog, an emptied discovered list,
     * the receiver registered, then the adapter's discovery. DeviceDiscoveryReceiver closes the
     * dialog when the scan finishes or the adapter turns off.
     */
    public void startDiscovery() {

        if(bluetoothHelper.isEnabled()){
            if(alertDialog!=null)
                alertDialog.dismiss();
            alertDialog = ProgressDialog.show(this,
                    "请稍等...",
                    "搜索蓝牙设备中...",
                    true);

            // Emptied before the receiver is registered so the list holds only this scan's
            // results; the old rows stay on screen until the receiver redraws the list.
            discoveredDevices.clear();

            registerDiscoveryReceiver();

            printer.bluetoothAdapter.startDiscovery();
        }else{
            // Reset here because no scan starts, so no receiver callback would clear the flag and
            // the refresh button would stay blocked.
            refreshing = false;
            ToastUtil.show(this,"系统蓝牙已关闭，无法刷新列表",Toast.LENGTH_LONG);
        }
    }

    /**
     * Set by RefreshClickListener and cleared when a scan ends or cannot start, so repeated taps
     * on refresh do not start overlapping scans; the automatic scan from loadBondedDevices does
     * not set it.
     */
    boolean refreshing = false;

    /**
     * Ignores devices already in the list, so a device reported more than once during a scan
     * appears once.
     */
    public void addDiscoveredDevice(BluetoothDevice bd){
        if(!discoveredDevices.contains(bd)){
            discoveredDevices.add(bd);
        }
    }

    /**
     * Toggles the default printer: tapping the device whose address equals defaultDeviceIp clears
     * both defaults, any other device replaces them. The caller gets result code 1 with both
     * extras, empty strings after a deselect, and the activity closes.
     */
    private void returnSelectedDevice(BluetoothDevice bd){
        String selAddress=bd.getAddress();
        if(defaultDeviceIp.equals(selAddress)){//重复点击做反选，清空默认选择的设备
            defaultDeviceIp="";
            defaultDeviceName="";
        }else{
            defaultDeviceIp=bd.getAddress();
            defaultDeviceName=bd.getName();
        }
        Intent data=new Intent();
        data.putExtra("DefaultDeviceIp",defaultDeviceIp);
        data.putExtra("DefaultDeviceName",defaultDeviceName);
        setResult(1, data);
        finish();
    }

    /**
     * For types 1 and 9 without "IsModel" nothing is connected here: the bill is handed to
     * PrintImmediatelyActivity with the device address as "PrintIP". Any other case connects
     * directly and starts printThread on success, or shows a message on failure.
     */
    private void connectAndPrint(BluetoothDevice bd){
        // A tap while printThread prints would reconnect under it; it prints once.
        if (printThread.getState() != Thread.State.NEW)
            return;
        // dev is the Bluetooth address passed to printer.connect.
        String dev = bd.getAddress();
        if(bluetoothHelper.isEnabled()){
            if(1 == printType || 9 == printType) {
                if (!getIntent().hasExtra("IsModel")) {
                    Intent intent = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");

                    // When printData parsed, the original "PrintData" string is forwarded;
                    // otherwise only "BusiId" is passed on.
                    if (printData != null) {
                        LogUtil.debug("222", "销售单明细传来的打印数据:" + getIntent().getStringExtra("PrintData"));
                        intent.putExtra("PrintData", getIntent().getStringExtra("PrintData"));
                    } else {
                        intent.putExtra("BusiId", PermissionUtil.getIntentString(getIntent(), "BusiId"));
                    }
                    // Sent back as a string, matching how loadIntentData reads "Type".
                    intent.putExtra("Type", "" + printType);
                    if (getIntent().hasExtra("AccountType"))
                        intent.putExtra("AccountType", getIntent().getStringExtra("AccountType"));
                    // The print-parameter extra is forwarded only when the launch Intent carries
                    // it.
                    if (getIntent().hasExtra(ProductKeys.PRINT_PARAM_KEY))
                        intent.putExtra(ProductKeys.PRINT_PARAM_KEY, getIntent().getStringExtra(ProductKeys.PRINT_PARAM_KEY));

                    intent.putExtra("PrintIP", bd.getAddress());
                    startActivity(intent);
                    // This path leaves printer unconnected, which is why onDestroy does not
                    // disconnect for types 1 and 9 without "IsModel".
                    finish();
                } else {
                    // On success the thread is started while it is still NEW; on failure it stays
                    // NEW, so another tap can retry the connection.
                    if (printer.connect(dev)) {
                        connectedDevice = bd;
                        ToastUtil.show(BluetoothActivity.this, "设备连接成功，开始打印！", Toast.LENGTH_LONG);
                        // PrintRunnable runs on printThread, so the 300 ms pauses in the print
                        // methods stay off the calling thread.
                        printThread.start();//连接蓝牙打印机成功后，直接开始打印
                    } else {
                        // Failure text tells the user to wait if the printer is in use or to
                        // restart it.
                        alert("设备连接失败！\n1.若打印设备被占用，请稍候再试\n2.若打印设备未占用，请重启打印设备");
                    }
                }
            }else{
                // Same connect-then-print sequence as the "IsModel" branch above, used for every
                // type other than 1 and 9.
                if(printer.connect(dev)){
                    connectedDevice = bd;
                    ToastUtil.show(BluetoothActivity.this,"设备连接成功，开始打印！",Toast.LENGTH_LONG);
                    printThread.start();//连接蓝牙打印机成功后，直接开始打印
                }else{
                    alert("设备连接失败！\n1.若打印设备被占用，请稍候再试\n2.若打印设备未占用，请重启打印设备");
                }
            }
        }else{
            // With Bluetooth off nothing is connected and printThread stays NEW.
            ToastUtil.show(BluetoothActivity.this,"系统蓝牙已关闭，无法连接打印设备",Toast.LENGTH_LONG);
        }

    }

    /**
     * Created once per activity and started at most once.
     */
    Thread printThread = new Thread(new PrintRunnable(this));

    /**
     * Built on the main looper, so any thread can post a message and its text is shown as a toast
     * on the UI thread.
     */
    public Handler handler = new MessageHandler(this);

    boolean needsInit = true;

    /**
     * Only request code 1 with RESULT_OK loads the lists; any other result leaves printer null, so
     * the refresh button does nothing in this instance.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if(reqCode==1&&resultCode==RESULT_OK)
            loadIntentData();
    }

    /**
     * Prints the type 11 bill: a header, then two tables of bills and write-off amounts, each
     * followed by the same WoTotalAmt total. Rows come from PrintPreviewModelActivity when
     * "IsModel" is set, otherwise from PrintPreviewActivity; the 58 mm branch lays out 32 columns
     * and the 80 mm branch 48.
     */
    private void printReceiptData(int printSize){
        String ClientName = PermissionUtil.getJsonString(printData, "ClientName");
        String SupplierName = PermissionUtil.getJsonString(printData, "SupplierName");
        String BusiNo = PermissionUtil.getJsonString(printData, "BusiNo");
        String BusiType = PermissionUtil.getJsonString(printData, "BusiType");
        String BusiTypeStr = PermissionUtil.getJsonString(printData, "BusiTypeStr");

        String BusiDate = PermissionUtil.getJsonString(printData, "BusiDate");

        String OperateUserName = PermissionUtil.getJsonString(printData, "OperateUserName");

        String Header = PermissionUtil.getJsonString(printData, "Header");
        String BusiName = PermissionUtil.getJsonString(printData, "BusiName");

        String Footer = PermissionUtil.getJsonString(printData, "Footer");

        String WoTotalAmt = PermissionUtil.getJsonString(printData, "WoTotalAmt");

        String BranchName = PermissionUtil.getJsonString(printData, "BranchName");

        String dan_type= "";
        String he_type= "";
        String hx_type= "";

        // BusiType "1", "2" or anything else picks three labels: the first table's title
        // (he_type), the second table's title (dan_type) and the third column heading of the first
        // table (hx_type).
        if("1".equals(BusiType)){
            he_type="预收单据";
            dan_type="应收单据";
            hx_type="原单收款";
        }else if("2".equals(BusiType)){
            he_type="预付单据";
            dan_type="应付单据";
            hx_type="原单付款";
        }else{
            he_type="应收单据";
            dan_type="应付单据";
            hx_type="原单欠款";
        }

        // Leading blank line, printed for any printSize; a size other than 58 or 80 prints only
        // this, the three trailing blank lines, and then finishes.
        printer.printText(" \n");

        if(printSize == 58){

            if(StringUtils.isNotEmpty(Header)){
                // Each header line is centred on its own within 32 columns.
                String [] lStrs = Header.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 32,false)+"\n");
                }
            }

            printer.printText(padCenter(BusiName, 32,false)+"\n");
            printer.printText(repeatLine("=",32));

            printer.printText(BusiTypeStr+"\n");
            // The branch name is printed only when PermissionUtil.getBranchMode() returns 1.
            if(1==PermissionUtil.getBranchMode())//打印部门名称
            {
                printer.printText(BranchName + "\n");
            }
            if(StringUtils.isNotEmpty(ClientName))
                printer.printText(ClientName + "\n");
            if(StringUtils.isNotEmpty(SupplierName))
                printer.printText(SupplierName+"\n");


            printer.printText(BusiNo+"\n");

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The date starts at column 16 when the operator name is shorter than 16 GBK bytes; a
            // three-character Chinese name is 6 bytes and gets 10 spaces.
            printer.printText(padRight(OperateUserName, 16)
                    + BusiDate+"\n");
            printer.printText(repeatLine("-",32));

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printer.printText(he_type +"\n");
            // Column widths in GBK bytes: "单号" is 4 bytes plus 2 spaces, "业务" 4 plus 4, and
            // hx_type plus a space is 9 bytes, already over 8, so padRight adds nothing.
            printer.printText(padRight("单号", 6) +
                    padRight("业务", 8) +
                    padRight(hx_type + " ", 8)
                    +"本次核销 \n");

            List rData;
            List wData;
            // The row source follows the launch extras: printItems/printReceiveItems from the
            // model preview, or writeOffList/writeOffItems from the plain preview.
            if(getIntent().hasExtra("IsModel")){
                rData = PrintPreviewModelActivity.printItems;
                wData = PrintPreviewModelActivity.printReceiveItems;
            }else{
                rData = PrintPreviewActivity.writeOffList;
                wData = PrintPreviewActivity.writeOffItems;
            }

            if(rData!=null)
                for(int i=0; i<rData.size();i++){
                    // Each row must carry all four keys; their values are printed through
                    // toString().
                    Map item = (Map)rData.get(i);

                    String item_billno = item.get(ReceivePayBillFieldKeys.BILL_NO).toString();
                    String item_type = item.get(ReceivePayBillFieldKeys.BUSI_TYPE).toString();
                    String item_need =  item.get(ReceivePayBillFieldKeys.ORIGINAL_AMT).toString();
                    String item_wocur = item.get(ReceivePayBillFieldKeys.WRITE_OFF_AMT).toString();

                    // The bill number gets its own line only when non-empty; the columns follow on
                    // the next line.
                    if(StringUtils.isNotEmpty(item_billno))
                        printer.printText(item_billno+"\n");

                    // Six blank columns put the business type under the "业务" heading.
                    printer.printText(padRight("", 6)
                            + padRight(item_type, 8)
                            + padRight(item_need, 8)
                            + item_wocur +"\n");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            printer.printText(repeatLine("-",32));

            // "合计" is 4 bytes, so the total starts at column 27.
            printer.printText("合计"+ padRight("",23)+WoTotalAmt+"\n");
            printer.printText(" \n");

            printer.printText(repeatLine("-",32));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            printer.printText(dan_type +"\n");
            printer.printText(padRight("单号", 6) +
                    padRight("业务 ", 8)+
                    padRight("原单欠款" + " ", 8)+"本次核销\n");

            // The second table uses the same row layout as the first, over the wData rows.
            if(wData!=null)
                for(int i=0; i<wData.size();i++){
                    Map item = (Map)wData.get(i);

                    String item_billno = item.get(ReceivePayBillFieldKeys.BILL_NO).toString();
                    String item_type = item.get(ReceivePayBillFieldKeys.BUSI_TYPE).toString();
                    String item_need =  item.get(ReceivePayBillFieldKeys.ORIGINAL_AMT).toString();
                    String item_wocur = item.get(ReceivePayBillFieldKeys.WRITE_OFF_AMT).toString();

                    if(StringUtils.isNotEmpty(item_billno))
                        printer.printText(item_billno+"\n");

                    printer.printText(padRight("",6)
                            + padRight(item_type, 8)
                            + padRight(item_need, 8)
                            + item_wocur +"\n");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            printer.printText(repeatLine("-",32));

            // The second table's total repeats WoTotalAmt; no per-table sum is computed.
            printer.printText("合计"+ padRight("",23)+WoTotalAmt+"\n");
            printer.printText(" \n");

            // The print time comes from the device clock, formatted with the default locale.
            Date d=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr=sdf.format(d);//打印时间
            printer.printText("打印时间: "+timeStr+"\n");

            printer.printText(" \n");//走两步到客户自定义页脚处
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Footer lines are centred one by one, like the header.
            if(StringUtils.isNotEmpty(Footer)){
                String [] lStrs = Footer.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 32,false)+"\n");
                }
            }

        }
        else if(printSize == 80){

            // Same layout as the 58 mm branch with widths scaled to 48 columns.
            if(StringUtils.isNotEmpty(Header)){
                String [] lStrs = Header.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 48,false)+"\n");
                }
            }

            printer.printText(padCenter(BusiName, 48,false)+"\n");
            printer.printText(repeatLine("=",48));

            printer.printText(BusiTypeStr+"\n");
            if(1==PermissionUtil.getBranchMode())//打印部门名称
            {
                printer.printText(BranchName + "\n");
            }
            if(StringUtils.isNotEmpty(ClientName))
                printer.printText(ClientName + "\n");
            if(StringUtils.isNotEmpty(SupplierName))
                printer.printText(SupplierName+"\n");

            printer.printText(BusiNo+"\n");

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The operator name is padded to 25 bytes before the date.
            printer.printText(padRight(OperateUserName, 25)+ BusiDate+"\n");
            printer.printText(repeatLine("-",48));

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printer.printText(he_type +"\n");
            // Every heading column is 12 bytes wide; "单号 " is 5 bytes and gets 7 spaces.
            printer.printText(padRight("单号 ", 12)
                    + padRight("业务 ", 12)
                    + padRight(hx_type + " ", 12)
                    +"本次核销 \n");

            List rData;
            List wData;
            if(getIntent().hasExtra("IsModel")){
                rData = PrintPreviewModelActivity.printItems;
                wData = PrintPreviewModelActivity.printReceiveItems;
            }else{
                rData = PrintPreviewActivity.writeOffList;
                wData = PrintPreviewActivity.writeOffItems;
            }

            if(rData!=null)
                for(int i=0; i<rData.size();i++){
                    Map item = (Map)rData.get(i);

                    String item_billno = item.get(ReceivePayBillFieldKeys.BILL_NO).toString();
                    String item_type = item.get(ReceivePayBillFieldKeys.BUSI_TYPE).toString();
                    String item_need =  item.get(ReceivePayBillFieldKeys.ORIGINAL_AMT).toString();
                    String item_wocur = item.get(ReceivePayBillFieldKeys.WRITE_OFF_AMT).toString();

                    if(StringUtils.isNotEmpty(item_billno))
                        printer.printText(item_billno+"\n");

                    // Twelve blank columns put the business type under its heading.
                    printer.printText(padRight(" ", 12)
                            + padRight(item_type, 12)
                            + padRight(item_need, 12)
                            + item_wocur +"\n");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            printer.printText(repeatLine("-",48));

            // 4 + 35 puts the total at column 39.
            printer.printText("合计"+ padRight("",35)+WoTotalAmt+"\n");
            printer.printText(" \n");

            printer.printText(repeatLine("-",48));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            printer.printText(dan_type +"\n");
            printer.printText(padRight("单号 ", 12) +
                    padRight("业务 ", 12)+
                    padRight("原单欠款" + " ", 12)+"本次核销 \n");

            if(wData!=null)
                for(int i=0; i<wData.size();i++){
                    Map item = (Map)wData.get(i);

                    String item_billno = item.get(ReceivePayBillFieldKeys.BILL_NO).toString();
                    String item_type = item.get(ReceivePayBillFieldKeys.BUSI_TYPE).toString();
                    String item_need =  item.get(ReceivePayBillFieldKeys.ORIGINAL_AMT).toString();
                    String item_wocur = item.get(ReceivePayBillFieldKeys.WRITE_OFF_AMT).toString();

                    if(StringUtils.isNotEmpty(item_billno))
                        printer.printText(item_billno+"\n");

                    printer.printText(padRight(" ",12)
                            + padRight(item_type, 12)
                            + padRight(item_need, 12)
                            + item_wocur +"\n");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            printer.printText(repeatLine("-",48));

            printer.printText("合计"+ padRight("",35)+WoTotalAmt+"\n");
            printer.printText(" \n");

            Date d=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr=sdf.format(d);//打印时间
            printer.printText("打印时间: "+timeStr+"\n");

            printer.printText(" \n");//走两步到客户自定义页脚处
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(StringUtils.isNotEmpty(Footer)){
                String [] lStrs = Footer.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 48,false)+"\n");
                }
            }

        }

        // Three blank lines end the bill for any printSize.
        printer.printText(" \n");
        printer.printText(" \n");
        printer.printText(" \n");

        // Closing the activity runs onDestroy, which disconnects the printer for every print that
        // reaches this method.
        this.finish();
    }

    /**
     * 结算详情打印
     */
    public void printSettlementReceipt(int printSize){
        // Settlement bill, chosen by PrintRunnable when the "ReceivePay" extra is true. Optional
        // lines depend on key presence in printData, and a write-off section lists only rows whose
        // "detailtype" is 2, followed by a total taken from the "HX" field.
        String ClientName = PermissionUtil.getJsonString(printData, "ClientName");
        String BusiNo = PermissionUtil.getJsonString(printData, "BusiNo");
        String BusiDate = PermissionUtil.getJsonString(printData, "BusiDate");
        String CurAmt = PermissionUtil.getJsonString(printData, "CurAmt");
        String OperateUserName = PermissionUtil.getJsonString(printData, "OperateUserName");

        String Header = PermissionUtil.getJsonString(printData, "Header");
        String BusiName = PermissionUtil.getJsonString(printData, "BusiName");

        String AccountName = PermissionUtil.getJsonString(printData, "AccountName");

        String Footer = PermissionUtil.getJsonString(printData, "Footer");

        // Leading blank line; a size other than 58 or 80 gets just this, a pause, three blank
        // lines and finish.
        printer.printText(" \n");
        if(printSize == 58){

            if(StringUtils.isNotEmpty(Header)){
                String [] lStrs = Header.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 32,false)+"\n");
                }
            }
            printer.printText(padCenter(BusiName, 32,false)+"\n");
            printer.printText(repeatLine("=",32));
            // BranchName is printed only when the key exists in printData.
            if(printData.has("BranchName")){
                String BranchName = PermissionUtil.getJsonString(printData, "BranchName");
                printer.printText(BranchName+"\n");
            }

            printer.printText(ClientName+"\n");
            printer.printText("经手人: "+OperateUserName+"\n");
            printer.printText(BusiNo+"\n");
            printer.printText(BusiDate+"\n");

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printer.printText(repeatLine("-",32));

            printer.printText(CurAmt+"\n");
            if(printData.has("FavAmt")){
                String FavAmt = PermissionUtil.getJsonString(printData, "FavAmt");
                printer.printText(FavAmt+"\n");
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Both "HX" and "YSYF" must be present, or neither line is printed.
            if(printData.has("HX")&&printData.has("YSYF")){
                String HX= PermissionUtil.getJsonString(printData, "HX");
                String YSYF = PermissionUtil.getJsonString(printData, "YSYF");
                // Each value is padded with trailing spaces to the full 32-column width.
                printer.printText(padRight(HX, 32) + "\n");
                printer.printText(padRight(YSYF, 32) + "\n");
            }
            if(printData.has("AccountName")){
                printer.printText(AccountName+"\n");
            }
            // A Remark that cannot be read as a string only prints a stack trace and is skipped.
            if(printData.has("Remark")){
                try {
                    printer.printText(printData.getString("Remark")+"\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Unlike the sales and stock bills, this uses writeOffItems of the plain preview, or
            // printItems when "IsModel" is set.
            List listData = PrintPreviewActivity.writeOffItems;
            if(getIntent().hasExtra("IsModel")){
                listData = PrintPreviewModelActivity.printItems;
            }

            LogUtil.log("listDatalistData", String.valueOf(listData));

            // The whole write-off section, including its total line, is printed only when there is
            // at least one row.
            if(null!=listData&&listData.size()>0){
                printer.printText(repeatLine("-",32));
                printer.printText("核销单据\n");
                printer.printText(repeatLine("-",32));
                // Widths 6, 6 and 10 bytes: "业务" gets 2 spaces and "原单欠款", 8 bytes, gets 2.
                printer.printText(   padRight("单号", 6)
                        +padRight("业务", 6)
                        +padRight("原单欠款", 10)
                        +"本次核销 \n");

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(listData!=null){
                    for(int i=0;i<listData.size();i++){
                        Map item = (Map)listData.get(i);

                        // Rows must hold an Integer under "detailtype"; rows of any other type are
                        // skipped without a pause.
                        int detailType = (Integer)item.get("detailtype");
                        if(detailType==2){
                            String item_billno = item.get(ReceivePayBillFieldKeys.BILL_NO).toString();
                            String item_type = item.get(ReceivePayBillFieldKeys.BUSI_TYPE).toString();
                            String item_need =  item.get(ReceivePayBillFieldKeys.ORIGINAL_AMT).toString();
                            String item_wocur = item.get(ReceivePayBillFieldKeys.WRITE_OFF_AMT).toString();
                            printer.printText(item_billno+"\n");
                            printer.printText(padRight("", 6)
                                    + padRight(item_type, 8)
                                    + padRight(item_need, 8)
                                    + (item_need.length()>8?"  ":"")
                                    + item_wocur +"\n");
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                printer.printText(repeatLine("-",32));
                // The total is HX without its first five characters, after 22 blank columns; HX
                // needs at least five characters for substring(5).
                printer.printText(padRight("合计", 4)
                        +padRight("", 18)
                        +padRight(PermissionUtil.getJsonString(printData, "HX").substring(5), 8)+"\n");
            }

            printer.printText("\n");

            Date d=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr=sdf.format(d);//打印时间
            printer.printText("打印时间: "+timeStr+"\n");
            printer.printText(" \n");//走两步到客户自定义页脚处

            if(StringUtils.isNotEmpty(Footer)){
                String [] lStrs = Footer.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 32,false)+"\n");
                }
            }
        }else if(printSize == 80){
            // Same sections as the 58 mm branch, with two values per line at a 26-column split.
            if(StringUtils.isNotEmpty(Header)){
                String [] lStrs = Header.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 48,false)+"\n");
                }
            }

            printer.printText(padCenter(BusiName, 48,false)+"\n");
            printer.printText(repeatLine("=",48));

            if(printData.has("BranchName")){
                String BranchName = PermissionUtil.getJsonString(printData, "BranchName");
                printer.printText(BranchName+"\n");
            }

            // Client name padded to 26 bytes, then the operator on the same line.
            printer.printText(padRight(ClientName, 26) + "经手人: "+OperateUserName+"\n");
            printer.printText(padRight(BusiNo, 26) + BusiDate + "\n");

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printer.printText(repeatLine("-",48));

            // With FavAmt present, CurAmt is padded to 26 bytes and FavAmt ends that line;
            // otherwise CurAmt is alone on its line.
            if(printData.has("FavAmt")){
                printer.printText(padRight(CurAmt, 26));
                String FavAmt = PermissionUtil.getJsonString(printData, "FavAmt");
                printer.printText(FavAmt+"\n");
            }else{
                printer.printText(CurAmt+"\n");
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // HX padded to 26 bytes with YSYF on the same line.
            if(printData.has("HX")&&printData.has("YSYF")){
                String HX= PermissionUtil.getJsonString(printData, "HX");
                String YSYF = PermissionUtil.getJsonString(printData, "YSYF");
                printer.printText(padRight(HX, 26)+YSYF+"\n");
            }
            if(printData.has("AccountName")){
                printer.printText(AccountName+"\n");
            }
            if(printData.has("Remark")){
                try {
                    printer.printText(printData.getString("Remark")+"\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            List listData = PrintPreviewActivity.writeOffItems;
            if(getIntent().hasExtra("IsModel")){
                listData = PrintPreviewModelActivity.printItems;
            }

            LogUtil.log("listDatalistData", String.valueOf(listData));

            if(null!=listData&&listData.size()>0){
                printer.printText(repeatLine("-",48));
                printer.printText("核销单据\n");
                printer.printText(repeatLine("-",48));

                // All three heading columns are 12 bytes wide here.
                printer.printText(padRight("单号", 12)
                        + padRight("业务", 12)
                        + padRight("原单欠款", 12)
                        + "本次核销 \n");

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(listData!=null){
                    for(int i=0;i<listData.size();i++){
                        Map item = (Map)listData.get(i);

                        int detailType = (Integer)item.get("detailtype");
                        if(detailType==2){
                            String item_billno = item.get(ReceivePayBillFieldKeys.BILL_NO).toString();
                            String item_type = item.get(ReceivePayBillFieldKeys.BUSI_TYPE).toString();
                            String item_need =  item.get(ReceivePayBillFieldKeys.ORIGINAL_AMT).toString();
                            String item_wocur = item.get(ReceivePayBillFieldKeys.WRITE_OFF_AMT).toString();
                            printer.printText(item_billno+"\n");
                            printer.printText(padRight("", 12)
                                    + padRight(item_type, 12)
                                    + padRight(item_need, 12)
                                    + item_wocur +"\n");
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                printer.printText(repeatLine("-",48));
                // The total line keeps the 58 mm offsets (22 blank columns) instead of being
                // widened to 48.
                printer.printText(padRight("合计", 4)
                        +padRight("", 18)
                        +padRight(PermissionUtil.getJsonString(printData, "HX").substring(5), 8)+"\n");
            }

            printer.printText("\n");

            Date d=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr=sdf.format(d);//打印时间
            printer.printText("打印时间: "+timeStr+"\n");
            printer.printText(" \n");//走两步到客户自定义页脚处

            if(StringUtils.isNotEmpty(Footer)){
                String [] lStrs = Footer.split("\n");
                for(int i=0;i<lStrs.length; i++){
                    printer.printText(padCenter(lStrs[i], 48,false)+"\n");
                }
            }
        }

        // This pause and the three blank lines run for any printSize.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        printer.printText(" \n");
        printer.printText(" \n");
        printer.printText(" \n");

        this.finish();
    }



    /**
     * Stock bill, chosen when the "IsIO" extra is true and "ReceivePay" is not. It prints the
     * header, optional related number and warehouse, one name line plus a count-and-unit line per
     * product, the AllCount total, an optional logistics block and remark, the print time and the
     * footer, then finishes.
     */
    final void printStockReceipt(int printSize) {
        String Name = PermissionUtil.getJsonString(printData, "Name");
        String BusiNo = PermissionUtil.getJsonString(printData, "BusiNo");
        String RelatedNo = PermissionUtil.getJsonString(printData, "RelatedNo");
        String WarehouseName = PermissionUtil.getJsonString(printData, "WarehouseName");
        String BusiDate = PermissionUtil.getJsonString(printData, "BusiDate");
        String AllCount = PermissionUtil.getJsonString(printData, "AllCount");
        String OperateUserName = PermissionUtil.getJsonString(printData, "OperateUserName");

        String Header = PermissionUtil.getJsonString(printData, "Header");
        String BusiName = PermissionUtil.getJsonString(printData, "BusiName");

        String Footer = PermissionUtil.getJsonString(printData, "Footer");

        // Leading blank line; sizes other than 58 and 80 print only blank lines.
        printer.printText(" \n");

        if (printSize == 58) {//打印58纸

            if (StringUtils.isNotEmpty(Header)) {
                String []headers = Header.split("\n");
                for(int i=0;i<headers.length;i++){
                    printer.printText(padCenter(headers[i], 32,false)+"\n");
                }
            }

            printer.printText(padCenter(BusiName, 32,false)+"\n");
            printer.printText(repeatLine("=",32));
            printer.printText(Name + "\n");
            printer.printText(BusiNo + "\n");

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // RelatedNo and WarehouseName are read above regardless, but printed only when their
            // keys exist.
            if(printData.has("RelatedNo")){
                printer.printText(RelatedNo+"\n");
            }
            if(printData.has("WarehouseName")){
                printer.printText(WarehouseName+"\n");
            }
            printer.printText(" \n");
            // Date padded to 17 bytes, operator name after it.
            printer.printText(padRight(BusiDate,17)
                    + OperateUserName + "\n");
            printer.printText(repeatLine("-",32));

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Heading widths 19 and 7 bytes, then the unit heading.
            printer.printText(padRight("商品名称 ",19)
                    + padRight("数量 ", 7)
                    + " 单位  \n");

            // writeOffList of the plain preview, or printItems when "IsModel" is set.
            List listDatas = PrintPreviewActivity.writeOffList;
            if (getIntent().hasExtra("IsModel")) {
                listDatas = PrintPreviewModelActivity.printItems;
            }

            if (listDatas != null) {
                for (int i = 0; i < listDatas.size(); i++) {
                    Map map = (Map) listDatas.get(i);
                    String ProductName = map.get(IOKeys.PRODUCT_NAME).toString();

                    String ProductForm = PermissionUtil.getMapString(map, "ProductForm");
                    String UnitName = map.get(IOKeys.UNIT_NAME).toString();
                    String BusiCount = map.get(IOKeys.BUSI_COUNT).toString();
                    // Rows flagged "1" as decimal have their count reformatted through
                    // StringUtils.formatDecimal.
                    String DecimalProduct = map.get(IOKeys.IS_DECIMAL).toString();

                    if ("1".equals(DecimalProduct)) {
                        BusiCount = StringUtils.formatDecimal(StringUtils.toDouble(BusiCount));
                    }

                    // Name on its own line, then 19 blank columns, the count padded to 8 and the
                    // unit.
                    printer.printText(ProductName+"\n");
                    printer.printText(padRight(" ", 19)
                            + padRight(BusiCount, 8)
                            + UnitName+"\n");

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            printer.printText(repeatLine("-",32));
            // "合计" (4 bytes) plus 15 spaces puts the total at column 19, under the per-row counts.
            printer.printText("合计" + padRight("", 15)
                    + StringUtils.formatCount(AllCount) + "\n");
            printer.printText(" \n");

            // "wl_no" gates the whole logistics block; the other three wl_ values are read without
            // their own check.
            if (printData.has("wl_no")) {
                String wl_no = PermissionUtil.getJsonString(printData, "wl_no");
                String wl_fee = PermissionUtil.getJsonString(printData, "wl_fee");
                String wl_account = PermissionUtil.getJsonString(printData, "wl_account");
                String wl_company = PermissionUtil.getJsonString(printData, "wl_company");

                printer.printText(wl_company + "\n");
                printer.printText(wl_no + "\n");

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                printer.printText(wl_account + "\n");
                printer.printText(wl_fee + "\n");
            }
            if (printData.has("Remark")) {
                try {
                    printer.printText(printData.getString("Remark") + "\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A spacer line follows only when a logistics block or a remark was printed.
            if (printData.has("Remark") || printData.has("wl_no")) {
                printer.printText(" \n");
            }

            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr = sdf.format(d);//打印时间
            printer.printText("打印时间: " + timeStr + "\n");
            printer.printText(" \n");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (StringUtils.isNotEmpty(Footer)) {
                String[] lStrs = Footer.split("\n");
                for (int i = 0; i < lStrs.length; i++) {
                    printer.printText(padCenter(lStrs[i], 32, false) + "\n");
                }
            }

        } else if (printSize == 80) {

            if (StringUtils.isNotEmpty(Header)) {
                String[] lStrs = Header.split("\n");
                for (int i = 0; i < lStrs.length; i++) {
                    printer.printText(padCenter(lStrs[i], 48, false) + "\n");
                }
            }

            printer.printText(padCenter(BusiName, 48, false) + "\n");
            printer.printText(repeatLine("=", 48));
            printer.printText(Name + "\n");
            printer.printText(BusiNo + "\n");

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (printData.has("RelatedNo")) {
                printer.printText(RelatedNo + "\n");
            }
            if (printData.has("WarehouseName")) {
                printer.printText(WarehouseName + "\n");
            }
            printer.printText(" \n");

            printer.printText(padRight(BusiDate, 26)
                    + OperateUserName + "\n");
            printer.printText(" \n");

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printer.printText(repeatLine("-", 48));

            // Product forms are shown by default; a "PrintProductForm" value that is not a boolean
            // leaves the default true.
            boolean printForm = true;
            if (printData.has("PrintProductForm")) {
                try {
                    printForm = printData.getBoolean("PrintProductForm");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The heading names the form column only when forms are printed.
            if(printForm){
                printer.printText("商品名称/规格              数量          单位 \n");
            }else{
                printer.printText("商品名称              数量          单位 \n");
            }

            List listDatas = PrintPreviewActivity.writeOffList;

            if (getIntent().hasExtra("IsModel")) {
                listDatas = PrintPreviewModelActivity.printItems;
            }

            if (listDatas != null) {
                for (int i = 0; i < listDatas.size(); i++) {
                    Map map = (Map) listDatas.get(i);
                    String ProductName = map.get(IOKeys.PRODUCT_NAME).toString();

                    String ProductForm = PermissionUtil.getMapString(map, "ProductForm");
                    // A non-empty form is appended after a slash, so a name "Tea" with form "500g"
                    // prints "Tea/500g".
                    if(StringUtils.isNotEmpty(ProductForm) && printForm){
                        ProductName += "/" + ProductForm;
                    }
                    String UnitName = map.get(IOKeys.UNIT_NAME).toString();

                    String BusiCount = map.get(IOKeys.BUSI_COUNT).toString();

                    printer.printText(ProductName+"\n");
                    // 28 blank columns, the count padded to 14 bytes, then the unit padded to 4
                    // bytes.
                    printer.printText(padRight(" ", 28)
                            + padRight(BusiCount, 14));
                    printer.printText(padRight(UnitName, 4)+"\n");

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            printer.printText(repeatLine("-", 48));

            // 4 + 24 puts the total at column 28, under the per-row counts.
            printer.printText("合计"+ padRight("",24)+StringUtils.formatCount(AllCount)+"\n");
            printer.printText(" \n");

            if (printData.has("wl_no")) {
                String wl_no = PermissionUtil.getJsonString(printData, "wl_no");
                String wl_fee = PermissionUtil.getJsonString(printData, "wl_fee");
                String wl_account = PermissionUtil.getJsonString(printData, "wl_account");
                String wl_company = PermissionUtil.getJsonString(printData, "wl_company");

                printer.printText(wl_company + "\n");
                printer.printText(wl_no + "\n");

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                printer.printText(wl_account + "\n");
                printer.printText(wl_fee + "\n");
            }

            if (printData.has("Remark")) {
                try {
                    printer.printText(printData.getString("Remark") + "\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (printData.has("Remark") || printData.has("wl_no")) {
                printer.printText(" \n");
            }

            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr = sdf.format(d);//打印时间
            printer.printText("打印时间: " + timeStr + "\n");
            printer.printText(" \n");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (StringUtils.isNotEmpty(Footer)) {
                String[] lStrs = Footer.split("\n");
                for (int i = 0; i < lStrs.length; i++) {
                    printer.printText(padCenter(lStrs[i], 48, false) + "\n");
                }
            }

        }

        // Three blank lines for any printSize, then the activity closes.
        printer.printText(" \n");
        printer.printText(" \n");
        printer.printText(" \n");

        this.finish();
    }

    /**
     * setContentView comes first because initViews looks up views by id, and initPrinter comes
     * after initViews because loading the lists fills those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_device);

        initViews();

        initPrinter();
    }

    /**
     * Tears down in order: the dialog, the receiver (ignoring it if a finished scan already
     * unregistered it), any scan, then the printer connection.
     */
    @Override
    public void onDestroy() {

        if (alertDialog != null)
            alertDialog.dismiss();
        try {
            unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        if (printer != null)
            printer.bluetoothAdapter.cancelDiscovery();

        // Types other than 1 and 9 always disconnect; types 1 and 9 disconnect only with
        // "IsModel", the one case in which this activity connected for them.
        if (1 != printType && 9 != printType ) {
            if (printer != null)
                printer.disconnect();
        } else {
            if (getIntent().hasExtra("IsModel")) {
                if (printer != null)
                    printer.disconnect();
            }
        }

        super.onDestroy();
    }

    /**
     * Pads with trailing spaces up to symbolCount GBK bytes, so a Chinese character counts as two
     * columns: "单号" is 4 bytes, and padRight("单号", 6) adds 2 spaces. A message already at or over
     * the width is returned unchanged.
     */
    public String padRight(String message, int symbolCount) {
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(message);
        int byteLen = 0;//按GBK字节长度计算宽度
        try {
            // If GBK were unavailable, byteLen would stay 0 and the full symbolCount of spaces
            // would be added.
            byteLen = message.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (byteLen < symbolCount) {
            for (int i = 0; i < (symbolCount - byteLen); i++) {
                sBuffer.append(" ");
            }
        }
        return sBuffer.toString();
    }

    /**
     * Centres by GBK byte length: padCenter("12.50", 9, true) adds (9 − 5) / 2 = 2 spaces on each
     * side. With isLast false only the left side is padded.
     */
    public String padCenter(String message, int symbolCount, boolean isLast) {
        int byteLen = 0;
        try {
            byteLen = message.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer sBuffer = new StringBuffer();
        // The check uses the character count but the padding uses byte length: for 20 Chinese
        // characters in 32 columns, (32 − 40) / 2 is −4, so no spaces are added.
        if (message.length() < symbolCount) {
            int len = (symbolCount - byteLen) / 2;
            for (int i = 0; i < len; i++) {
                sBuffer.append(" ");
            }
        }
        sBuffer.append(message);

        // A message as long as the width or longer is never padded on the right, even with isLast
        // true.
        if (!isLast || message.length() >= symbolCount) return sBuffer.toString();


        int len = (symbolCount - byteLen) / 2;
        for (int i = 0; i < len; i++) {
            sBuffer.append(" ");
        }
        return sBuffer.toString();
    }

    /**
     * Returns count copies of symbol plus a newline, so the result is a complete printed line:
     * repeatLine("-", 32) is 32 dashes.
     */
    public String repeatLine(String symbol, int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            sb.append(symbol);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Client block of the 80 mm sales bill for printType 9, called with the operator, bill date
     * and bill number. SaleType, padded to 26 bytes, and the client name share the first line;
     * then "经手人: " plus the operator, padded to 26, with the date, then the bill number and an
     * optional branch.
     */
    private void printClientInfo(String statusStr, String printDate, String printNo) {
        if (printData.has("SaleType")) {
            try {
                String saleType = printData.getString("SaleType");
                // Printed without a newline so the client name follows on the same line.
                printer.printText(padRight(saleType, 26));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String ClientName = PermissionUtil.getJsonString(printData, "ClientName");
        printer.printText(ClientName);

        // This newline ends the SaleType and ClientName line, so the operator line starts on its
        // own line.
        printer.printText("\n");
        printer.printText(padRight("经手人: " + statusStr, 26) + printDate + "\n");
        printer.printText(printNo + "\n");

        if (printData.has("BranchName")) {
            String branchName = PermissionUtil.getJsonString(printData, "BranchName");
            printer.printText(branchName + "\n");
        }
    }

    /**
     * Client block for printType 10, called with client name, operator, bill date and bill number
     * in that order. That gives the client name padded to 26 bytes with "经手人: " and the operator
     * after it, then the bill number padded to 26 with the date.
     */
    private void printOperatorLine(String statusStr, String printDate, String printNo, String printStr) {
        printer.printText(padRight(statusStr, 26) + "经手人: " + printDate);
        printer.printText("\n");
        printer.printText(padRight(printStr, 26) + printNo + "\n");
    }

    /**
     * Totals for printType 9, called with IsOpenTax, TaxAmt, OtherFee and ShouldPayAmt.
     * DiscountRate, padded to 26 bytes, opens a line that the tax amount ends when tax is on;
     * otherwise a newline ends it. With an OtherFee key the other fee shares the line with the
     * amount payable. A remark follows.
     */
    private void printTotalsFooter(boolean stopPrint, String shouldPayAmt, String realPayAmt, String allAmt) {
        if (printData.has("DiscountRate")) {
            try {
                String discountRate = printData.getString("DiscountRate");
                printer.printText(padRight(discountRate, 26));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A newline is printed only when a DiscountRate was printed, so no blank line appears
        // without one.
        if (stopPrint) {
            printer.printText(shouldPayAmt + "\n");
        } else if (printData.has("DiscountRate")) {
            printer.printText("\n");
        }
        if (printData.has("OtherFee")) {
            printer.printText(padRight(realPayAmt, 26));
        }

        // This line always prints, alone or after the padded value above.
        printer.printText(allAmt + "\n");

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (printData.has("Remark")) {
            try {
                printer.printText(printData.getString("Remark") + "\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Totals for printType 10, called with IsOpenTax, TaxAmt, OtherFee and ShouldPayAmt: the tax
     * amount on its own line when tax is on, then the other fee padded to 26 bytes when present,
     * beside the amount payable, and the remark. No DiscountRate line is printed here.
     */
    private void printTrailer(boolean stopPrint, String realPayAmt, String refundAmt, String shouldPayAmt) {
        if (stopPrint) printer.printText(realPayAmt + "\n");

        if (printData.has("OtherFee")) {
            printer.printText(padRight(refundAmt, 26));
        }
        printer.printText(shouldPayAmt + "\n");

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (printData.has("Remark")) {
            try {
                printer.printText(printData.getString("Remark") + "\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sales bill, used by PrintRunnable when none of the other bill types match. Line items come
     * from writeOffList, or printItems with "IsModel"; the 58 mm layout puts each row on three
     * lines, and the 80 mm layout puts it on two and lets printType 9 and 10 switch the client and
     * totals blocks.
     */
    public void printSalesReceipt(int printSize) {
        String ClientName = PermissionUtil.getJsonString(printData, "ClientName");
        String BusiNo = PermissionUtil.getJsonString(printData, "BusiNo");
        String BusiDate = PermissionUtil.getJsonString(printData, "BusiDate");
        String AllCount = PermissionUtil.getJsonString(printData, "AllCount");
        String AllAmt = PermissionUtil.getJsonString(printData, "AllAmt");
        String TaxAmt = PermissionUtil.getJsonString(printData, "TaxAmt");
        String OtherFee = PermissionUtil.getJsonString(printData, "OtherFee");
        String ShouldPayAmt = PermissionUtil.getJsonString(printData, "ShouldPayAmt");
        String RealPayAmt = PermissionUtil.getJsonString(printData, "RealPayAmt");
        String OperateUserName = PermissionUtil.getJsonString(printData, "OperateUserName");
        String Header = PermissionUtil.getJsonString(printData, "Header");
        String BusiName = PermissionUtil.getJsonString(printData, "BusiName");
        String AccountName = PermissionUtil.getJsonString(printData, "AccountName");
        String Footer = PermissionUtil.getJsonString(printData, "Footer");
        boolean IsOpenTax = false;
        try {
            // getBoolean throws when "IsOpenTax" is missing or not a boolean, so IsOpenTax stays
            // false in that case.
            IsOpenTax = printData.getBoolean("IsOpenTax");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Leading blank line; sizes other than 58 and 80 get only blank lines and finish.
        printer.printText(" \n");

        // 32 columns at this width.
        if (printSize == 58) {//58mm

            if (StringUtils.isNotEmpty(Header)) {
                String[] hs = Header.split("\n");
                for (int i = 0; i < hs.length; i++) {
                    printer.printText(padCenter(hs[i], 32, false) + "\n");
                }
            }

            printer.printText(padCenter(BusiName, 32, false) + "\n");
            printer.printText(repeatLine("=", 32));

            // SaleType and WarehouseName share one try, so a read failure on SaleType also skips
            // WarehouseName.
            try {
                if (printData.has("SaleType")) {
                    String saleType = printData.getString("SaleType");
                    printer.printText(saleType + "\n");
                }

                if (printData.has("WarehouseName")) {
                    String warehouseName = printData.getString("WarehouseName");
                    printer.printText(warehouseName + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            printer.printText(ClientName + "\n");
            printer.printText("经手人: " + OperateUserName + "\n");
            printer.printText(BusiNo + "\n");

            if (printData.has("BranchName")) {
                String BranchName = PermissionUtil.getJsonString(printData, "BranchName");
                printer.printText(BranchName + "\n");
            }

            if (printData.has("RelatedNo")) {
                try {
                    printer.printText(printData.getString("RelatedNo") + "\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printer.printText(BusiDate + "\n");

            printer.printText(" \n");

            printer.printText(repeatLine("=", 32));
            printer.printText("商品     单价   数量 单位 \n");

            try {
                Thread.sleep(300);//线程暂停
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // writeOffList of the plain preview, or printItems when "IsModel" is set.
            List listDatas = PrintPreviewActivity.writeOffList;
            if (getIntent().hasExtra("IsModel")) {
                listDatas = PrintPreviewModelActivity.printItems;
            }

            if (listDatas != null) {
                for (int i = 0; i < listDatas.size(); i++) {
                    Map map = (Map) listDatas.get(i);
                    // ProductName, SalePrice, SaleCount and SaleAmt must be present in every row,
                    // since their values are read with toString().
                    String ProductName = map.get("ProductName").toString();

                    String ProductForm = PermissionUtil.getMapString(map, "ProductForm");
                    String SalePrice = map.get("SalePrice").toString();
                    String SaleCount = map.get("SaleCount").toString();
                    String IsDecimalProduct = PermissionUtil.getMapString(map, "IsDecimal");
                    if ("1".equals(IsDecimalProduct)) {
                        SaleCount = StringUtils.formatDecimal(StringUtils.toDouble(SaleCount));
                    }
                    // ProductUnitName is preferred whenever the key exists, even if empty;
                    // UnitName is the fallback, and the unit is empty if neither key exists.
                    String UnitName = "";
                    if (map.containsKey("ProductUnitName")) {
                        UnitName = map.get("ProductUnitName").toString();
                    } else if (map.containsKey("UnitName")) {
                        UnitName = map.get("UnitName").toString();
                    }

                    String SaleAmt = map.get("SaleAmt").toString();

                    printer.printText(ProductName + "\n");

                    // 7 blank columns, then the price centred in 9 with padding on both sides,
                    // then a space, the count padded to 5 and the unit padded to 3: 25 columns for
                    // short values.
                    printer.printText(padRight(" ", 7) + padCenter(SalePrice, 9, true));
                    printer.printText(padRight(" ", 1) + padRight(SaleCount, 5) + padRight(UnitName, 3) + "\n");

                    // "小计金额" (8 bytes) plus 13 spaces puts the subtotal at column 21; a
                    // 5-character amount gets (13 − 5) / 2 = 4 leading spaces.
                    printer.printText("小计金额" + padRight(" ", 13) + padCenter(SaleAmt, 13, false) + "\n");

                    if (i != listDatas.size() - 1) {// 当前不是最后一个商品
                        printer.printText(repeatLine("-", 32));
                    }

                    try {
                        Thread.sleep(300);//线程暂停
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            printer.printText(repeatLine("=", 32));
            // "合计" plus 12 spaces, the count centred in 6 with both sides padded, a space, then
            // the amount with left centring padding in 11.
            printer.printText("合计" + padRight("", 12) + padCenter(StringUtils.formatCount(AllCount), 6, true) + padRight(" ", 1) +
                    padCenter(AllAmt, 11, false) + "\n");

            printer.printText(" \n");

            try {
                if (printData.has("DiscountRate")) {
                    String DiscountRate = printData.getString("DiscountRate");
                    printer.printText(DiscountRate + "\n");
                }

                // The tax line needs both IsOpenTax and a "TaxAmt" key.
                if (IsOpenTax) if (printData.has("TaxAmt")) printer.printText(TaxAmt + "\n");

                if (printData.has("OtherFee")) printer.printText(OtherFee + "\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                Thread.sleep(300);//线程暂停
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (printData.has("AccountName")) printer.printText(AccountName + "\n");

            // Types 1 to 4 get a 25-dash separator before the amount payable.
            if (1 == printType || 2 == printType || 3 == printType || 4 == printType)
                printer.printText(repeatLine("-", 25));

            printer.printText(ShouldPayAmt + "\n");
            // The amount paid is printed only when non-empty; the amount payable always is.
            if (StringUtils.isNotEmpty(RealPayAmt)) printer.printText(RealPayAmt + "\n");

            try {
                if (printData.has("AllDebt")) {
                    printer.printText(printData.getString("AllDebt") + "\n");
                }
                if (printData.has("Remark")) {
                    printer.printText(printData.getString("Remark") + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            printer.printText("\n");

            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr = sdf.format(d);//打印时间
            printer.printText("打印时间: " + timeStr + "\n");
            printer.printText(" \n");

            if (StringUtils.isNotEmpty(Footer)) {
                String[] fs = Footer.split("\n");
                for (int i = 0; i < fs.length; i++) {
                    printer.printText(padCenter(fs[i], 32, false) + "\n");
                }
            }
        } else if (printSize == 80) {
            // 48 columns at this width.
            if (StringUtils.isNotEmpty(Header)) {
                String[] hs = Header.split("\n");
                for (int i = 0; i < hs.length; i++) {
                    printer.printText(padCenter(hs[i], 48, false) + "\n");
                }
            }

            printer.printText(padCenter(BusiName, 48, false) + "\n");
            printer.printText(repeatLine("=", 48));

            // Types 9 and 10 use their own client blocks; any other type prints SaleType and
            // warehouse on one line, then client with operator, bill number with date, and an
            // optional related number.
            if (this.printType == 9) {
                printClientInfo(OperateUserName, BusiDate, BusiNo);
            } else if (this.printType == 10) {
                printOperatorLine(ClientName, OperateUserName, BusiDate, BusiNo);
            } else {
                if (printData.has("SaleType")) {
                    try {
                        String saleType = printData.getString("SaleType");
                        // SaleType is padded to 26 bytes so the warehouse name on the same line
                        // starts at column 26.
                        printer.printText(padRight(saleType, 26));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (printData.has("WarehouseName")) {
                    try {
                        String warehouse = printData.getString("WarehouseName");
                        printer.printText(warehouse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The line is closed only if SaleType or WarehouseName started it.
                if (printData.has("SaleType") || printData.has("WarehouseName")) printer.printText("\n");

                printer.printText(padRight(ClientName, 26) + "经手人: " + OperateUserName + "\n");
                printer.printText(padRight(BusiNo, 26) + BusiDate + "\n");

                if (printData.has("RelatedNo")) {
                    try {
                        printer.printText(printData.getString("RelatedNo") + "\n");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printer.printText(" \n");

            printer.printText(repeatLine("-", 48));

            boolean printForm = true;
            if (printData.has("PrintProductForm")) {
                try {
                    printForm = printData.getBoolean("PrintProductForm");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Four headings: with or without a tax column, and with or without the form after the
            // name.
            if (IsOpenTax) {
                if (printForm) {
                    printer.printText("商品名称/规格 单价   数量   单位 税率  金额\n");
                } else {
                    printer.printText("商品名称     单价   数量   单位 税率  金额\n");
                }
            } else {
                if (printForm) {
                    printer.printText("商品名称/规格 单价   数量   单位  金额\n");
                } else {
                    printer.printText("商品名称    单价   数量   单位  金额\n");
                }
            }

            List listDatas = PrintPreviewActivity.writeOffList;
            if (getIntent().hasExtra("IsModel")) {
                listDatas = PrintPreviewModelActivity.printItems;
            }

            if (listDatas != null) {
                for (int i = 0; i < listDatas.size(); i++) {
                    Map map = (Map) listDatas.get(i);
                    String ProductName = map.get("ProductName").toString();

                    // Here rows must carry a ProductForm value, since it is read with toString()
                    // rather than getMapString as in the 58 mm layout.
                    String ProductForm = map.get("ProductForm").toString();
                    if (StringUtils.isNotEmpty(ProductForm) && printForm) {
                        ProductName += "/" + ProductForm;
                    }

                    String SalePrice = map.get("SalePrice").toString();
                    String SaleCount = map.get("SaleCount").toString();
                    String IsDecimalProduct = PermissionUtil.getMapString(map, "IsDecimal");
                    if ("1".equals(IsDecimalProduct)) {
                        SaleCount = StringUtils.formatDecimal(StringUtils.toDouble(SaleCount));
                    }

                    String UnitName = "";
                    // Unlike the 58 mm layout, an empty ProductUnitName falls back to UnitName.
                    if(map.containsKey("ProductUnitName") && StringUtils.isNotEmpty(PermissionUtil.getMapString(map, "ProductUnitName")))
                        UnitName = map.get("ProductUnitName").toString();
                    else if (map.containsKey("UnitName")) {
                        UnitName = map.get("UnitName").toString();
                    }

                    LogUtil.debug("ProductUnitName", UnitName);

                    // TaxRate is read for every row, so rows must carry it even when tax is off.
                    String TaxRate = map.get("TaxRate").toString();

                    String SaleAmt = map.get("SaleAmt").toString();

                    printer.printText(ProductName + "\n");

                    if (IsOpenTax) {
                        // 10 blank columns, the price centred in 12 on both sides, a space, the
                        // count padded to 6 and the unit padded to 4, then the amount.
                        printer.printText(padRight(" ", 10) + padCenter(SalePrice, 12, true));
                        printer.printText(padRight(" ", 1) + padRight(SaleCount, 6) + padRight(UnitName, 4));
                        // A rate without "%" gets one appended: "13" prints as "13%" padded to 5
                        // bytes.
                        printer.printText(" " + padRight(TaxRate.indexOf("%") > -1 ? TaxRate : TaxRate + "%", 5));
                        printer.printText(SaleAmt + "\n");
                    } else {
                        printer.printText(padRight(" ", 10) + padCenter(SalePrice, 12, true));
                        printer.printText(padRight(" ", 1) + padRight(SaleCount, 6) + padRight(UnitName, 4));
                        printer.printText(SaleAmt + "\n");
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            printer.printText(repeatLine("-", 48));

            if (IsOpenTax) {
                // "合计" plus 18 spaces puts the count at column 22; 10 spaces after it with tax on,
                // 6 without, then the amount centred in 12.
                printer.printText("合计" + padRight("", 18) + StringUtils.formatCount(AllCount) + padRight("", 10) + padCenter(AllAmt, 12, false) + "\n");
            } else {
                printer.printText("合计" + padRight("", 18) + StringUtils.formatCount(AllCount) + padRight("", 6) + padCenter(AllAmt, 12, false) + "\n");
            }
            printer.printText(" \n");

            if (this.printType == 9) {
                printTotalsFooter(IsOpenTax, TaxAmt, OtherFee, ShouldPayAmt);
            } else if (this.printType == 10) {
                printTrailer(IsOpenTax, TaxAmt, OtherFee, ShouldPayAmt);
            } else {
                if (printData.has("DiscountRate")) {
                    try {
                        String DiscountRate = printData.getString("DiscountRate");
                        printer.printText(DiscountRate + "\n");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // With tax on, the tax amount is padded to 26 bytes and printed on its own line;
                // with tax off, a DiscountRate adds one blank line.
                if (IsOpenTax) {
                    printer.printText(padRight(TaxAmt, 26) + "\n");
                } else if (printData.has("DiscountRate")) {
                    printer.printText("\n");
                }
                // The other fee is padded to 26 bytes so the amount payable follows it on the same
                // line.
                if (printData.has("OtherFee")) {
                    printer.printText(padRight(OtherFee, 26));
                }

                printer.printText(ShouldPayAmt + "\n");

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The account name is padded to 26 bytes so the amount paid follows it on the same
                // line.
                if (printData.has("AccountName")) {
                    printer.printText(padRight(AccountName, 26));
                }

                printer.printText(RealPayAmt + "\n");

                try {
                    if (printData.has("AllDebt")) {
                        printer.printText(printData.getString("AllDebt") + "\n");
                    }
                    if (printData.has("Remark")) {
                        printer.printText(printData.getString("Remark") + "\n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            printer.printText("\n");


            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timeStr = sdf.format(d);//打印时间
            printer.printText("打印时间: " + timeStr + "\n");
            printer.printText(" \n");

            if (StringUtils.isNotEmpty(Footer)) {
                String[] fs = Footer.split("\n");
                for (int i = 0; i < fs.length; i++) {
                    printer.printText(padCenter(fs[i], 48, false) + "\n");
                }
            }
        }

        // The final pause and blank lines run for any printSize, before the activity closes.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        printer.printText(" \n");
        printer.printText(" \n");
        printer.printText(" \n");

        this.finish();
    }

    /** The title bar's refresh button: scans again for printers, one scan at a time. */
    static class RefreshClickListener implements View.OnClickListener {
        /**
         * Each listener keeps an explicit reference to the activity it acts on.
         */
        private final BluetoothActivity activity;

        RefreshClickListener(BluetoothActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A null printer means the lists were never loaded because Bluetooth stayed off;
            // refreshing is true while an earlier refresh scan runs.
            if (activity.printer == null || activity.refreshing)
                return;
            activity.refreshing = true;
            activity.startDiscovery();
        }
    }

    /** Collects the devices a scan finds and closes the progress dialog when the scan ends. */
    static class DeviceDiscoveryReceiver extends BroadcastReceiver {
        private final BluetoothActivity activity;

        DeviceDiscoveryReceiver(BluetoothActivity activity) {
            this.activity = activity;
        }

        /**
         * ACTION_FOUND adds unpaired devices and redraws the list; the end of a scan, or the
         * adapter switching off, clears refreshing, closes the dialog, unregisters this receiver
         * and redraws. A state change with no EXTRA_STATE counts as off, because that is the
         * default passed to getIntExtra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // paired devices are already in the other list
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    activity.addDiscoveredDevice(device);
                    activity.showDiscoveredDevices();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
                    || (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_OFF)) {
                activity.refreshing = false;
                if (activity.alertDialog != null)
                    activity.alertDialog.dismiss();
                try {
                    // Unregistered here so the next startDiscovery can register it again; the
                    // catch covers a receiver that was not registered.
                    activity.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // not registered
                }
                // Redrawn at the end so an empty scan clears the rows left from the previous one.
                activity.showDiscoveredDevices();
            }
        }
    }

    /** A paired device: handed back in select mode, else printed on. */
    static class BondedItemClickListener implements AdapterView.OnItemClickListener {
        private final BluetoothActivity activity;

        BondedItemClickListener(BluetoothActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the static list in the same order showBondedDevices built the
            // rows.
            BluetoothDevice bd = (BluetoothDevice) pairedDevices.get(position);
            activity.selectedDevice = bd;
            if (isSelectDevice)
                activity.returnSelectedDevice(bd);
            else
                activity.connectAndPrint(bd);
        }
    }

    /** A found device: stops the scan, pairs it and lists it with the paired ones, then uses it like one. */
    static class UnbondedItemClickListener implements AdapterView.OnItemClickListener {
        private final BluetoothActivity activity;

        UnbondedItemClickListener(BluetoothActivity activity) {
            this.activity = activity;
        }

        /**
         * Cancels the scan, then starts pairing unless the device is already bonded. createBond
         * only starts pairing, so the device is moved to the paired list and used while pairing
         * may still be in progress; a false return shows a toast and leaves both lists unchanged.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BluetoothDevice bd = (BluetoothDevice) discoveredDevices.get(position);
            activity.printer.bluetoothAdapter.cancelDiscovery();
            activity.selectedDevice = bd;
            if (bd.getBondState() != BluetoothDevice.BOND_BONDED && !bd.createBond()) {
                ToastUtil.show(activity, "配对失败，请重试", Toast.LENGTH_LONG);
                return;
            }
            // Both lists are redrawn after the move so row positions keep matching list indices.
            discoveredDevices.remove(bd);
            if (!pairedDevices.contains(bd))
                pairedDevices.add(bd);
            activity.showBondedDevices();
            activity.showDiscoveredDevices();
            if (isSelectDevice)
                activity.returnSelectedDevice(bd);
            else
                activity.connectAndPrint(bd);
        }
    }

    /** Prints the document of the launch extras on the connected printer, by bill type and paper width. */
    static class PrintRunnable implements Runnable {
        private final BluetoothActivity activity;

        PrintRunnable(BluetoothActivity activity) {
            this.activity = activity;
        }

        /**
         * PrintSize defaults to 80. "ReceivePay" is checked before "IsIO", so a launch with both
         * prints the settlement bill; type 11 then selects printReceiptData and anything else the
         * sales bill.
         */
        @Override
        public void run() {
            Intent intent = activity.getIntent();
            int printSize = intent.getIntExtra("PrintSize", 80);
            if (intent.getBooleanExtra("ReceivePay", false))
                activity.printSettlementReceipt(printSize);
            else if (intent.getBooleanExtra("IsIO", false))
                activity.printStockReceipt(printSize);
            else if (11 == activity.printType)
                activity.printReceiptData(printSize);
            else
                activity.printSalesReceipt(printSize);
        }
    }

    /** Shows the text a message carries. */
    static class MessageHandler extends Handler {
        private final BluetoothActivity activity;

        MessageHandler(BluetoothActivity activity) {
            // The main looper makes handleMessage run on the UI thread, as the toast needs.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages without an object are ignored.
            if (msg.obj != null)
                ToastUtil.show(activity, msg.obj.toString(), Toast.LENGTH_LONG);
        }
    }
}
