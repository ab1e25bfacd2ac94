-- 搜索历史数据库（DbManager）
-- DbManager runs this script once, when it makes the database file.

create table T_History (
	HisId text primary key,
	HisKey text,
	HisKeyPY text,
	HisType text,
	HisDate text,
	UserId text
);
