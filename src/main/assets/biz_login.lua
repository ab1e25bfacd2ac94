-- Login and the main screen: the account's first rows, written from the login answer when its
-- database is first made, and the states the main screen asks for.

-- The login answer's Data, as the session keeps it.
local function loginAnswer()
	local info = luajava.bindClass("com.obbedor.app.core.model.AppSession"):getInstance():getLoginInfo()
	return json.decode(info:toString())
end

-- A new account database holds no set of books yet: its own CP_SOB row and its user come from the
-- login answer (the sync rows them up to the server like any other change).
local function writeFirstRows()
	if not session.SOBId or session.SOBId == "" then return end
	if queryOne("select SOBId from CP_SOB where SOBId=?", { session.SOBId }) then return end
	local data = loginAnswer()
	transaction(function()
		insert("CP_SOB", "SOBId", {
			SOBId = session.SOBId, SOBName = data.SOBName or data.CompanyName or "", SOBState = num(data.SOBState or 1),
			ContactId = session.ContactId or "", StartDate = data.StartDate or today(), CreateDate = now()
		})
		insert("CP_Sys_User", "UserId", {
			UserId = session.UserId, SOBId = session.SOBId, UserName = session.UserName or "",
			UserLoginName = data.LoginName or "", UserPhone = data.ContactPhone or "",
			IsRoot = (data.IsAdmin == true) and 1 or 0, IsAdmin = (data.IsAdmin == true) and 1 or 0,
			BranchId = data.BranchId or "", isDel = "0", CreateDate = now()
		})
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
	return ok({ IsOpenIO = isOpen, IOOut = { Count = 0, LastDate = p.LastSyncTime or "" },
		IOIn = { Count = 0, LastDate = p.LastSyncTime or "" } })
end)
