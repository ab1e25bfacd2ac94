-- The account's own database (copied from joyin_empty.db, which the build makes from this file).
-- The CP_* tables hold the account's data; cp_sys_config_m its local settings; CP_Data_Version_M
-- records each changed row for data sync.
-- Conventions: ids, codes and dates are text; amounts, prices and counts real; flags and states
-- integer. IsDel 0 = live, 1 = deleted. WriteBack 0 = live bill, 1 = voided bill, 2 = the void's
-- mirror bill (amounts negated, WriteBackId links the pair). IsEdit is the version data sync stamps.
create table CP_Data_Version_M (Id text primary key, TableName text, KeyName text, KeyValue text, Version integer, IsEdit integer);
create table cp_sys_config_m (Key text primary key, Value text, IsEdit integer);
create table cp_sys_config (ConfigCode text primary key, ConfigValue text, ConfigName text, SOBId text, IsEdit integer);
create table CP_UserOperateLog (LogId text primary key, MoudleId text, OperateDesc text, BusiId text, BusiNo text, BusiName text, UserId text, SOBId text, ClientType text, IP text, CreateDate text, IsEdit integer);
create table CP_SOB (SOBId text primary key, SOBName text, SOBState integer default 1, ContactId text, StartDate text, CreateDate text, IsEdit integer);
create table CP_Sys_User (UserId text primary key, SOBId text, UserName text, UserLoginName text, UserPhone text, UserEmail text, IsRoot integer default 0, IsAdmin integer default 0, BranchId text, isDel text default '0', CreateDate text, IsEdit integer, ContactId text, UserState integer default 1, LastLookInDate text, LastLookOutDate text, CreateUserId text, Remark text);

-- 基础资料
create table CP_Branch (BranchId text primary key, BranchCode text, BranchName text, IsHQ integer default 0, LinkMan text, Tel text, Address text, Remark text, BranchState integer default 1, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table cp_warehouse (WarehouseId text primary key, WarehouseCode text, WarehouseName text, WarehouseSimpleName text, BranchId text, LinkMan text, Tel text, Address text, Remark text, IsDefault integer default 0, IsStop integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_User_Warehouse (Id text primary key, UserId text, WarehouseId text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_UnitSetting (UnitId text primary key, UnitName text, UnitValue text, IsDecimal integer default 0, IsSys integer default 0, ShowOrder integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table cp_product_class (ClassId text primary key, ClassName text, ParentClassId text, ClassLevel integer default 1, ShowOrder integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- CurStockCount: the product's count over all warehouses (CP_WarehouseProductStockCount holds each warehouse's).
create table CP_Product_Info (ProductId text primary key, ProductCode text, ProductName text, ProductForm text, ProductModel text, ClassId text, ProductUnit text, BarCode text, ProductImg text, PropertyText text, BuyPrice real default 0, SalePrice real default 0, PFPrice real default 0, MemberPrice real default 0, LowSalePricePer real, RefPrice real default 0, NearPrice real default 0, CostPrice real default 0, CurStockCount real default 0, UpperLimit real, LowerLimit real, SNManage integer default 0, IsMultiUnit integer default 0, IsPackage integer default 0, IsStop integer default 0, TopValue integer default 0, TaxRate real default 0, ProductRemark text, PinYin text, ShowOrder integer default 0, BranchId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Product_Unit (Id text primary key, ProductId text, UnitValue text, UnitRatio real default 1, IsMain integer default 0, BarCode text, BuyPrice real, SalePrice real, PFPrice real, ShowOrder integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Product_CustomColumn (Id text primary key, ColumnName text, IsShow integer default 1, ShowOrder integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Product_PropertyText (PropertyId text primary key, ProductId text, ColumnId text, PropertyText text, IsDel integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Product_PT (PTId text primary key, PTCode text, PTName text, PTPrice real default 0, Remark text, IsStop integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Product_PT_Detail (Id text primary key, PTId text, ProductId text, ProductUnit text, PackageCount real default 0, Price real default 0, ShowOrder integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Busi_PT_Detail (Id text primary key, BusiId text, BusiType integer, PTId text, PTCount real default 0, PTPrice real default 0, PTAmt real default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Client_Class (ClassId text primary key, ClassName text, ParentClassId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Client_Info (ClientId text primary key, ClientCode text, ClientName text, ClassId text, RelateId text, IsDefault integer default 0, IsShared integer default 0, InitAmt real default 0, ComTel text, LinkMan text, Tel text, Fax text, Email text, ZipCode text, QQ text, Address text, Remark text, CompanyId text, OperatorId text, BranchId text, IsStop integer default 0, PinYin text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Supplier_Class (ClassId text primary key, ClassName text, ParentClassId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Supplier_Info (SupplierId text primary key, SupplierCode text, SupplierName text, ClassId text, RelateId text, IsDefault integer default 0, IsShared integer default 0, InitAmt real default 0, ComTel text, LinkMan text, Tel text, Fax text, Email text, ZipCode text, QQ text, Address text, Remark text, CompanyId text, OperatorId text, BranchId text, IsStop integer default 0, PinYin text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- 账期: CSType 1 client, 2 supplier.
create table CP_AccountPeriod (APId text primary key, CSId text, CSType integer default 1, IsOpenAP integer default 0, APType integer default 0, Period integer default 0, StartDate text, AccountDate text, CreditLimit real default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- AccountType: 0 cash/bank, 1 alipay, 2 wechat. CurAmt: the balance (InitAmt plus every CP_Capital_Detail move).
create table CP_Account (AccountId text primary key, AccountName text, AccountSimpleName text, AccountNumber text, AccountType integer default 0, BankName text, InitAmt real default 0, CurAmt real default 0, AccountState integer default 1, IsDefault integer default 0, IsStop integer default 0, IsSys integer default 0, IsMainSOB integer default 0, IsMainHQ integer default 0, BranchId text, Remark text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Account_Tran (Id text primary key, TranNo text, BranchId text, OutAccountId text, InAccountId text, TranAmt real default 0, FeeType integer default 0, FeeAmt real default 0, OutDate text, InDate text, TranUserId text, OperatorId text, Remark text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- ProjectType 1 收入, 2 支出.
create table CP_InComeAndPay_Project (ProjectId text primary key, ProjectName text, ProjectType integer, IsSys integer default 0, OrderNo integer default 0, AccountId text, Remark text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_InComeAndPay (Id text primary key, BillNo text, ProjectId text, ProjectType integer, CapitalAmt real default 0, AccountId text, BusiDate text, BranchId text, OperatorUserId text, Remark text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- SetType: the bill type (BillType of queryBillNoByType, see biz_ledger.lua). A number is Prefix + today in DateFormat
-- (os.date format, '' = none) + a sequence of SerialLength digits, one above the highest such number in BillTable.BillColumn.
create table CP_BillNo_Setting (SetId text primary key, SetType integer, SetName text, Prefix text, DateFormat text, SerialLength integer default 3, BillTable text, BillColumn text, IsDel integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table cp_print_template (Id text primary key, TemplateType integer, TemplateName text, TemplateContent text, PaperWidth integer default 58, IsDefault integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
-- The print settings of each user and bill type (Type: 1 sale, 3 purchase ... as PrintPreviewActivity numbers them);
-- WidthType 1 = 80 mm, 2 = 58 mm; FieldN = '1' prints the bill type's N-th optional line. Kept on this device only.
create table cp_print_setting (Id text primary key, UserId text, Type text, NowPrint text default '0', WidthType text default '1', TopTitle text, BottomTitle text, Field1 text, Field2 text, Field3 text, Field4 text, Field5 text, Field6 text, Field7 text, Field8 text, Field9 text, CreateDate text);
-- Each user's default Bluetooth printer (PrintIP: its address).
create table cp_print_device (UserId text primary key, PrintIP text, PrintName text, CreateDate text);
-- ViewType: the kind of bill a user last looked at (IO in/out ...).
create table cp_sys_viewhis (Id text primary key, UserId text, ViewType integer, BusiId text, LastLookDate text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
-- 月结: each closed period.
create table cp_balanceinfo (BalanceId text primary key, StartDate text, EndDate text, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);

-- 销售
-- SaleAmt goods total, DisCountAmt discount, OtherFee extra fee, TaxAmt tax, FAReceAmt the amount to receive
-- (SaleAmt - DisCountAmt + OtherFee + TaxAmt), ReceAmt received now, OweAmt the unpaid rest (a CP_Client_Receive row).
create table CP_Sale (SaleId text primary key, SaleNo text, SaleType integer default 1, ClientId text, WarehouseId text, BranchId text, SaleDate text, SaleAmt real default 0, DisCountAmt real default 0, DiscountType integer default 0, DiscountRate real, OtherFee real default 0, TaxRate real default 0, TaxAmt real default 0, FAReceAmt real default 0, ReceAmt real default 0, OweAmt real default 0, AccountId text, AccountType integer default 0, TradeNo text, ReceDate text, Remark text, SaleUserId text, OperatorId text, LendId text, SaleOrderId text, IsRetailSale integer default 0, IsRealTimeIO integer default 1, IOState integer default 1, LinkMan text, LinkTel text, Address text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Sale_Detail (Id text primary key, SaleId text, ProductId text, ProductUnit text, UnitRatio real default 1, SaleCount real default 0, SalePrice real default 0, SaleAmt real default 0, DisCount real default 1, TaxRate real default 0, TaxAmt real default 0, CostPrice real default 0, WarehouseId text, LendDetailId text, OrderDetailId text, PTId text, Remark text, ShowOrder integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Sale_Return (ReturnId text primary key, ReturnNo text, SaleId text, SaleType integer default 0, ClientId text, WarehouseId text, BranchId text, ReturnDate text, ReturnAmt real default 0, OtherFee real default 0, TaxRate real default 0, TaxAmt real default 0, ShouldReturnAmt real default 0, RealReturnAmt real default 0, OweAmt real default 0, AccountId text, ReturnUser text, Remark text, IsRealTimeIO integer default 1, IOState integer default 1, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Sale_Return_Detail (Id text primary key, ReturnId text, SaleDetailId text, ProductId text, ProductUnit text, UnitRatio real default 1, ReturnCount real default 0, ReturnPrice real default 0, ReturnAmt real default 0, TaxRate real default 0, TaxAmt real default 0, WarehouseId text, Remark text, ShowOrder integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
-- SaleOrderState 0 draft, 1 submitted, 2 partly turned into sales, 3 done; AuditState 0 not audited, 1 audited.
create table CP_Sale_Order (SaleId text primary key, SaleNo text, ClientId text, BranchId text, SaleDate text, SendDate text, SaleAmt real default 0, DiscountAmt real default 0, DiscountType integer default 0, IsDiscountByRate integer default 0, RateValue real, FeeAmt real default 0, RateAmt real default 0, IsOpenTaxRate integer default 0, ShouldPayAmt real default 0, IsRetailSale integer default 0, IsSyncToClient integer default 0, LinkMan text, LinkTel text, Address text, SaleUserId text, SaleOrderState integer default 0, AuditState integer default 0, Remark text, LastUpdateTime text, WriteBack integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Sale_Order_Detail (Id text primary key, SaleId text, ProductId text, ProductUnit text, UnitRatio real default 1, SaleCount real default 0, SalePrice real default 0, SaleAmt real default 0, TaxRate real default 0, TaxAmt real default 0, OutCount real default 0, Remark text, ShowOrder integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);

-- 进货
-- BuyAmt goods total, OtherFee extra fee, TaxAmt tax, ShouldPayAmt the amount to pay, RealPayAmt paid now, OweAmt the rest.
create table CP_Buy (BuyId text primary key, BuyNo text, SupplierId text, WarehouseId text, BranchId text, BuyDate text, BuyAmt real default 0, DisCountAmt real default 0, OtherFee real default 0, TaxRate real default 0, TaxAmt real default 0, FAReceAmt real default 0, ShouldPayAmt real default 0, RealPayAmt real default 0, OweAmt real default 0, AccountId text, Remark text, BuyUserId text, OperatorId text, LendId text, BuyOrderId text, IsRealTimeIO integer default 1, IOState integer default 1, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Buy_Detail (Id text primary key, BuyId text, ProductId text, ProductUnit text, UnitRatio real default 1, BuyCount real default 0, BuyPrice real default 0, BuyAmt real default 0, TaxRate real default 0, TaxAmt real default 0, WarehouseId text, LendDetailId text, OrderDetailId text, PTId text, Remark text, ShowOrder integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Buy_Return (ReturnId text primary key, ReturnNo text, BuyId text, SupplierId text, WarehouseId text, BranchId text, ReturnDate text, ReturnAmt real default 0, OtherFee real default 0, TaxRate real default 0, TaxAmt real default 0, ShouldReturnAmt real default 0, RealReturnAmt real default 0, OweAmt real default 0, AccountId text, ReturnUser text, Remark text, IsRealTimeIO integer default 1, IOState integer default 1, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Buy_Return_Detail (Id text primary key, ReturnId text, BuyDetailId text, ProductId text, ProductUnit text, UnitRatio real default 1, ReturnCount real default 0, ReturnPrice real default 0, ReturnAmt real default 0, TaxRate real default 0, TaxAmt real default 0, WarehouseId text, Remark text, ShowOrder integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
-- AuditState 0 not audited, 1 audited; OrderStatus 0 open, 1 partly received, 2 done.
create table CP_Buy_Order (BuyId text primary key, BuyNo text, SupplierId text, BranchId text, BuyDate text, BuyAmt real default 0, OtherAmt real default 0, RateAmt real default 0, IsOpenTaxRate integer default 0, ShouldPayAmt real default 0, BuyUserId text, HandlerId text, AuditState integer default 0, OrderStatus integer default 0, SubmitFlag integer default 0, Remark text, LastUpdateTime text, WriteBack integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Buy_Order_Detail (Id text primary key, BuyId text, ProductId text, ProductUnit text, UnitRatio real default 1, BuyCount real default 0, BuyPrice real default 0, BuyAmt real default 0, TaxRate real default 0, TaxAmt real default 0, InCount real default 0, Remark text, ShowOrder integer default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);

-- 库存
create table CP_WarehouseProductStockCount (Id text primary key, WarehouseId text, ProductId text, StockCount real default 0, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table cp_productInitStock (Id text primary key, ProductId text, WarehouseId text, InitCount real default 0, InitPrice real default 0, InitAmt real default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- 出入库 (when IsOpenIO): IOType 1 in, 2 out; BusiType/BusiId the bill it carries out; IOState 0 waiting, 1 partly, 2 done.
create table CP_Warehouse_IO (IOId text primary key, IONo text, IOType integer, BusiType integer, BusiId text, BusiNo text, WarehouseId text, BranchId text, IODate text, IOState integer default 0, HandlerId text, OperatorId text, CompanyName text, LogisticsNo text, Fee real default 0, AccountId text, Remark text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Warehouse_IO_Detail (Id text primary key, IOId text, BusiDetailId text, ProductId text, ProductUnit text, UnitRatio real default 1, ShouldCount real default 0, IOCount real default 0, Price real default 0, Amt real default 0, WarehouseId text, Remark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
-- 盘点: TakingStatus 0 counting, 1 done.
create table CP_Inv_TakBill (TakBillId text primary key, TakBillNo text, WarehouseId text, BranchId text, TakingDate text, TakingStatus integer default 0, BillRemark text, OperatorId text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Inv_Taking (TakId text primary key, TakBillId text, ProductId text, ProductUnit text, TakSaveCount real default 0, TakRealCount real default 0, TakCount real default 0, TakPrice real default 0, IsChecked integer default 0, WarehouseId text, Remark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table cp_Inv_Taking_Serial (Id text primary key, TakBillId text, TakId text, ProductId text, SerialId text, SerialNo text, SerialType integer, SerialRemark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table cp_transfer (TranId text primary key, TranNo text, OutWareHouseId text, InWareHouseId text, TranDate text, BranchId text, OperatorId text, Remark text, IOState integer default 0, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table cp_transfer_detail (Id text primary key, TranId text, ProductId text, ProductUnit text, UnitRatio real default 1, TranCount real default 0, TranPrice real default 0, TranAmt real default 0, Remark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
-- 组装拆卸: AssemblyType 1 assemble, 2 take apart.
create table cp_assembly (AssemblyId text primary key, AssemblyNo text, AssemblyType integer default 1, AssemblyDate text, WarehouseId text, BranchId text, OperatorId text, Remark text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table cp_assembly_bom (BomId text primary key, AssemblyId text, ProductId text, ProductUnit text, BomCount real default 0, BomPrice real default 0, BomAmt real default 0, WarehouseId text, Remark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table cp_assembly_newpro (NewProId text primary key, AssemblyId text, ProductId text, ProductUnit text, NewCount real default 0, NewPrice real default 0, NewAmt real default 0, WarehouseId text, Remark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
-- 借入借出: LendType 1 borrowed in from a supplier, 2 lent out to a client (CSId); LendState 0 open, 1 done.
create table cp_lend (LendId text primary key, LendNo text, LendType integer, CSId text, WarehouseId text, BranchId text, LendDate text, ReturnDate text, LendAmt real default 0, LendUser text, LendRemark text, LendState integer default 0, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table cp_Lend_detail (Id text primary key, LendId text, ProductId text, ProductUnit text, LendCount real default 0, LendPrice real default 0, LendAmt real default 0, NReturnCount real default 0, LendRemark text, WarehouseId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table cp_Lend_return (ReturnId text primary key, ReturnNo text, LendId text, LendType integer, CSId text, WarehouseId text, ReturnDate text, ReturnAmt real default 0, ReturnUser text, ReturnRemark text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table cp_Lend_return_detail (Id text primary key, ReturnId text, LendDetailId text, ProductId text, ProductUnit text, ReturnCount real default 0, ReturnPrice real default 0, ReturnAmt real default 0, ReturnRemark text, Remark text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- 序列号: SerialState 0 in stock, 1 out. CP_SerialNo_IO_Detail: each bill line's serial numbers (BusiType as the bill's).
create table CP_Product_SerialNo (SerialId text primary key, SerialNo text, ProductId text, WarehouseId text, SerialState integer default 0, SerialType integer default 0, InDate text, OutDate text, ClientId text, SupplierId text, SerialRemark text, ShowOrder integer default 0, UploadDate text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_SerialNo_IO_Detail (Id text primary key, SerialId text, ProductId text, WarehouseId text, BusiType integer, BusiId text, BusiDetailId text, SerialState integer default 0, SerialRemark text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);

-- 资金
-- The running account of money. ProjectType 1 in, 2 out; CapitalAmt is the amount in that direction (negative
-- for a void). BusiType: 1 sale, 2 sale return, 3 buy, 4 buy return, 5 receipt, 6 payment, 7 income/spending,
-- 8 account transfer, 9 account's opening amount. ConType 1 client, 2 supplier (ConId).
create table CP_Capital_Detail (CapitalId text primary key, ProjectId text, ProjectType integer, BusiType integer, BusiId text, BusiNo text, BusiDate text, ConId text, ConType integer, AccountId text, CapitalAmt real default 0, CapitalRemark text, BranchId text, WriteBack integer default 0, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
-- 应收/应付: one row per event of a client's (supplier's) debt. A bill's unpaid rest: AmtShouldReceive (AmtShouldPayment)
-- = the rest, LeftAmt = what is still open. A receipt (payment) bill: AmtCurReceive (AmtCurPayment) + FavAmt, its
-- *_Detail rows the bills it wrote off. The debt = InitAmt + sum(AmtShould...) - sum(AmtCur...) - sum(FavAmt).
create table CP_Client_Receive (ReceiveId text primary key, ReceiveNo text, ClientId text, BusiType integer, BusiId text, BusiNo text, BusiDate text, AmtShouldReceive real default 0, AmtCurReceive real default 0, FavAmt real default 0, LeftAmt real default 0, ReceDate text, AccountId text, BranchId text, OperatorId text, Remark text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Client_Receive_Detail (DetailId text primary key, ReceiveId text, BillId text, BusiType integer, BusiId text, BusiNo text, WOAmt real default 0, Remark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);
create table CP_Supplier_Payment (PaymentId text primary key, PaymentNo text, SupplierId text, BusiType integer, BusiId text, BusiNo text, BusiDate text, AmtShouldPayment real default 0, AmtCurPayment real default 0, FavAmt real default 0, LeftAmt real default 0, PayDate text, AccountId text, BranchId text, OperatorId text, Remark text, WriteBack integer default 0, WriteBackId text, IsDel integer default 0, ContactId text, SOBId text, CreateUserId text, CreateDate text, IsEdit integer);
create table CP_Supplier_Payment_Detail (DetailId text primary key, PaymentId text, BillId text, BusiType integer, BusiId text, BusiNo text, WOAmt real default 0, Remark text, ContactId text, SOBId text, CreateDate text, IsEdit integer);

-- Views that the given SQL reads.
create view v_cp_saleinfo as select a.*, b.ClientName, c.WarehouseSimpleName as WarehouseName, d.UserName as SaleUserName, e.UserName as CreateUserName, f.BranchName
	from CP_Sale a left join CP_Client_Info b on a.ClientId = b.ClientId left join cp_warehouse c on a.WarehouseId = c.WarehouseId
	left join CP_Sys_User d on a.SaleUserId = d.UserId left join CP_Sys_User e on a.CreateUserId = e.UserId left join CP_Branch f on a.BranchId = f.BranchId;
create view v_cp_buy as select a.*, b.SupplierName, c.WarehouseSimpleName as WarehouseName, d.UserName as BuyUserName, e.UserName as CreateUserName, f.BranchName
	from CP_Buy a left join CP_Supplier_Info b on a.SupplierId = b.SupplierId left join cp_warehouse c on a.WarehouseId = c.WarehouseId
	left join CP_Sys_User d on a.BuyUserId = d.UserId left join CP_Sys_User e on a.CreateUserId = e.UserId left join CP_Branch f on a.BranchId = f.BranchId;
create view v_cp_lend as select a.*, case when a.LendType = 1 then b.SupplierName else c.ClientName end as CSName, d.WarehouseSimpleName, e.UserName as LendUserName
	from cp_lend a left join CP_Supplier_Info b on a.CSId = b.SupplierId left join CP_Client_Info c on a.CSId = c.ClientId
	left join cp_warehouse d on a.WarehouseId = d.WarehouseId left join CP_Sys_User e on a.LendUser = e.UserId;
create view V_CP_AccountAmtDetail as select a.CapitalId, a.BusiDate, a.WriteBack, a.BusiId, a.BusiNo, a.BusiType,
	case a.BusiType when 1 then '销售' when 2 then '销售退货' when 3 then '进货' when 4 then '进货退货' when 5 then '收款' when 6 then '付款'
		when 7 then (case when a.ProjectType = 1 then '收入' else '支出' end) when 8 then '转账' when 9 then '期初' else '' end as BusiName,
	a.ConId as CSId, case when a.ConType = 1 then c.ClientName when a.ConType = 2 then s.SupplierName else '' end as CSName,
	case when a.ProjectType = 1 then a.CapitalAmt end as InAmt, case when a.ProjectType = 1 then null else a.CapitalAmt end as OutAmt,
	a.AccountId, b.AccountName, b.AccountSimpleName, a.ProjectId, a.ProjectType, a.CapitalRemark, a.BranchId, a.CreateDate, a.CreateUserId, a.IsDel, a.ContactId, a.SOBId
	from CP_Capital_Detail a left join CP_Account b on a.AccountId = b.AccountId
	left join CP_Client_Info c on a.ConId = c.ClientId left join CP_Supplier_Info s on a.ConId = s.SupplierId;
create view V_CP_LendProductStockCount as select a.Id, a.WarehouseId, b.WarehouseSimpleName, a.ProductId, a.StockCount, a.ContactId, a.SOBId
	from CP_WarehouseProductStockCount a inner join cp_warehouse b on a.WarehouseId = b.WarehouseId where b.IsDel = 0;
create view V_CP_ReportLend_Client_WareProduct as select a.CSId as ClientId, a.WarehouseId, b.ProductId, p.ProductName, sum(b.LendCount) as LendCount, sum(b.NReturnCount) as NReturnCount, a.ContactId, a.SOBId
	from cp_lend a inner join cp_Lend_detail b on a.LendId = b.LendId left join CP_Product_Info p on b.ProductId = p.ProductId
	where a.LendType = 2 and a.WriteBack = 0 and a.IsDel = 0 group by a.CSId, a.WarehouseId, b.ProductId;
create view V_CP_ReportLend_Client as select a.CSId as ClientId, c.ClientName, sum(b.NReturnCount) as NReturnCount, sum(b.NReturnCount * b.LendPrice) as NReturnAmt, a.ContactId, a.SOBId
	from cp_lend a inner join cp_Lend_detail b on a.LendId = b.LendId left join CP_Client_Info c on a.CSId = c.ClientId
	where a.LendType = 2 and a.WriteBack = 0 and a.IsDel = 0 group by a.CSId;
create view V_CP_ReportLend_Supplier_WareProduct as select a.CSId as SupplierId, a.WarehouseId, b.ProductId, p.ProductName, sum(b.LendCount) as LendCount, sum(b.NReturnCount) as NReturnCount, a.ContactId, a.SOBId
	from cp_lend a inner join cp_Lend_detail b on a.LendId = b.LendId left join CP_Product_Info p on b.ProductId = p.ProductId
	where a.LendType = 1 and a.WriteBack = 0 and a.IsDel = 0 group by a.CSId, a.WarehouseId, b.ProductId;
create view V_CP_ReportLend_Supplier as select a.CSId as SupplierId, s.SupplierName, sum(b.NReturnCount) as NReturnCount, sum(b.NReturnCount * b.LendPrice) as NReturnAmt, a.ContactId, a.SOBId
	from cp_lend a inner join cp_Lend_detail b on a.LendId = b.LendId left join CP_Supplier_Info s on a.CSId = s.SupplierId
	where a.LendType = 1 and a.WriteBack = 0 and a.IsDel = 0 group by a.CSId;

-- Seed rows.
-- Bill number settings, one per bill type (the BillType codes of queryBillNoByType; biz_ledger.lua BillTypes).
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('f4de0dfc-2ee3-54d3-beb5-d20186a77a63', 1, '客户编号', 'KH', '', 4, 'CP_Client_Info', 'ClientCode', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('7e4619ab-2a22-5ef1-879d-42d331094a44', 2, '供应商编号', 'GYS', '', 4, 'CP_Supplier_Info', 'SupplierCode', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('c3be388a-1c3e-54a0-8f0e-1db27393285a', 3, '销售单', 'XSD', '%Y%m%d', 3, 'CP_Sale', 'SaleNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('26b4ed57-3b16-58e6-aa30-ba7f9187af95', 4, '销售退货单', 'XSTHD', '%Y%m%d', 3, 'CP_Sale_Return', 'ReturnNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('2851c67f-a870-5351-acbe-e8b0248cdb43', 5, '付款单', 'FKD', '%Y%m%d', 3, 'CP_Supplier_Payment', 'PaymentNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('74e1a8ef-5ef0-514c-b9aa-fdaa09f16a45', 6, '收款单', 'SKD', '%Y%m%d', 3, 'CP_Client_Receive', 'ReceiveNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('d1117802-abb1-50df-9e40-cd11be37e531', 7, '盘点单', 'PDD', '%Y%m%d', 3, 'CP_Inv_TakBill', 'TakBillNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('e61525e1-b42f-5cb3-a2b5-dfede4cb712c', 8, '进货单', 'JHD', '%Y%m%d', 3, 'CP_Buy', 'BuyNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('30fefccc-3544-5350-9f0e-818af2346d73', 9, '进货退货单', 'JHTHD', '%Y%m%d', 3, 'CP_Buy_Return', 'ReturnNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('0d34b4bc-a68b-5477-bece-48a96b1c8a04', 11, '收支单', 'SZD', '%Y%m%d', 3, 'CP_InComeAndPay', 'BillNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('06b87682-4617-5f50-9bba-1b39d39d510f', 12, '入库单', 'RKD', '%Y%m%d', 3, 'CP_Warehouse_IO', 'IONo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('cb0d86ed-8f3d-5051-aa06-b376917a1569', 13, '出库单', 'CKD', '%Y%m%d', 3, 'CP_Warehouse_IO', 'IONo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('8ba3ad3f-caee-565f-9835-a36b91ee1967', 14, '借入单', 'JRD', '%Y%m%d', 3, 'cp_lend', 'LendNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('0d3a3074-a571-5c63-9cad-6c5e82d717b8', 15, '借入归还单', 'JRGHD', '%Y%m%d', 3, 'cp_Lend_return', 'ReturnNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('7b517980-70b4-5237-a46d-d2b30fcce517', 17, '借出归还单', 'JCGHD', '%Y%m%d', 3, 'cp_Lend_return', 'ReturnNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('2cc2f6e5-c19e-51cd-b735-5691e358dc7b', 18, '核销单', 'HXD', '%Y%m%d', 3, 'CP_Client_Receive', 'ReceiveNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('7ea1bf31-c840-575c-abf9-642711bbb862', 19, '商品编号', 'SP', '', 5, 'CP_Product_Info', 'ProductCode', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('401b5f94-73ce-56e5-a065-bcd69c69be88', 20, '调拨单', 'DBD', '%Y%m%d', 3, 'cp_transfer', 'TranNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('17c82dc0-268d-59ca-a200-fefce249c59b', 21, '借出单', 'JCD', '%Y%m%d', 3, 'cp_lend', 'LendNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('5989dc14-ec0c-55d5-acc7-b79c6b65a10b', 24, '进货订单', 'JHDD', '%Y%m%d', 3, 'CP_Buy_Order', 'BuyNo', 0);
insert into CP_BillNo_Setting (SetId, SetType, SetName, Prefix, DateFormat, SerialLength, BillTable, BillColumn, IsDel) values ('97e3bdcf-c818-58d6-a0f6-02701d67c956', 25, '销售订单', 'XSDD', '%Y%m%d', 3, 'CP_Sale_Order', 'SaleNo', 0);
-- System settings the code reads, at their defaults (0 = off, 1 = on).
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('PriceDecimalDigits', '2', '单价小数位数', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsOpenIO', '0', '启用出入库（单据不直接出入库）', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsOpenProductNum', '0', '启用序列号管理', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsOpenSaleTaxRate', '0', '启用销售税率', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('SaleTaxRate', '0.13', '销售税率', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsOpenBuyTaxRate', '0', '启用进货税率', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('BuyTaxRate', '0.13', '进货税率', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsAllowNegativeInventory', '1', '允许负库存', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsCheckSalePrice', '0', '检查最低售价', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('AutoCompleteSaleReceAmt', '1', '销售时自动填写实收金额', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsAllowLookOtherList', '1', '员工可查看他人单据', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsShareCustomer', '1', '各门店共享客户', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsShareSupplier', '1', '各门店共享供应商', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsAllowOfflineIO', '0', '允许离线出入库', '');
insert into cp_sys_config (ConfigCode, ConfigValue, ConfigName, SOBId) values ('IsQuickPrintForMobile', '0', '快速打印-移动端', '');
-- The system income/spending projects that money records of bills point at (ProjectType 1 in, 2 out).
insert into CP_InComeAndPay_Project (ProjectId, ProjectName, ProjectType, IsSys, OrderNo, IsDel) values ('ba2f2056-e6da-491f-86d0-e99a705533c4', '销售收款', 1, 1, 1, 0);
insert into CP_InComeAndPay_Project (ProjectId, ProjectName, ProjectType, IsSys, OrderNo, IsDel) values ('5d0b6e8a-3c1f-4f57-9a52-2f6d1c0e7b31', '销售退款', 2, 1, 2, 0);
insert into CP_InComeAndPay_Project (ProjectId, ProjectName, ProjectType, IsSys, OrderNo, IsDel) values ('68cc2b98-6915-46b6-8c46-600f724de85c', '进货付款', 2, 1, 3, 0);
insert into CP_InComeAndPay_Project (ProjectId, ProjectName, ProjectType, IsSys, OrderNo, IsDel) values ('8f3c2a71-6b4e-4d0a-b1f5-7e9d2c4a6b10', '进货退款', 1, 1, 4, 0);
insert into CP_InComeAndPay_Project (ProjectId, ProjectName, ProjectType, IsSys, OrderNo, IsDel) values ('e3a79099-056c-4f72-a993-d8304765cd4c', '应收账款', 1, 1, 5, 0);
insert into CP_InComeAndPay_Project (ProjectId, ProjectName, ProjectType, IsSys, OrderNo, IsDel) values ('e1ce4375-8a29-488f-aa4e-e986acb6de2c', '应付账款', 2, 1, 6, 0);

-- 基础资料 (biz_basedata.lua): a unit's stop flag and remark; a warehouse's and a store's e-mail, zip code (and fax);
-- the system warehouse; the ids of the product's five property texts; a unit's lowest sale price.
alter table CP_UnitSetting add column IsStop integer default 0;
alter table CP_UnitSetting add column Remark text;
alter table cp_warehouse add column Email text;
alter table cp_warehouse add column ZipCode text;
alter table cp_warehouse add column Fax text;
alter table cp_warehouse add column IsSys integer default 0;
alter table CP_Branch add column Email text;
alter table CP_Branch add column ZipCode text;
alter table CP_Product_Info add column PropertyId1 text;
alter table CP_Product_Info add column PropertyId2 text;
alter table CP_Product_Info add column PropertyId3 text;
alter table CP_Product_Info add column PropertyId4 text;
alter table CP_Product_Info add column PropertyId5 text;
alter table CP_Product_Unit add column LowerPrice real default 0;
