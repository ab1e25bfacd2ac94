-- Login and the main screen: the account's first rows, written from the login answer when its
-- database is first made, and the states the main screen asks for.

-- A new account database holds no set of books yet: its own CP_SOB row, its user, its head branch
-- and a first (default) warehouse come from the login answer, which luaInitForAndroid receives as
-- LoginInfo (sync uploads them like any change); the two mobile pay accounts are made with them.
local function writeFirstRows()
	if not session.SOBId or session.SOBId == "" then return end
	if queryOne("select SOBId from CP_SOB where SOBId=?", { session.SOBId }) then return end
	local data = session.LoginInfo or {}
	-- only an account's login answer (it carries the session's Token) makes them
	if not data.Token or data.Token == "" then return end
	local admin = (data.IsAdmin == true or data.IsAdmin == 1 or data.IsAdmin == "1") and 1 or 0
	local branchId = data.BranchId or ""
	local owner = { ContactId = session.ContactId or "", SOBId = session.SOBId }
	local function row(fields)
		for k, v in pairs(owner) do fields[k] = v end
		fields.CreateDate = now()
		return fields
	end
	transaction(function()
		insert("CP_SOB", "SOBId", row({ SOBName = data.SOBName or data.CompanyName or "",
			SOBState = num(data.SOBState or 1), StartDate = data.StartDate or today() }))
		insert("CP_Sys_User", "UserId", row({ UserId = session.UserId, UserName = session.UserName or "",
			UserLoginName = data.LoginName or "", UserPhone = data.ContactPhone or "", IsRoot = admin,
			IsAdmin = admin, BranchId = branchId, isDel = "0", UserState = 1, CreateUserId = session.UserId }))
		if branchId ~= "" then
			insert("CP_Branch", "BranchId", row({ BranchId = branchId, BranchCode = data.BranchCode or "001",
				BranchName = data.BranchName or "总店", IsHQ = 1, BranchState = 1, IsDel = 0, CreateUserId = session.UserId }))
		end
		local warehouseId = newId()
		insert("cp_warehouse", "WarehouseId", row({ WarehouseId = warehouseId, WarehouseCode = "001",
			WarehouseName = "默认仓库", WarehouseSimpleName = "默认仓库", BranchId = branchId, IsDefault = 1, IsStop = 0,
			IsDel = 0, CreateUserId = session.UserId }))
		insert("CP_User_Warehouse", "Id", row({ Id = newId(), UserId = session.UserId, WarehouseId = warehouseId }))
		-- the system accounts of mobile pay (AccountType 1 支付宝支付, 2 微信支付): no user can make them
		for accountType, name in ipairs({ "支付宝支付", "微信支付" }) do
			insert("CP_Account", "AccountId", row({ AccountId = newId(), AccountName = name, AccountSimpleName = name,
				AccountType = accountType, InitAmt = 0, CurAmt = 0, IsDefault = 0, IsStop = 0, IsSys = 1, BranchId = branchId, IsDel = 0,
				CreateUserId = session.UserId }))
		end
	end)
end

local openAccountDB = luaInitForAndroid
function luaInitForAndroid(text)
	openAccountDB(text)
	writeFirstRows()
end

-- The state of the set of books (0 opening balances, 1 in use, 2 closed, 3 locked); -1 unknown.
api("getSobState", function(p)
	local sob = queryOne("select SOBState from CP_SOB where SOBId=?", { session.SOBId or "" })
	return ok(sob and num(sob.SOBState) or -1)
end)

-- Whether stock goes out and in by separate bills (config IsOpenIO), with the counts the main
-- screen badges show; without the IO bills switched on there is nothing to count.
api("queryIOState", function(p)
	local config = queryOne("select ConfigValue from cp_sys_config where ConfigCode='IsOpenIO'", {})
	local isOpen = config and num(config.ConfigValue) or 0
	return ok({ IsOpenIO = isOpen, IOOut = { Count = waitingBillCount(1), LastDate = p.LastSyncTime or "" },
		IOIn = { Count = waitingBillCount(0), LastDate = p.LastSyncTime or "" } })
end)
