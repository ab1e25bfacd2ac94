-- The account's local business: one global function for each name that the localdb classes pass
-- to LuaUtil.excuteLuaMethod. Each takes the JSON text of its parameters and returns the JSON text
-- of its answer ({IsSuccess, Message, Data}). The functions are kept by module.
require "biz_common"
require "biz_ledger"
require "biz_purchases"
require "biz_basedata"
