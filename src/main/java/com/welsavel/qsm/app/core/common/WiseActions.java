/*
 * Keeps the action strings for the app's screens as public static String fields of one class that
 * has no methods and no instance state. Callers read a field by name, for example
 * WiseActions.Login_Action, and pass or compare the value it holds; nothing here checks or uses
 * them. Each field has a single static copy, so a value assigned anywhere is what every later read
 * in the program sees. Field names and values often differ in wording, case or spelling, so the
 * value, not the name, is what has to match wherever the string is compared.
 */
package com.welsavel.qsm.app.core.common;

/*
 * action配置文件
 * **/
@SuppressWarnings("SpellCheckingInspection")
public class WiseActions {
    /**
     * Action strings, one per screen, all under the same "com.obbedor.wise.seller.action."
     * prefix. The fields are not final, so they are not compile-time constants: readers fetch the
     * current value at run time, and none of them can be used as a case label in a switch.
     */
    public static String InitMenu_Action ="com.obbedor.wise.seller.action.initMenuActivity";
    /**
     * The value ends in LoginSelectActivity although the field is named Login_Action. A comparison
     * through String.equals is exact and case-sensitive, so "...LoginSelectActivity" would not
     * match "...loginSelectActivity" or "...LoginActivity".
     */
    public static String Login_Action = "com.obbedor.wise.seller.action.LoginSelectActivity";
    /**
     * The segment after the prefix starts with a lower-case letter here and an upper-case one in
     * the lines around it, so bringing all values to one case style would change the strings that
     * callers compare.
     */
    public static String settingActivity_Action ="com.obbedor.wise.seller.action.settingActivity";
    public static String about_Action ="com.obbedor.wise.seller.action.aboutActivity";
    public static String ForgetPasswordActivity_Action = "com.obbedor.wise.seller.action.ForgetPasswordActivity";
    public static String AnnouncementDetail_Action = "com.obbedor.wise.seller.action.AnnouncementDetailActivity";
    public static String H5WebActivity_Action = "com.obbedor.wise.seller.action.H5WebActivity";
    public static String H5OtherWebActivity_Action = "com.obbedor.wise.seller.action.H5OtherWebActivity";
    public static String SaleList_Action = "com.obbedor.wise.seller.action.saleListActivity";
    public static String SaleAdd_Action = "com.obbedor.wise.seller.action.saleAddActivity";
    public static String SaleSelectProduct_Action = "com.obbedor.wise.seller.action.saleSelectProductActivity";
    public static String SaleProductEdit_Action = "com.obbedor.wise.seller.action.saleProductEditActivity";
    public static String SalePayCode_Action = "com.obbedor.wise.seller.action.salePayCodeActivity";
    public static String BuyList_Action = "com.obbedor.wise.seller.action.buyListActivity";
    /**
     * The last segment is the upper-case word SCAN with no Activity ending, so the part after the
     * prefix cannot be relied on to be a class name or to follow one pattern.
     */
    public static String Scan_Action = "com.obbedor.wise.seller.action.SCAN";
    public static String SNStateSelect_Action = "com.obbedor.wise.seller.action.SNStateSelectActivity";
    public static String SNOpenStateSelect_Action = "com.obbedor.wise.seller.action.SNOpenStateSelectActivity";
    public static String TrackSN_Action = "com.obbedor.wise.seller.action.TrackSnActivity";
    public static String AddSn_Action = "com.obbedor.wise.seller.action.addSN";
    /**
     * Field and value use different word order and wording: SelectSn_Action holds a value ending
     * in SNSelectList.
     */
    public static String SelectSn_Action = "com.obbedor.wise.seller.action.SNSelectList";
    public static String CommonSelect_Action = "com.obbedor.wise.seller.action.commonSelect";
    public static String BuySelectProduct_Action = "com.obbedor.wise.seller.action.buySelectProductActivity";
    public static String BuyReturnAdd_Action = "com.obbedor.wise.seller.action.buyReturnAddActivity";
    public static String BuyReturnProductEdit_Action = "com.obbedor.wise.seller.action.buyReturnProductEditActivity";
    public static String ProductClassList_Action = "com.obbedor.wise.seller.action.productClassList";
    public static String AddUnit_Action = "com.obbedor.wise.seller.action.addUnit";
    public static String ProductPackageInfo_Action = "com.obbedor.wise.seller.action.ProductPackageInfoActivity";
    public static String SaleReturnAdd_Action = "com.obbedor.wise.seller.action.saleReturnAddActivity";
    /**
     * The field name says ForWarehouse while its value says ForMultiWarehouse; only the value
     * takes part in any comparison.
     */
    public static String SaleReturnAddForWarehouse_Action = "com.obbedor.wise.seller.action.saleReturnAddForMultiWarehouseActivity";
    public static String SaleReturnProductEdit_Action = "com.obbedor.wise.seller.action.saleReturnProductEditActivity";
    public static String SaleOrderAdd_Action = "com.obbedor.wise.seller.action.saleOrderAdd";


    public static String SaleOrderProductEdit_Action = "com.obbedor.wise.seller.action.SaleOrderProductEdit";
    public static String InventoryQueryList_Action = "com.obbedor.wise.seller.action.InventoryQueryListActivity";
    public static String InventorySaleDetail_Action = "com.obbedor.wise.seller.action.InventorySaleDetailActivity";
    public static String InventoryStockDetail_Action = "com.obbedor.wise.seller.action.InventoryStockDetailActivity";
    /**
     * The field name has Type in it and the value does not: it ends in ReceivePaySelectActivity.
     */
    public static String ReceivePayTypeSelect_Action = "com.obbedor.wise.seller.action.ReceivePaySelectActivity";
    public static String IOType_Action = "com.obbedor.wise.seller.action.IOTypeSelectActivity";
    public static String IOOutList_Action = "com.obbedor.wise.seller.action.IOOutListActivity";
    public static String Bluetooth_Action = "com.obbedor.wise.seller.action.BluetoothActivity";
    /**
     * This field lacks the _Action ending that most fields here have, yet it holds an action
     * string under the same prefix, so a search for fields by that ending would not find it.
     */
    public static String Bluetooth_LabelPrint = "com.obbedor.wise.seller.action.Bluetooth_LabelPrint";
    public static String PdaScan_Action = "com.obbedor.wise.seller.action.PdaScanActivity";
    public static String AccountInfo_Action = "com.obbedor.wise.seller.action.AccountInfoActivity";
    public static String ContactsSelect_Action = "com.obbedor.wise.seller.action.contactsSelectActivity";
    public static String ContactsClassSelectActivity_Action = "com.obbedor.wise.seller.action.contactsClassSelectActivity";
    public static String ContinuePayActivity_Action = "com.obbedor.wise.seller.action.ContinuePayActivity";
    public static String AddBankAccount_Action = "com.obbedor.wise.seller.action.addBankAccount";
    public static String Report_Action = "com.obbedor.wise.seller.action.ReportActivity";
    /**
     * The field says InventoryWarehouseList while the value ends in WarehouseSelectActivity, a
     * different name.
     */
    public static String InventoryWarehouseList_Action = "com.obbedor.wise.seller.action.WarehouseSelectActivity";
    public static String ProfitReport_Action = "com.obbedor.wise.seller.action.ProfitReportActivity";
    public static String SaleReportList_Action = "com.obbedor.wise.seller.action.SaleReportListActivity";
    public static String InitReceiveList_Action = "com.obbedor.wise.seller.action.InitReceiveListActivity";
    public static String SelectReceivePayListActivity_Action = "com.obbedor.wise.seller.action.SelectReceivePayListActivity";
    public static String BuyReportList_Action = "com.obbedor.wise.seller.action.BuyReportListActivity";
    public static String InitPayList_Action = "com.obbedor.wise.seller.action.InitPayListActivity";
    public static String MerchandiseList_Action = "com.obbedor.wise.seller.action.merchandiseList";
    public static String AddWarehouse_Action = "com.obbedor.wise.seller.action.addWarehouse";
    public static String AcceptPush_Action = "com.obbedor.wise.seller.action.acceptPushActivity";
    public static String IncomeAndPayProjectSave_Action = "com.obbedor.wise.seller.action.IncomeAndPayProjectSaveActivity";
    public static String IncomeAndPaySave_Action = "com.obbedor.wise.seller.action.IncomeAndPaySaveActivity";
    /**
     * The value spells SobSetingActivity with a single t, which differs from the field name; as a
     * string it must be kept exactly so, since any other spelling is a different action.
     */
    public static String SobSettingActivity_Action = "com.obbedor.wise.seller.action.SobSetingActivity";
    public static String InitAccountList_Action = "com.obbedor.wise.seller.action.InitAccountListActivity";
    public static String InitProduct_Action = "com.obbedor.wise.seller.action.InitProductListActivity";
    public static String PrintSetting_Action = "com.obbedor.wise.seller.action.PrintSettingActivity";
    public static String StockWarning_Action = "com.obbedor.wise.seller.action.StockWarningActivity";
    public static String StockRunning_Action = "com.obbedor.wise.seller.action.StockRunningActivity";
    public static String PrintImmediatelyActivity_Action = "com.obbedor.wise.seller.action.PrintImmediatelyActivity";
    public static String PrintSelectListView_Action = "com.obbedor.wise.seller.action.PrintSelectListViewActivity";
    public static String PrintPreviewModel_Action = "com.obbedor.wise.seller.action.PrintPreviewModelActivity";

    /**
     * Field and value order their words differently: ScanSNCapture in the name, SNScanActivity in
     * the value.
     */
    public static String SaleAddandIOoutScanSNCapture_Action = "com.obbedor.wise.seller.action.SaleAddandIOoutSNScanActivity";
    /**
     * Although named in upper case like a constant, this field is no more final than the others
     * and follows the same rules.
     */
    public static String NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION = "com.obbedor.wise.seller.action.NotOpenWarehouseSaleScanAction";

    public static String BuyProductDetailList_Action = "com.obbedor.wise.seller.action.BuyProductDetailListActivity";
    public static String BuyProductStatistics_Action = "com.obbedor.wise.seller.action.BuyProductStatisticsActivity";
    public static String BuySupplierDetailList_Action = "com.obbedor.wise.seller.action.BuySupplierDetailListActivity";
    public static String BuySupplierStatistics_Action = "com.obbedor.wise.seller.action.BuySupplierStatisticsActivity";
    public static String SaleProductDetailList_Action = "com.obbedor.wise.seller.action.SaleProductDetailListActivity";
    public static String SaleProductStatistics_Action = "com.obbedor.wise.seller.action.SaleProductStatisticsActivity";
    public static String SaleClientDetailList_Action = "com.obbedor.wise.seller.action.SaleClientDetailListActivity";
    public static String SaleClientStatistics_Action = "com.obbedor.wise.seller.action.SaleClientStatisticsActivity";
    public static String SaleReport_Action = "com.obbedor.wise.seller.action.SaleReportActivity";

    /**
     * The value keeps the name's wording, with Operater, and starts its last segment in lower
     * case.
     */
    public static String SLSelectOperaterList_Action = "com.obbedor.wise.seller.action.saleListSelectOperaterActivity";

    public static String ClearanceList_Action = "com.obbedor.wise.seller.action.ClearanceListActivity";
    public static String ClearanceAdd_Action = "com.obbedor.wise.seller.action.ClearanceAddActivity";
    public static String ClearanceDetailActivity_Action = "com.obbedor.wise.seller.action.ClearanceDetailActivity";
    public static String TransferProductEdit_Action = "com.obbedor.wise.seller.action.TransferProductEditActivity";
    public static String ClearanceBusiTypeSelect_Action = "com.obbedor.wise.seller.action.ClearanceBusiTypeSelectActivity";

    public static String EmployeeSaleStatistics_Action = "com.obbedor.wise.seller.action.EmployeeSaleStatisticsActivity";
    public static String  EmployeeSaleReport_Action = "com.obbedor.wise.seller.action.EmployeeSaleReportActivity";
    public static String  EmployeeSaleDetail_Action = "com.obbedor.wise.seller.action.EmployeeSaleDetailActivity";

    public static String  UnitSelectActivity_Action = "com.obbedor.wise.seller.action.UnitSelectActivity";
    public static String  PriceSelect_Action = "com.obbedor.wise.seller.action.PriceSelectActivity";
    public static String  IOStateSelect_Action = "com.obbedor.wise.seller.action.IOStateSelectActivity";
    public static String  BillTypeSelect_Action = "com.obbedor.wise.seller.action.BillTypeSelectActivity";

    public static String  IntenterShopCustomFormDetail_Action = "com.obbedor.wise.seller.action.IntenterShopCustomFormDetail";

    public static String  CommonSearchSelect_Action = "com.obbedor.wise.seller.action.commonSearchSelect";
    public static String  CommonHasHeadSelect_Action = "com.obbedor.wise.seller.action.commonHasHeadSelect";

    public static String  OverallSearch_Action = "com.obbedor.wise.seller.action.OverallSearchActivity";
    public static String  OverallSearchProductDetail_Action = "com.obbedor.wise.seller.action.OverallSearchProductDetailActivity";

    //自定义往来单位
    public static String CustomSupplierList_Action = "com.obbedor.wise.seller.action.customSupplierList";

    //自定义往来详情
    public static String CustomSupplierDetailActivity_Action = "com.obbedor.wise.seller.action.customSupplierDetailActivity";

    /**
     * The value repeats the field name with a lower-case first letter after the prefix.
     */
    public static String CustomSupplierShareSelectActivity_Action = "com.obbedor.wise.seller.action.customSupplierShareSelectActivity";

    /**
     * The field is named for a merchandise sale-order select list, but its value ends in
     * PromotionSelectProductActivity, so the two share no words.
     */
    public static String MerchandiseSaleOrderSelectList_Action = "com.obbedor.wise.seller.action.PromotionSelectProductActivity";

    public static String OverallBillTypeSelect_Action = "com.obbedor.wise.seller.action.OverallBillTypeSelectActivity";

    public static String BusiStatePagerReport_Action = "com.obbedor.wise.seller.action.BusiStatePagerReportActivity";

    public static String MerchandiseTransferSelectList_Action = "com.obbedor.wise.seller.action.MerchandiseTransferSelectListActivity";

    public static String BillProductUnitSelect_Action = "com.obbedor.wise.seller.action.billProductUnitSelectActivity";

    public static String OrderRedPacketListActivity_Action = "com.obbedor.wise.seller.action.OrderRedPacketListActivity";
    /**
     * This value and the two like it below end in Action rather than Activity, so the suffix of a
     * value says nothing reliable about the kind of screen.
     */
    public static String OrderShareProduct9ImagesToWeComment_Action = "com.obbedor.wise.seller.action.OrderShareProduct9ImagesToWeCommentAction";
    public static String ShareProduct9ImagesToWeComment_Action = "com.obbedor.wise.seller.action.ShareProduct9ImagesToWeCommentAction";

    public static String OrderShareProductWithWatermarkToWeComment_Action = "com.obbedor.wise.seller.action.OrderShareProductWithWatermarkToWeCommentAction";

    public static String PurchasedAddScanSerialNumber_Action = "com.obbedor.wise.seller.action.PurchasedAddSnScanActivity";

    /**
     * This field and CustomSupplierDetailActivity_Action above have nearly the same name but hold
     * different strings, customSupplierNewDetailActivity and customSupplierDetailActivity, so
     * taking the wrong one gives a different action.
     */
    public static String CustomSupplierDetail_Action = "com.obbedor.wise.seller.action.customSupplierNewDetailActivity";

    /**
     * Unlike most values, this one has an extra contacts segment after the prefix. Cutting the
     * prefix off leaves contacts.CustomSupplierOrderDetailActivity, while splitting at the last
     * dot leaves only CustomSupplierOrderDetailActivity, so code that derives names from values
     * gets different results depending on the method.
     */
    public static String CustomSupplierOrderDetail_Action = "com.obbedor.wise.seller.action.contacts.CustomSupplierOrderDetailActivity";

    public static String SelectShelf_Action = "com.obbedor.wise.seller.action.SelectShelfActivity";

    /**
     * The field has no _Action ending, and its value adds two segments, order.marketing, and
     * spells the last part IntelligenceReletedProduct, unlike the field name; the value must stay
     * as written.
     */
    public static String IntelligenceRelatedProduct = "com.obbedor.wise.seller.action.order.marketing.IntelligenceReletedProduct";

    /**
     * Another value with an extra segment after the prefix, here product, so a value does not
     * always start its last part right after the common prefix.
     */
    public static String OrderCommodityInfo_Action = "com.obbedor.wise.seller.action.product.OrderCommodityInfoActivity";

    public static String OrderShareProductImagesToWeComment_Action = "com.obbedor.wise.seller.action.OrderShareProductImagesToWeCommentAction";

    /**
     * The value drops the _Action ending of the field and ends in Select.
     */
    public static String OrderRedPacketRunningTypeSelect_Action = "com.obbedor.wise.seller.action.OrderRedPacketRunningTypeSelect";
    /**
     * The field says AuditState while its value ends in OrderAuditStateSelect; like every other
     * field here it is public and not final, so any code may reassign it.
     */
    public static String OrderAuditState_Action = "com.obbedor.wise.seller.action.OrderAuditStateSelect";
}
