-- Printing (CommonLDBusiness): each user's print settings per bill type and default Bluetooth printer,
-- kept in cp_print_setting and cp_print_device of the account database (device-local: not synced).

local fields = { "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "Field9" }

local function userOf(p)
	if p.UserId and p.UserId ~= "" then return p.UserId end
	return session.UserId or ""
end

-- getSettingByUserIdAndType {UserId, Type}: Data {HasData, SettingData {NowPrint, WidthType, TopTitle, BottomTitle,
-- Field1..Field9}}; HasData false while the user has saved none for that type.
api("getSettingByUserIdAndType", function(p)
	local row = queryOne("select NowPrint, WidthType, TopTitle, BottomTitle, " .. table.concat(fields, ", ")
		.. " from cp_print_setting where UserId=? and Type=?", { userOf(p), tostring(p.Type or "") })
	if not row then return ok({ HasData = false }) end
	return ok({ HasData = true, SettingData = row })
end)

-- savePrintSetting {UserId, Type, NowPrint, WidthType ("80"/"58"), Header, Footer, SettingData {FieldN}}:
-- replaces the user's setting of that type.
api("savePrintSetting", function(p)
	local setting = type(p.SettingData) == "table" and p.SettingData or {}
	local user, billType = userOf(p), tostring(p.Type or "")
	if billType == "" then return fail("单据类型为空") end
	local args = { newId(), user, billType, (p.NowPrint == "1") and "1" or "0", (tostring(p.WidthType) == "58") and "2" or "1",
		p.Header or "", p.Footer or "" }
	for _, f in ipairs(fields) do
		args[#args + 1] = (setting[f] == nil) and "1" or tostring(setting[f])
	end
	args[#args + 1] = now()
	transaction(function()
		exec("delete from cp_print_setting where UserId=? and Type=?", { user, billType })
		exec("insert into cp_print_setting (Id, UserId, Type, NowPrint, WidthType, TopTitle, BottomTitle, "
			.. table.concat(fields, ", ") .. ", CreateDate) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args)
	end)
	return { IsSuccess = true, Message = "保存成功" }
end)

-- getDefaultPrintDeviceByUserId {UserId}: Data {HasData, PrintIP, PrintName}.
api("getDefaultPrintDeviceByUserId", function(p)
	local row = queryOne("select PrintIP, PrintName from cp_print_device where UserId=?", { userOf(p) })
	if not row or row.PrintIP == "" then return ok({ HasData = false }) end
	return ok({ HasData = true, PrintIP = row.PrintIP, PrintName = row.PrintName })
end)

-- saveDefaultPrintDevice {UserId, PrintIP, PrintName}: an empty PrintIP clears the default printer.
api("saveDefaultPrintDevice", function(p)
	local user = userOf(p)
	exec("delete from cp_print_device where UserId=?", { user })
	if p.PrintIP and p.PrintIP ~= "" then
		exec("insert into cp_print_device (UserId, PrintIP, PrintName, CreateDate) values (?,?,?,?)",
			{ user, p.PrintIP, p.PrintName or "", now() })
	end
	return { IsSuccess = true, Message = "保存成功" }
end)
