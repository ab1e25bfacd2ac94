-- The account's local business: one global function for each name that the localdb classes pass
-- to LuaUtil.excuteLuaMethod. Each takes the JSON text of its parameters and returns the JSON text
-- of its answer ({IsSuccess, Message, Data}). The functions are kept by module.
require "biz_common"
require "biz_login"
require "biz_ledger"
require "biz_sales"
require "biz_money"
require "biz_settings"
require "biz_reports"
require "biz_purchases"
require "biz_basedata"
require "biz_stock"
require "biz_printing"
require "biz_transfer"
require "biz_scan"
