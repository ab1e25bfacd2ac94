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

-- 用户的快捷菜单
create table local_user_quickmenu (
	id text primary key,
	userId text,
	menuId text,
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
