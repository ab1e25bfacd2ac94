-- 系统数据库（DbConfig）：本机用户、本地菜单、快捷菜单、数据库版本
-- DbConfig runs this script once, when it makes the database file.

-- 本机登录过的用户
create table sys_local_user (
	id text primary key,
	login_name text,
	login_password text,
	login_pic text,
	is_open_pic int default 0,
	allow_error_times int default 5,
	is_last_login int default 0,
	login_type int default 0,
	pwd_type int default 0,
	dead_line varchar(200),
	IsShowTip int default 1,
	IsShowTabTip int default 1
);

-- 菜单
create table local_menu (
	ID integer primary key,
	MenuId text,
	MenuName text,
	MenuIcon text,
	MenuDetail text,
	MenuRemark text,
	MenuOrder integer default 0,
	ParentId text,
	ListAct text,
	NewAct text,
	DetailAct text,
	CanAdd integer default 0,
	MenuType integer default 0
);

-- 菜单（MenuIcon是快捷菜单选择页item_NNN的编号，ParentId是上级的MenuId，ListAct/NewAct是界面的action）
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (1, '10', '进销存', '', '', '', 1, '0', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (2, '1001', '销售', '', '', '', 1, '10', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (3, '1002', '进货', '', '', '', 2, '10', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (4, '1003', '库存', '', '', '', 3, '10', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (5, '11', '资金', '', '', '', 2, '0', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (6, '1101', '日常收支', '', '', '', 1, '11', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (7, '1102', '往来款项', '', '', '', 2, '11', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (8, '12', '往来单位', '', '', '', 3, '0', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (9, '1201', '客户与供应商', '', '', '', 1, '12', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (10, '13', '报表', '', '', '', 4, '0', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (11, '1301', '进销存报表', '', '', '', 1, '13', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (12, '1302', '经营分析', '', '', '', 2, '13', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (13, '100305', '库存盘点', '108', '盘点仓库商品的实际库存', '', 5, '1003', 'com.obbedor.wise.seller.action.InventoryCountsListActivity', 'com.obbedor.wise.seller.action.InventoryCountsNewActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (14, '100101', '销售单', '101', '记录每一笔销售', '', 1, '1001', 'com.obbedor.wise.seller.action.saleListActivity', 'com.obbedor.wise.seller.action.saleAddActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (15, '100102', '销售退货', '102', '客户退回的商品', '', 2, '1001', 'com.obbedor.wise.seller.action.ReturnedSaleListActivity', 'com.obbedor.wise.seller.action.saleReturnAddActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (16, '100100', '销售订单', '103', '客户预订的商品', '', 3, '1001', 'com.obbedor.wise.seller.action.SaleOrderList', 'com.obbedor.wise.seller.action.saleOrderAdd', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (17, '100201', '进货单', '104', '记录每一笔进货', '', 1, '1002', 'com.obbedor.wise.seller.action.buyListActivity', 'com.obbedor.wise.seller.action.PurchasedAddActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (18, '100202', '进货退货', '105', '退回供应商的商品', '', 2, '1002', 'com.obbedor.wise.seller.action.ReturnedPurchaseListActivity', 'com.obbedor.wise.seller.action.buyReturnAddActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (19, '100200', '进货订单', '106', '向供应商订购的商品', '', 3, '1002', 'com.obbedor.wise.seller.action.PurchasedOrderList', 'com.obbedor.wise.seller.action.PurchasedOrderAdd', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (20, '100301', '库存查询', '107', '商品在各仓库的库存', '', 1, '1003', 'com.obbedor.wise.seller.action.InventoryQueryListActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (21, '100306', '库存调拨', '109', '在仓库之间调拨商品', '', 6, '1003', 'com.obbedor.wise.seller.action.TransferListActivity', 'com.obbedor.wise.seller.action.TransferAddActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (22, '100302', '序列号查询', '110', '商品序列号的去向', '', 2, '1003', 'com.obbedor.wise.seller.action.QuerySnActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (23, '100307', '出库', '111', '待出库的单据', '', 7, '1003', 'com.obbedor.wise.seller.action.IOOutListActivity', 'com.obbedor.wise.seller.action.IOOutAddActivity', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (24, '100308', '入库', '112', '待入库的单据', '', 8, '1003', 'com.obbedor.wise.seller.action.IOInListActivity', 'com.obbedor.wise.seller.action.IOInAddActivity', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (25, '110101', '日常收支', '201', '记录日常的收入和支出', '', 1, '1101', 'com.obbedor.wise.seller.action.IncomeAndPayListActivity', 'com.obbedor.wise.seller.action.IncomeAndPaySaveActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (26, '110102', '收支项目', '202', '收入和支出的项目', '', 2, '1101', 'com.obbedor.wise.seller.action.IncomeAndPayProjectListActivity', 'com.obbedor.wise.seller.action.IncomeAndPayProjectSaveActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (27, '110203', '资金流水', '203', '账户资金的每一笔进出', '', 3, '1102', 'com.obbedor.wise.seller.action.RunningListActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (28, '110201', '收款', '204', '向客户收取欠款', '', 1, '1102', 'com.obbedor.wise.seller.action.ReceivePayListActivity', 'com.obbedor.wise.seller.action.ReceiveAddActivity', '', 1, 3);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (29, '110202', '付款', '205', '向供应商支付欠款', '', 2, '1102', 'com.obbedor.wise.seller.action.ReceivePayListActivity', '', '', 0, 3);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (30, '110204', '账户转账', '206', '在账户之间转账', '', 4, '1102', 'com.obbedor.wise.seller.action.AccountTransferListActivity', 'com.obbedor.wise.seller.action.AccountTransferSaveActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (31, '120101', '客户', '301', '客户资料与往来', '', 1, '1201', 'com.obbedor.wise.seller.action.customSupplierList', 'com.obbedor.wise.seller.action.customSupplierDetailActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (32, '120102', '供应商', '302', '供应商资料与往来', '', 2, '1201', 'com.obbedor.wise.seller.action.customSupplierList', 'com.obbedor.wise.seller.action.customSupplierDetailActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (33, '130101', '进货报表', '401', '', '', 1, '1301', 'com.obbedor.wise.seller.action.BuyReportActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (34, '130102', '销售报表', '402', '', '', 2, '1301', 'com.obbedor.wise.seller.action.SaleReportActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (35, '130103', '库存状况', '403', '', '', 3, '1301', 'com.obbedor.wise.seller.action.StockStateActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (36, '130104', '库存流水', '404', '', '', 4, '1301', 'com.obbedor.wise.seller.action.StockRunningActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (37, '130201', '经营状况报告', '405', '', '', 1, '1302', 'com.obbedor.wise.seller.action.BusiStateReportActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (38, '130202', '利润报表', '406', '', '', 2, '1302', 'com.obbedor.wise.seller.action.ProfitReportActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (39, '130203', '员工业绩报表', '407', '', '', 3, '1302', 'com.obbedor.wise.seller.action.EmployeeSaleReportActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (40, '130204', '欠款报表', '408', '', '', 4, '1302', 'com.obbedor.wise.seller.action.OverdueListActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (41, '14', '基础资料', '', '', '', 5, '0', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (42, '1401', '商品与仓库', '', '', '', 1, '14', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (43, '1402', '账户', '', '', '', 2, '14', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (44, '140101', '商品', '501', '商品资料', '', 1, '1401', 'com.obbedor.wise.seller.action.merchandiseList', 'com.obbedor.wise.seller.action.MerchandiseSaveActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (45, '140102', '商品类别', '505', '', '', 2, '1401', 'com.obbedor.wise.seller.action.productClassList', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (46, '140103', '计量单位', '508', '', '', 3, '1401', 'com.obbedor.wise.seller.action.UnitListActivity', 'com.obbedor.wise.seller.action.addUnit', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (47, '140104', '仓库', '504', '', '', 4, '1401', 'com.obbedor.wise.seller.action.WarehouseListActivity', 'com.obbedor.wise.seller.action.addWarehouse', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (48, '140105', '门店', '506', '', '', 5, '1401', 'com.obbedor.wise.seller.action.BranchListActivity', 'com.obbedor.wise.seller.action.BranchSaveActivity', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (49, '140201', '银行账户', '507', '', '', 1, '1402', 'com.obbedor.wise.seller.action.BankAccountListActivity', 'com.obbedor.wise.seller.action.addBankAccount', '', 1, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (50, '1404', '期初', '', '', '', 4, '14', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (51, '140401', '期初数据', '601', '', '', 1, '1404', 'com.obbedor.wise.seller.action.BeginningDataQueryActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (52, '15', '设置', '', '', '', 6, '0', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (53, '1501', '打印与订单', '', '', '', 1, '15', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (54, '150101', '打印设置', '700', '', '', 1, '1501', 'com.obbedor.wise.seller.action.PrintSelectListViewActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (55, '150102', '我的订单', '701', '', '', 2, '1501', 'com.obbedor.wise.seller.action.OrderListActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (56, '18', '专属客服', '', '', '', 0, '0', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (57, '1801', '专属客服', '', '', '', 0, '18', '', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (58, '180101', '新手向导', '801', '手把手教您如何使用软件', '', 0, '1801', 'com.obbedor.wise.seller.action.initMenuActivity', '', '', 0, 0);
insert into local_menu (ID, MenuId, MenuName, MenuIcon, MenuDetail, MenuRemark, MenuOrder, ParentId, ListAct, NewAct, DetailAct, CanAdd, MenuType) values (59, '110205', '核销欠款', '207', '单据间进行账目核销操作', '', 5, '1102', 'com.obbedor.wise.seller.action.ClearanceListActivity', 'com.obbedor.wise.seller.action.ClearanceAddActivity', '', 1, 0);

-- 用户的快捷菜单
create table local_user_quickmenu (
	id text primary key,
	userId text,
	MenuId text,
	UpdateDate text
);

-- 本地数据版本（ff55d778-151d-4295-aa85-f9e5ce7f656e：菜单数据；26bfa67e-ed6e-4097-93ae-ca1909b85a63：Lua脚本）
create table databasevertion (
	Id text,
	vertion integer
);

insert into databasevertion (Id, vertion) values ('ff55d778-151d-4295-aa85-f9e5ce7f656e', 10);
insert into databasevertion (Id, vertion) values ('26bfa67e-ed6e-4097-93ae-ca1909b85a63', 1);

-- 员工的菜单权限（管理员不查此表）
create table local_user_right (
	UserId text,
	MenuId text,
	RightCode text
);
