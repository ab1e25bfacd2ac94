-- The account's own database (copied from joyin_empty.db, which the build makes from this file).
-- The CP_* tables hold the account's data; cp_sys_config_m its local settings; CP_Data_Version_M
-- records each changed row for data sync. Each part of the program adds the tables it uses.
create table CP_Data_Version_M (Id text primary key, TableName text, KeyName text, KeyValue text, Version integer, IsEdit integer);
create table cp_sys_config_m (Key text primary key, Value text);
create table cp_sys_config (ConfigCode text primary key, ConfigValue text, ConfigName text, SOBId text, IsEdit integer);
create table CP_UserOperateLog (LogId text primary key, MoudleId text, OperateDesc text, BusiId text, BusiNo text, BusiName text, UserId text, SOBId text, ClientType text, IP text, CreateDate text, IsEdit integer);
create table CP_SOB (SOBId text primary key, SOBName text, SOBState integer default 1, ContactId text, StartDate text, CreateDate text, IsEdit integer);
create table CP_Sys_User (UserId text primary key, SOBId text, UserName text, UserLoginName text, UserPhone text, UserEmail text, IsRoot integer default 0, IsAdmin integer default 0, BranchId text, isDel text default '0', CreateDate text, IsEdit integer);
