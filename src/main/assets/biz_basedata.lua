-- Base data: units, product classes, products, warehouses, stores (branches), bank accounts,
-- clients and suppliers with their classes, and the beginning data (opening stock, balances and debts).
-- Rows are never removed: a delete sets IsDel = 1, so the bills that name them keep their names.

-- okList(rows): a success answer whose Data is the array of rows (also when empty).
local function okList(rows)
	return ok(json.array(rows))
end

-- saved(message, data): a success answer with the message the screens show.
local function saved(message, data)
	local r = ok(data)
	r.Message = message
	return r
end

local function trim(v)
	return (tostring(v or ""):gsub("^%s+", ""):gsub("%s+$", ""))
end

-- like(args, columns, key): " and (c1 like ? or c2 like ? ...)" for a non-empty key, its values added to args.
local function like(args, columns, key)
	key = trim(key)
	if key == "" then return "" end
	local parts = {}
	for _, c in ipairs(columns) do
		parts[#parts + 1] = c .. " like ?"
		args[#args + 1] = "%" .. key .. "%"
	end
	return " and (" .. table.concat(parts, " or ") .. ")"
end

local columnsOf = {}

-- hasColumn(table, column): the table has that column.
local function hasColumn(tableName, column)
	local cols = columnsOf[tableName]
	if not cols then
		cols = {}
		for _, c in ipairs(query("pragma table_info(" .. tableName .. ")")) do cols[c.name] = true end
		columnsOf[tableName] = cols
	end
	return cols[column] == true
end

-- owner(table, row): the account's own columns of a new row of that table.
local function owner(tableName, row)
	local own = { ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateUserId = session.UserId or "",
		CreateDate = now(), IsDel = 0 }
	for k, v in pairs(own) do
		if row[k] == nil and hasColumn(tableName, k) then row[k] = v end
	end
	return row
end

-- taken(table, nameColumn, name, keyColumn, id, extra, extraArgs): another live row already has that name.
local function taken(tableName, nameColumn, name, keyColumn, id, extra, extraArgs)
	local args = { name, id or "" }
	for _, a in ipairs(extraArgs or {}) do args[#args + 1] = a end
	return queryOne("select 1 as X from " .. tableName .. " where IsDel = 0 and " .. nameColumn .. " = ? and "
		.. keyColumn .. " <> ?" .. (extra or ""), args) ~= nil
end

local function count(sql, args)
	return num(queryOne(sql, args).N)
end

---------------------------------------------------------------- 单位

local UNIT_COLUMNS = "u.UnitId, u.UnitName, u.UnitName as Name, u.UnitValue, u.IsDecimal, u.IsStop, u.Remark, u.IsSys, u.CreateDate, "
	.. "ifnull(s.UserName, '') as CreateUserName"

-- queryUnitList {SearchKey, State ("0" live units only, else all), CurPage, PageSize}: the units.
api("queryUnitList", function(p)
	local args = {}
	local sql = "select " .. UNIT_COLUMNS .. " from CP_UnitSetting u left join CP_Sys_User s on s.UserId = u.CreateUserId"
		.. " where u.IsDel = 0" .. like(args, { "u.UnitName" }, p.SearchKey)
	if tostring(p.State or "") == "0" then sql = sql .. " and ifnull(u.IsStop, 0) = 0" end
	sql = sql .. " order by u.IsSys desc, u.ShowOrder, u.CreateDate" .. pageClause(p, args)
	return okList(query(sql, args))
end)

-- queryUnitDropDownList: the units a product can take.
api("queryUnitDropDownList", function(p)
	return okList(query("select " .. UNIT_COLUMNS .. " from CP_UnitSetting u left join CP_Sys_User s on s.UserId = u.CreateUserId"
		.. " where u.IsDel = 0 and ifnull(u.IsStop, 0) = 0 order by u.IsSys desc, u.ShowOrder, u.CreateDate"))
end)

-- detailUnit {UnitId}
api("detailUnit", function(p)
	local row = queryOne("select " .. UNIT_COLUMNS .. " from CP_UnitSetting u left join CP_Sys_User s on s.UserId = u.CreateUserId"
		.. " where u.UnitId = ? and u.IsDel = 0", { p.UnitId or "" })
	if not row then return fail("该单位不存在或已删除") end
	return ok(row)
end)

-- newUnit {UnitId (empty = new), UnitName, IsDecimal, IsStop, Remark}: Data {UnitId}.
api("newUnit", function(p)
	local name = trim(p.UnitName)
	if name == "" then return fail("单位名称不能为空") end
	local id = trim(p.UnitId)
	if taken("CP_UnitSetting", "UnitName", name, "UnitId", id) then return fail("单位名称【" .. name .. "】已存在") end
	local row = { UnitName = name, UnitValue = name, IsDecimal = num(p.IsDecimal), IsStop = num(p.IsStop), Remark = p.Remark or "" }
	if id == "" then
		id = newId()
		row.UnitId = id
		insert("CP_UnitSetting", "UnitId", owner("CP_UnitSetting", row))
	else
		row.UnitId = id
		update("CP_UnitSetting", "UnitId", row)
	end
	return saved("保存成功", { UnitId = id, UnitName = name, IsDecimal = row.IsDecimal })
end)

-- delUnit {UnitId}: a system unit, or one a product uses, stays.
api("delUnit", function(p)
	local unit = queryOne("select UnitId, IsSys from CP_UnitSetting where UnitId = ? and IsDel = 0", { p.UnitId or "" })
	if not unit then return fail("该单位不存在或已删除") end
	if num(unit.IsSys) == 1 then return fail("系统单位不能删除") end
	if count("select count(*) as N from CP_Product_Info where IsDel = 0 and ProductUnit = ?", { unit.UnitId }) > 0
		or count("select count(*) as N from CP_Product_Unit where IsDel = 0 and UnitValue = ?", { unit.UnitId }) > 0 then
		return fail("该单位已被商品使用，不能删除")
	end
	update("CP_UnitSetting", "UnitId", { UnitId = unit.UnitId, IsDel = 1 })
	return saved("删除成功", nil)
end)

---------------------------------------------------------------- 商品分类

local function childCount(classId)
	return count("select count(*) as N from cp_product_class where IsDel = 0 and ifnull(ParentClassId, '') = ?", { classId })
end

-- queryProductClassList {ParentClassId, CurPage, PageSize}: the classes of one level with their ChildCount.
api("queryProductClassList", function(p)
	local args = { p.ParentClassId or "" }
	local rows = query("select ClassId, ClassName, ifnull(ParentClassId, '') as ParentClassId, ClassLevel from cp_product_class"
		.. " where IsDel = 0 and ifnull(ParentClassId, '') = ? order by ShowOrder, CreateDate" .. pageClause(p, args), args)
	for _, r in ipairs(rows) do r.ChildCount = childCount(r.ClassId) end
	return okList(rows)
end)

-- detailProductClass {ClassId}
api("detailProductClass", function(p)
	local row = queryOne("select ClassId, ClassName, ifnull(ParentClassId, '') as ParentClassId, ClassLevel from cp_product_class"
		.. " where ClassId = ? and IsDel = 0", { p.ClassId or "" })
	if not row then return fail("该分类不存在或已删除") end
	return ok(row)
end)

-- newProductClass {ClassId (empty = new), ParentClassId, ClassName}: Data {ClassId, ClassName}. Names are unique
-- among the classes of one parent.
api("newProductClass", function(p)
	local name = trim(p.ClassName)
	if name == "" then return fail("分类名称不能为空") end
	local id, parent = trim(p.ClassId), trim(p.ParentClassId)
	if id ~= "" then
		local old = queryOne("select ifnull(ParentClassId, '') as ParentClassId from cp_product_class where ClassId = ?", { id })
		if old then parent = old.ParentClassId end
	end
	if taken("cp_product_class", "ClassName", name, "ClassId", id, " and ifnull(ParentClassId, '') = ?", { parent }) then
		return fail("分类名称【" .. name .. "】已存在")
	end
	if id == "" then
		local level = 1
		if parent ~= "" then
			local up = queryOne("select ClassLevel from cp_product_class where ClassId = ? and IsDel = 0", { parent })
			if not up then return fail("上级分类不存在或已删除") end
			level = num(up.ClassLevel) + 1
		end
		id = newId()
		insert("cp_product_class", "ClassId", owner("cp_product_class", { ClassId = id, ClassName = name, ParentClassId = parent, ClassLevel = level }))
	else
		update("cp_product_class", "ClassId", { ClassId = id, ClassName = name })
	end
	return saved("保存成功", { ClassId = id, ClassName = name })
end)

-- delProductClass {ClassId}: a class with child classes or products stays.
api("delProductClass", function(p)
	local id = p.ClassId or ""
	if not queryOne("select ClassId from cp_product_class where ClassId = ? and IsDel = 0", { id }) then
		return fail("该分类不存在或已删除")
	end
	if childCount(id) > 0 then return fail("该分类下有子分类，不能删除") end
	if count("select count(*) as N from CP_Product_Info where IsDel = 0 and ClassId = ?", { id }) > 0 then
		return fail("该分类下有商品，不能删除")
	end
	update("cp_product_class", "ClassId", { ClassId = id, IsDel = 1 })
	return saved("删除成功", nil)
end)

---------------------------------------------------------------- 门店

local BRANCH_COLUMNS = "b.BranchId, b.BranchCode, b.BranchName, b.LinkMan, b.Tel, b.Address, b.Remark, b.Email, b.ZipCode, "
	.. "b.BranchState, b.IsHQ, b.IsHQ as IsDefault, b.IsHQ as IsSys, b.IsHQ as BranchType, b.CreateDate"

-- queryBranchList {SearchKey, CurPage, PageSize}
api("queryBranchList", function(p)
	local args = {}
	local sql = "select " .. BRANCH_COLUMNS .. " from CP_Branch b where b.IsDel = 0"
		.. like(args, { "b.BranchName", "b.BranchCode" }, p.SearchKey) .. " order by b.IsHQ desc, b.CreateDate" .. pageClause(p, args)
	return okList(query(sql, args))
end)

-- queryBranchDropDownList: every live store.
api("queryBranchDropDownList", function(p)
	return okList(query("select " .. BRANCH_COLUMNS .. " from CP_Branch b where b.IsDel = 0 order by b.IsHQ desc, b.CreateDate"))
end)

-- detailBranch {BranchId}
api("detailBranch", function(p)
	local row = queryOne("select " .. BRANCH_COLUMNS .. " from CP_Branch b where b.BranchId = ? and b.IsDel = 0", { p.BranchId or "" })
	if not row then return fail("该门店不存在或已删除") end
	return ok(row)
end)

-- queryBranchExist {BranchName}: Data {IsExist 1/0}.
api("queryBranchExist", function(p)
	local exists = taken("CP_Branch", "BranchName", trim(p.BranchName), "BranchId", "")
	return ok({ IsExist = exists and 1 or 0 })
end)

-- newWarehouseRow(row): checks and writes a new warehouse; answers its id.
local function newWarehouseRow(row)
	if trim(row.WarehouseName) == "" then refuse("仓库名称不能为空") end
	if taken("cp_warehouse", "WarehouseName", row.WarehouseName, "WarehouseId", "") then
		refuse("仓库名称【" .. row.WarehouseName .. "】已存在")
	end
	row.WarehouseId = newId()
	row.WarehouseSimpleName = row.WarehouseName
	insert("cp_warehouse", "WarehouseId", owner("cp_warehouse", row))
	return row.WarehouseId
end

-- newBranch {Branch {BranchId or new: BranchName, BranchCode, BranchLink/LinkMan, BranchTel/Tel, ...}, Warehouse
-- {WarehouseSimpleName, WarehouseCode, WarehouseLink, WarehouseTel, ...} (a new store's first warehouse)}: Data {BranchId}.
api("newBranch", function(p)
	local b = p.Branch or {}
	local name = trim(b.BranchName)
	if name == "" then return fail("门店名称不能为空") end
	local id = trim(b.BranchId)
	if taken("CP_Branch", "BranchName", name, "BranchId", id) then return fail("门店名称【" .. name .. "】已存在") end
	return transaction(function()
		local row = { BranchName = name, BranchCode = b.BranchCode or "", LinkMan = b.BranchLink or b.LinkMan or "",
			Tel = b.BranchTel or b.Tel or "", Address = b.BranchAddress or b.Address or "", Remark = b.BranchRemark or b.Remark or "",
			Email = b.BranchEmail or b.Mail or "", ZipCode = b.BranchZip or b.Zip or "" }
		if id == "" then
			local w = p.Warehouse
			if not w then refuse("请填写门店的仓库") end
			id = newId()
			row.BranchId = id
			row.BranchState = 1
			row.IsHQ = 0
			insert("CP_Branch", "BranchId", owner("CP_Branch", row))
			newWarehouseRow({ WarehouseName = trim(w.WarehouseSimpleName or w.WarehouseName), WarehouseCode = w.WarehouseCode or "",
				BranchId = id, LinkMan = w.WarehouseLink or "", Tel = w.WarehouseTel or "", Email = w.WarehouseEmail or "",
				ZipCode = w.WarehouseZipCode or "", Address = w.WarehouseAddress or "", Remark = w.WarehouseRemark or "",
				IsDefault = 0, IsStop = 0, IsSys = 0 })
		else
			row.BranchId = id
			update("CP_Branch", "BranchId", row)
		end
		return saved("保存成功", { BranchId = id })
	end)
end)

-- delBranch {BranchId}: the head store, a store with warehouses or a store named on bills stays.
api("delBranch", function(p)
	local b = queryOne("select BranchId, IsHQ from CP_Branch where BranchId = ? and IsDel = 0", { p.BranchId or "" })
	if not b then return fail("该门店不存在或已删除") end
	if num(b.IsHQ) == 1 then return fail("默认门店不允许删除") end
	local stock = count("select count(*) as N from CP_WarehouseProductStockCount c join cp_warehouse w on w.WarehouseId = c.WarehouseId"
		.. " where w.BranchId = ? and w.IsDel = 0 and c.StockCount <> 0", { b.BranchId })
	if stock > 0 then return fail("该门店的仓库还有库存，不能删除") end
	if count("select count(*) as N from CP_Sale where BranchId = ?", { b.BranchId }) > 0
		or count("select count(*) as N from CP_Buy where BranchId = ?", { b.BranchId }) > 0 then
		return fail("该门店已有单据，不能删除")
	end
	transaction(function()
		for _, w in ipairs(query("select WarehouseId from cp_warehouse where BranchId = ? and IsDel = 0", { b.BranchId })) do
			update("cp_warehouse", "WarehouseId", { WarehouseId = w.WarehouseId, IsDel = 1 })
		end
		update("CP_Branch", "BranchId", { BranchId = b.BranchId, IsDel = 1 })
	end)
	return saved("删除成功", nil)
end)

---------------------------------------------------------------- 仓库

local WAREHOUSE_COLUMNS = "w.WarehouseId, w.WarehouseCode, w.WarehouseName, w.WarehouseSimpleName, w.BranchId, "
	.. "ifnull(b.BranchName, '') as BranchName, ifnull(b.BranchCode, '') as BranchCode, w.LinkMan, w.Tel, w.Email, w.ZipCode, "
	.. "w.Fax, w.Address, w.Remark, w.IsDefault, ifnull(w.IsSys, 0) as IsSys, w.IsStop, w.IsStop as WarehouseState, w.CreateDate, "
	.. "ifnull(s.UserName, '') as CreateUserName"
local WAREHOUSE_FROM = " from cp_warehouse w left join CP_Branch b on b.BranchId = w.BranchId"
	.. " left join CP_Sys_User s on s.UserId = w.CreateUserId where w.IsDel = 0"

-- queryWarehouseList {SearchKey, BranchId, IsBranchId, UserId, CurPage, PageSize}: grouped by store.
api("queryWarehouseList", function(p)
	local args = {}
	local sql = "select " .. WAREHOUSE_COLUMNS .. WAREHOUSE_FROM .. like(args, { "w.WarehouseName", "w.WarehouseCode" }, p.SearchKey)
	if trim(p.BranchId) ~= "" then
		sql = sql .. " and w.BranchId = ?"
		args[#args + 1] = p.BranchId
	end
	sql = sql .. " order by b.IsHQ desc, w.BranchId, w.IsDefault desc, w.CreateDate" .. pageClause(p, args)
	return okList(query(sql, args))
end)

-- queryWarehouseDropDownList {BranchId}: the live warehouses that are not stopped.
api("queryWarehouseDropDownList", function(p)
	local args = {}
	local sql = "select " .. WAREHOUSE_COLUMNS .. WAREHOUSE_FROM .. " and ifnull(w.IsStop, 0) = 0"
	if trim(p.BranchId) ~= "" then
		sql = sql .. " and w.BranchId = ?"
		args[#args + 1] = p.BranchId
	end
	return okList(query(sql .. " order by w.IsDefault desc, w.CreateDate", args))
end)

-- detailWarehouse {WarehouseId}
api("detailWarehouse", function(p)
	local row = queryOne("select " .. WAREHOUSE_COLUMNS .. WAREHOUSE_FROM .. " and w.WarehouseId = ?", { p.WarehouseId or "" })
	if not row then return fail("该仓库不存在或已删除") end
	return ok(row)
end)

-- newWarehouse {WarehouseId (empty = new), BranchId, WarehouseSimpleName (its name), WarehouseCode, DefaultOption, State
-- (1 = stopped), and the warehouse form's fields as it sends them: Fax the contact, LinkMan the phone, Tel the e-mail, Zip}.
api("newWarehouse", function(p)
	local name = trim(p.WarehouseSimpleName ~= "" and p.WarehouseSimpleName or p.WarehouseName)
	if name == "" then return fail("仓库名称不能为空") end
	if trim(p.BranchId) == "" then return fail("请选择所属门店") end
	local isDefault, stopped = num(p.DefaultOption), num(p.State)
	if isDefault == 1 and stopped == 1 then return fail("默认仓库不能设为停用。") end
	local id = trim(p.WarehouseId)
	if taken("cp_warehouse", "WarehouseName", name, "WarehouseId", id) then return fail("仓库名称【" .. name .. "】已存在") end
	local row = { WarehouseName = name, WarehouseSimpleName = name, WarehouseCode = p.WarehouseCode or "", BranchId = p.BranchId,
		LinkMan = p.Fax or "", Tel = p.LinkMan or "", Email = p.Tel or "", ZipCode = p.Zip or "", Address = p.Address or "",
		Remark = p.Remark or "", IsDefault = isDefault, IsStop = stopped }
	return transaction(function()
		if isDefault == 1 then
			exec("update cp_warehouse set IsDefault = 0 where IsDefault = 1 and WarehouseId <> ?", { id })
		end
		if id == "" then
			row.IsSys = 0
			id = newWarehouseRow(row)
		else
			row.WarehouseId = id
			update("cp_warehouse", "WarehouseId", row)
		end
		return saved("保存成功", { WarehouseId = id })
	end)
end)

-- delWarehouse {WarehouseId}: the default or system warehouse, or one holding stock, stays.
api("delWarehouse", function(p)
	local w = queryOne("select WarehouseId, IsDefault, ifnull(IsSys, 0) as IsSys from cp_warehouse where WarehouseId = ? and IsDel = 0",
		{ p.WarehouseId or "" })
	if not w then return fail("该仓库不存在或已删除") end
	if num(w.IsSys) == 1 or num(w.IsDefault) == 1 then return fail("默认仓库不允许删除") end
	if count("select count(*) as N from CP_WarehouseProductStockCount where WarehouseId = ? and StockCount <> 0", { w.WarehouseId }) > 0
		or count("select count(*) as N from cp_productInitStock where WarehouseId = ? and InitCount <> 0", { w.WarehouseId }) > 0 then
		return fail("该仓库还有库存，不能删除")
	end
	update("cp_warehouse", "WarehouseId", { WarehouseId = w.WarehouseId, IsDel = 1 })
	return saved("删除成功", nil)
end)

---------------------------------------------------------------- 结算账户

local ACCOUNT_COLUMNS = "a.AccountId, a.AccountName, a.AccountSimpleName, a.AccountNumber, a.AccountNumber as AccountNo, "
	.. "a.AccountType, a.BankName, a.InitAmt, a.CurAmt, a.AccountState, a.IsDefault, a.IsStop, a.IsSys, a.BranchId, "
	.. "ifnull(b.BranchName, '') as BranchName, a.Remark, a.CreateDate, ifnull(s.UserName, '') as CreateUserName"
local ACCOUNT_FROM = " from CP_Account a left join CP_Branch b on b.BranchId = a.BranchId"
	.. " left join CP_Sys_User s on s.UserId = a.CreateUserId where a.IsDel = 0"

local function accountRows(p, columns)
	local args = {}
	local sql = "select " .. columns .. ", ifnull(a.CurAmt, 0) as TotalAmt"
		.. ACCOUNT_FROM .. like(args, { "a.AccountName", "a.AccountNumber" }, p.SearchKey)
		.. " order by a.BranchId, a.IsDefault desc, a.CreateDate" .. pageClause(p, args)
	return query(sql, args)
end

-- queryAccountList {SearchKey, QueryEndTime, CurPage, PageSize}: the accounts with their balance (CurAmt, TotalAmt).
api("queryAccountList", function(p)
	return okList(accountRows(p, ACCOUNT_COLUMNS))
end)

-- queryInitAccountList {SearchKey, CurPage, PageSize}: the accounts with their opening amount and the total of those.
api("queryInitAccountList", function(p)
	local rows = accountRows(p, ACCOUNT_COLUMNS)
	local total = num(queryOne("select ifnull(sum(InitAmt), 0) as N from CP_Account where IsDel = 0").N)
	for _, r in ipairs(rows) do r.InitAmtTotal = total end
	return okList(rows)
end)

-- queryAccountDropDownList {BranchId}: the accounts money can move through.
api("queryAccountDropDownList", function(p)
	local args = {}
	local sql = "select " .. ACCOUNT_COLUMNS .. ACCOUNT_FROM .. " and ifnull(a.IsStop, 0) = 0"
	if trim(p.BranchId) ~= "" then
		sql = sql .. " and (a.BranchId = ? or ifnull(a.BranchId, '') = '')"
		args[#args + 1] = p.BranchId
	end
	return okList(query(sql .. " order by a.IsDefault desc, a.CreateDate", args))
end)

-- detailAccount {AccountId}
api("detailAccount", function(p)
	local row = queryOne("select " .. ACCOUNT_COLUMNS .. ACCOUNT_FROM .. " and a.AccountId = ?", { p.AccountId or "" })
	if not row then return fail("该账户不存在或已删除") end
	return ok(row)
end)

-- newAccount {AccountId (empty = new), AccountName, AccountSimpleName, AccountNumber, BranchId, InitAmt, IsDefault,
-- AccountState (1 = stopped), Remark}: a changed opening amount moves the balance by the difference.
api("newAccount", function(p)
	local name = trim(p.AccountName)
	if name == "" then return fail("账户名称不能为空") end
	local id = trim(p.AccountId)
	if taken("CP_Account", "AccountName", name, "AccountId", id) then return fail("账户名称【" .. name .. "】已存在") end
	local initAmt = round(num(p.InitAmt), 2)
	local row = { AccountName = name, AccountSimpleName = trim(p.AccountSimpleName) ~= "" and trim(p.AccountSimpleName) or name,
		AccountNumber = p.AccountNumber or "", BranchId = p.BranchId or "", InitAmt = initAmt, IsDefault = num(p.IsDefault),
		IsStop = num(p.AccountState), Remark = p.Remark or "" }
	return transaction(function()
		if row.IsDefault == 1 then
			exec("update CP_Account set IsDefault = 0 where IsDefault = 1 and AccountId <> ?", { id })
		end
		if id == "" then
			id = newId()
			row.AccountId = id
			row.CurAmt = initAmt
			row.AccountType = 0
			row.IsSys = 0
			insert("CP_Account", "AccountId", owner("CP_Account", row))
		else
			local old = queryOne("select InitAmt, CurAmt from CP_Account where AccountId = ? and IsDel = 0", { id })
			if not old then refuse("该账户不存在或已删除") end
			row.AccountId = id
			row.CurAmt = round(num(old.CurAmt) + initAmt - num(old.InitAmt), 2)
			update("CP_Account", "AccountId", row)
		end
		return saved("保存成功", { AccountId = id })
	end)
end)

-- delAccount {AccountId}: a system account, or one money has moved through, stays.
api("delAccount", function(p)
	local a = queryOne("select AccountId, IsSys from CP_Account where AccountId = ? and IsDel = 0", { p.AccountId or "" })
	if not a then return fail("该账户不存在或已删除") end
	if num(a.IsSys) == 1 then return fail("系统账户不允许删除") end
	if count("select count(*) as N from CP_Capital_Detail where AccountId = ? and IsDel = 0", { a.AccountId }) > 0 then
		return fail("该账户已有资金往来，不能删除")
	end
	update("CP_Account", "AccountId", { AccountId = a.AccountId, IsDel = 1 })
	return saved("删除成功", nil)
end)

---------------------------------------------------------------- 客户、供应商

-- The two kinds of contact: their tables, keys and the words their answers use.
local KINDS = {
	client = { info = "CP_Client_Info", class = "CP_Client_Class", key = "ClientId", name = "ClientName", code = "ClientCode",
		word = "客户", prefix = "Client", initKey = "InitReceAmt", debt = function(id) return clientDebt(id) end,
		used = { { "CP_Sale", "ClientId" }, { "CP_Sale_Return", "ClientId" }, { "CP_Client_Receive", "ClientId" } } },
	supplier = { info = "CP_Supplier_Info", class = "CP_Supplier_Class", key = "SupplierId", name = "SupplierName",
		code = "SupplierCode", word = "供应商", prefix = "Supplier", initKey = "InitPayAmt",
		debt = function(id) return supplierDebt(id) end,
		used = { { "CP_Buy", "SupplierId" }, { "CP_Buy_Return", "SupplierId" }, { "CP_Supplier_Payment", "SupplierId" } } },
}
-- each kind's other kind: the one its contacts are related to (RelateId)
KINDS.client.other, KINDS.supplier.other = KINDS.supplier, KINDS.client

-- contactList(kind, p): FilterType 1 the keyword (name, code, contact, phone), 2 the class (and its children's),
-- 3 the filter form's fields; rows carry the list's own keys (Id, Name, Code, ..., Balance) and the kind's.
-- The contact lists send QueryMode instead: "2" after a class is picked (while one is), else their filter form's fields.
local function contactList(k, p)
	local args = {}
	local sql = "select c." .. k.key .. " as Id, c." .. k.key .. " as CSId, c." .. k.key .. ", c." .. k.name .. " as Name, c."
		.. k.name .. ", c." .. k.code .. " as Code, c." .. k.code .. ", c.LinkMan, c.LinkMan as " .. k.prefix .. "Link, c.Tel, c.Tel as "
		.. k.prefix .. "Tel, c.ComTel, c.Address, c.Address as " .. k.prefix .. "Address, c.Remark, c.ClassId, "
		.. "ifnull(cl.ClassName, '') as ClassName, c.BranchId, ifnull(b.BranchName, '') as BranchName, c.IsShared, c.InitAmt, "
		.. "c.RelateId, case when c.InitAmt <> 0 then 0 else 1 end as InitState, '期初欠款' as InitName"
		.. " from " .. k.info .. " c left join " .. k.class .. " cl on cl.ClassId = c.ClassId left join CP_Branch b on b.BranchId = c.BranchId"
		.. " where c.IsDel = 0"
	local filter = tostring(p.FilterType or (p.QueryMode == "2" and trim(p.ClassId) ~= "" and "2") or (p.QueryMode and "3") or "1")
	if filter == "2" and trim(p.ClassId) ~= "" then
		sql = sql .. " and (c.ClassId = ? or c.ClassId in (select ClassId from " .. k.class .. " where IsDel = 0 and ParentClassId = ?))"
		args[#args + 1] = p.ClassId
		args[#args + 1] = p.ClassId
	elseif filter == "3" then
		sql = sql .. like(args, { "c." .. k.code }, p[k.code]) .. like(args, { "c." .. k.name }, p[k.name])
			.. like(args, { "c.LinkMan" }, p.LinkMan) .. like(args, { "c.Tel", "c.ComTel" }, p.Tel) .. like(args, { "c.Remark" }, p.Remark)
	else
		sql = sql .. like(args, { "c." .. k.name, "c." .. k.code, "c.LinkMan", "c.Tel", "c.PinYin" }, p.Keyword)
	end
	if trim(p.ShareState) ~= "" then
		sql = sql .. " and c.IsShared = ?"
		args[#args + 1] = num(p.ShareState)
	end
	-- HideRelate "1" (the relate picker): a contact already related to one of the other kind (on either side) is left out,
	-- except the one the asking contact is related to (RelateId).
	if trim(p.HideRelate) == "1" then
		local o = k.other
		sql = sql .. " and (c." .. k.key .. " = ? or not exists (select 1 from " .. o.info .. " r where r.IsDel = 0 and (r." .. o.key
			.. " = c.RelateId or r.RelateId = c." .. k.key .. ")))"
		args[#args + 1] = p.RelateId or ""
	end
	sql = sql .. " order by c.CreateDate desc" .. pageClause(p, args)
	local rows = query(sql, args)
	for _, r in ipairs(rows) do r.Balance = round(k.debt(r.Id), 2) end
	return rows
end

local function contactDetail(k, id)
	local row = queryOne("select c.*, ifnull(cl.ClassName, '') as ClassName from " .. k.info .. " c left join " .. k.class
		.. " cl on cl.ClassId = c.ClassId where c." .. k.key .. " = ? and c.IsDel = 0", { id or "" })
	if not row then return fail("该" .. k.word .. "不存在或已删除") end
	-- the related contact of the other kind: the relation is kept on either side (a supplier's RelateId names its client)
	local o = k.other
	local rel = queryOne("select " .. o.key .. " as Id, " .. o.name .. " as Name from " .. o.info .. " where IsDel = 0 and ("
		.. o.key .. " = ? or RelateId = ?)", { row.RelateId or "", row[k.key] })
	local d = { Id = row[k.key], ClassId = row.ClassId, ClassName = row.ClassName, IsShared = row.IsShared,
		DefaultOption = row.IsDefault, RelateId = rel and rel.Id or "", RelateName = rel and rel.Name or "", BranchId = row.BranchId, CompanyTel = row.ComTel,
		Balance = round(k.debt(row[k.key]), 2) }
	d[k.key] = row[k.key]
	d[k.name] = row[k.name]
	d[k.code] = row[k.code]
	d[k.initKey] = row.InitAmt
	local fields = { Link = "LinkMan", Tel = "Tel", Fax = "Fax", Email = "Email", ZipCode = "ZipCode", QQ = "QQ",
		Address = "Address", Remark = "Remark" }
	for suffix, column in pairs(fields) do d[k.prefix .. suffix] = row[column] end
	local ap = queryOne("select * from CP_AccountPeriod where CSId = ? and IsDel = 0", { row[k.key] })
	d.APId = ap and ap.APId or nil
	d.IsDelAP = (ap and num(ap.IsOpenAP) == 1) and 0 or 1
	d.ApType = ap and ap.APType or 0
	d.Period = ap and ap.Period or ""
	d.StartDate = ap and ap.StartDate or ""
	d.AccountDate = ap and ap.AccountDate or ""
	d.CreditLimit = ap and ap.CreditLimit or ""
	return ok(d)
end

-- saveContact(kind, p): checks and writes a client (supplier) with its opening debt and account period.
local function saveContact(k, p)
	local name = trim(p[k.name])
	if name == "" then return fail(k.word .. "名称不能为空") end
	local id = trim(p[k.key])
	if taken(k.info, k.name, name, k.key, id) then return fail(k.word .. "名称【" .. name .. "】已存在") end
	local code = trim(p[k.code])
	if code ~= "" and taken(k.info, k.code, code, k.key, id) then return fail(k.word .. "编号【" .. code .. "】已存在") end
	local row = { ClassId = p.ClassId or "", RelateId = p.RelateId or "", IsDefault = num(p.IsDefault), IsShared = num(p.IsShared),
		InitAmt = round(num(p.InitAmt), 2), ComTel = p.ComTel or "", LinkMan = p.LinkMan or "", Tel = p.Tel or "", Fax = p.Fax or "",
		Email = p.Email or "", ZipCode = p.ZipCode or "", QQ = p.QQ or "", Address = p.Address or "", Remark = p.Remark or "",
		CompanyId = p.CompanyId or "", OperatorId = p.OperatorId or "", BranchId = p.BranchId or "", PinYin = name }
	row[k.name] = name
	row[k.code] = code
	return transaction(function()
		if id == "" then
			id = newId()
			row[k.key] = id
			row.IsStop = 0
			insert(k.info, k.key, owner(k.info, row))
		else
			row[k.key] = id
			update(k.info, k.key, row)
		end
		if p.IsOpenAP ~= nil and p.IsOpenAP ~= "" then
			local ap = queryOne("select APId from CP_AccountPeriod where CSId = ? and IsDel = 0", { id })
			local apRow = { CSId = id, CSType = k.key == "ClientId" and 1 or 2, IsOpenAP = num(p.IsOpenAP), APType = num(p.APType),
				Period = num(p.Period), StartDate = p.StartDate or "", AccountDate = p.AccountDate or "", CreditLimit = num(p.CreditLimit) }
			if ap then
				apRow.APId = ap.APId
				update("CP_AccountPeriod", "APId", apRow)
			else
				apRow.APId = newId()
				insert("CP_AccountPeriod", "APId", owner("CP_AccountPeriod", apRow))
			end
		end
		-- a contact has one relation: a contact of the other kind that named this one before, and is not its relation now, lets it go
		local o = k.other
		for _, r in ipairs(query("select " .. o.key .. " as Id from " .. o.info .. " where IsDel = 0 and RelateId = ? and " .. o.key .. " <> ?",
			{ id, row.RelateId })) do
			update(o.info, o.key, { [o.key] = r.Id, RelateId = "" })
		end
		local data = { Id = id, [k.key] = id, [k.name] = name }
		return saved("保存成功", data)
	end)
end

local function deleteContact(k, id)
	local row = queryOne("select " .. k.key .. " as Id from " .. k.info .. " where " .. k.key .. " = ? and IsDel = 0", { id or "" })
	if not row then return fail("该" .. k.word .. "不存在或已删除") end
	for _, u in ipairs(k.used) do
		if count("select count(*) as N from " .. u[1] .. " where " .. u[2] .. " = ?", { row.Id }) > 0 then
			return fail("该" .. k.word .. "已有业务往来，不能删除")
		end
	end
	update(k.info, k.key, { [k.key] = row.Id, IsDel = 1 })
	return saved("删除成功", nil)
end

local function classList(k, p)
	local args = { p.ParentClassId or "" }
	local rows = query("select ClassId, ClassId as Id, ClassName, ClassName as Name, ifnull(ParentClassId, '') as ParentClassId, 0 as IsSys,"
		.. " (select count(*) from " .. k.class .. " x where x.IsDel = 0 and x.ParentClassId = c.ClassId) as ChildCount"
		.. " from " .. k.class .. " c where IsDel = 0 and ifnull(ParentClassId, '') = ? order by CreateDate" .. pageClause(p, args), args)
	return okList(rows)
end

local function saveClass(k, p)
	local name = trim(p.ClassName)
	if name == "" then return fail("分类名称不能为空") end
	local id, parent = trim(p.ClassId), trim(p.ParentClassId)
	if taken(k.class, "ClassName", name, "ClassId", id) then return fail("分类名称【" .. name .. "】已存在") end
	if id == "" then
		id = newId()
		insert(k.class, "ClassId", owner(k.class, { ClassId = id, ClassName = name, ParentClassId = parent }))
	else
		update(k.class, "ClassId", { ClassId = id, ClassName = name })
	end
	return saved("保存成功", { ClassId = id, ClassName = name })
end

local function deleteClass(k, id)
	if not queryOne("select ClassId from " .. k.class .. " where ClassId = ? and IsDel = 0", { id or "" }) then
		return fail("该分类不存在或已删除")
	end
	if count("select count(*) as N from " .. k.class .. " where IsDel = 0 and ParentClassId = ?", { id }) > 0 then
		return fail("该分类下有子分类，不能删除")
	end
	if count("select count(*) as N from " .. k.info .. " where IsDel = 0 and ClassId = ?", { id }) > 0 then
		return fail("该分类下有" .. k.word .. "，不能删除")
	end
	update(k.class, "ClassId", { ClassId = id, IsDel = 1 })
	return saved("删除成功", nil)
end

-- initList(kind, p): the contacts with an opening debt: what it was, what was paid of it, and what is left.
local function initList(k, p, paidKey)
	local args = {}
	local rows = query("select c." .. k.key .. " as InitId, c." .. k.key .. ", c." .. k.name .. ", c." .. k.code .. ", c.LinkMan, c.InitAmt,"
		.. " c.Remark, c.CreateDate from " .. k.info .. " c where c.IsDel = 0 and c.InitAmt <> 0"
		.. like(args, { "c." .. k.name, "c." .. k.code, "c.LinkMan" }, p.SearchKey) .. " order by c.CreateDate" .. pageClause(p, args), args)
	for _, r in ipairs(rows) do
		local left = round(k.debt(r[k.key]), 2)
		local remain = left < num(r.InitAmt) and left or num(r.InitAmt)
		r.RemainAmt = remain
		r[paidKey] = round(num(r.InitAmt) - remain, 2)
	end
	return okList(rows)
end

api("queryClientList", function(p) return okList(contactList(KINDS.client, p)) end)
api("querySupplierList", function(p) return okList(contactList(KINDS.supplier, p)) end)
api("queryClientDropDownList", function(p) return okList(contactList(KINDS.client, p)) end)
api("querySupplierDropDownList", function(p) return okList(contactList(KINDS.supplier, p)) end)
api("getClientInfoById", function(p) return contactDetail(KINDS.client, p.ClientId) end)
api("getSupplierInfoById", function(p) return contactDetail(KINDS.supplier, p.SupplierId) end)
api("addClientInfo", function(p) return saveContact(KINDS.client, p) end)
api("addSupplierInfo", function(p) return saveContact(KINDS.supplier, p) end)
api("delClient", function(p) return deleteContact(KINDS.client, p.ClientId) end)
api("delSupplier", function(p) return deleteContact(KINDS.supplier, p.SupplierId) end)
api("queryClientClassListByParentId", function(p) return classList(KINDS.client, p) end)
api("querySupplierClassListByParentId", function(p) return classList(KINDS.supplier, p) end)
api("addClientClass", function(p) return saveClass(KINDS.client, p) end)
api("addSupplierClass", function(p) return saveClass(KINDS.supplier, p) end)
api("deleteClientClass", function(p) return deleteClass(KINDS.client, p.ClassId) end)
api("deleteSupplierClass", function(p) return deleteClass(KINDS.supplier, p.ClassId) end)
api("queryInitClientList", function(p) return initList(KINDS.client, p, "ReceivedAmt") end)
api("queryInitSupplierList", function(p) return initList(KINDS.supplier, p, "PaidAmt") end)

-- queryClientAccountPeriod {ClientId}: the client's account period (empty when it has none), IsDelAP 0 while it is on.
api("queryClientAccountPeriod", function(p)
	return ok(queryOne("select *, case when IsOpenAP = 1 then 0 else 1 end as IsDelAP from CP_AccountPeriod where CSId = ? and IsDel = 0",
		{ p.ClientId or "" }) or {})
end)

---------------------------------------------------------------- 商品

local PRODUCT_COLUMNS = "p.ProductId, p.ProductCode, p.ProductName, p.ProductForm, p.ProductModel, p.ClassId, "
	.. "ifnull(c.ClassName, '') as ClassName, p.ProductUnit, ifnull(u.UnitName, '') as UnitName, ifnull(u.UnitName, '') as MainUnitName, "
	.. "p.ProductUnit as MainUnitId, p.BarCode, p.ProductImg, p.PropertyText, p.BuyPrice, p.SalePrice, p.PFPrice, p.PFPrice as WholesalePrice, "
	.. "p.MemberPrice, p.LowSalePricePer, p.RefPrice, p.RefPrice as ReferenceCost, p.CostPrice, p.CurStockCount, p.UpperLimit, "
	.. "p.LowerLimit, p.SNManage, p.IsMultiUnit, p.IsStop, cast(p.TopValue as text) as TopValue, p.TaxRate, p.ProductRemark, '1' as IsCategory, u.IsDecimal, "
	.. "p.PropertyId1, p.PropertyId2, p.PropertyId3, p.PropertyId4, p.PropertyId5"
local PRODUCT_FROM = " from CP_Product_Info p left join cp_product_class c on c.ClassId = p.ClassId"
	.. " left join CP_UnitSetting u on u.UnitId = p.ProductUnit where p.IsDel = 0"

-- classTree(classId): the class and every class under it.
local function classTree(classId)
	local ids, i = { classId }, 1
	while i <= #ids do
		for _, r in ipairs(query("select ClassId from cp_product_class where IsDel = 0 and ParentClassId = ?", { ids[i] })) do
			ids[#ids + 1] = r.ClassId
		end
		i = i + 1
	end
	return ids
end

-- queryProductList {SearchKey (name, code, form, property, bar code), ClassId (with its children), StopState ("0" live,
-- "1" stopped, "" all), SNManage, the filter form's ProductCode, ProductName, ProductForm, PropertyText, CurPage, PageSize}:
-- pinned products first.
api("queryProductList", function(p)
	local args = {}
	local sql = "select " .. PRODUCT_COLUMNS .. PRODUCT_FROM
		.. like(args, { "p.ProductName", "p.ProductCode", "p.ProductForm", "p.PropertyText", "p.BarCode", "p.PinYin" }, p.SearchKey)
		.. like(args, { "p.ProductCode" }, p.ProductCode) .. like(args, { "p.ProductName" }, p.ProductName)
		.. like(args, { "p.ProductForm" }, p.ProductForm) .. like(args, { "p.PropertyText" }, p.PropertyText)
	if trim(p.ClassId) ~= "" then
		local ids = classTree(p.ClassId)
		local marks = {}
		for _, id in ipairs(ids) do
			marks[#marks + 1] = "?"
			args[#args + 1] = id
		end
		sql = sql .. " and p.ClassId in (" .. table.concat(marks, ",") .. ")"
	end
	if trim(p.StopState) ~= "" then
		sql = sql .. " and ifnull(p.IsStop, 0) = cast(? as integer)"
		args[#args + 1] = num(p.StopState)
	end
	if trim(p.SNManage) ~= "" then
		sql = sql .. " and ifnull(p.SNManage, 0) = cast(? as integer)"
		args[#args + 1] = num(p.SNManage)
	end
	sql = sql .. " order by p.TopValue desc, p.CreateDate desc" .. pageClause(p, args)
	return okList(query(sql, args))
end)

-- queryInitProductList {SearchKey, CurPage, PageSize}: the products with their beginning stock over all warehouses.
api("queryInitProductList", function(p)
	local args = {}
	local rows = query("select " .. PRODUCT_COLUMNS .. ", ifnull((select sum(InitCount) from cp_productInitStock i where i.ProductId"
		.. " = p.ProductId), 0) as InitCount, ifnull((select sum(InitAmt) from cp_productInitStock i where i.ProductId = p.ProductId), 0)"
		.. " as InitAmt" .. PRODUCT_FROM .. like(args, { "p.ProductName", "p.ProductCode", "p.ProductForm", "p.BarCode" }, p.SearchKey)
		.. " order by p.CreateDate desc" .. pageClause(p, args), args)
	return okList(rows)
end)

-- detailProduct {ProductId}: the product with its units (UnitList), beginning stock (InitStock) and counts.
api("detailProduct", function(p)
	local row = queryOne("select " .. PRODUCT_COLUMNS .. PRODUCT_FROM .. " and p.ProductId = ?", { p.ProductId or "" })
	if not row then return fail("该商品不存在或已删除") end
	row.ProductState = num(row.IsStop) == 1 and 0 or 1
	for i = 1, 5 do
		local pid = row["PropertyId" .. i] or ""
		local text = pid ~= "" and queryOne("select PropertyText from CP_Product_PropertyText where PropertyId = ?", { pid })
		row["Property" .. i] = pid
		row["PropertyText" .. i] = text and text.PropertyText or ""
	end
	row.UnitList = query("select pu.UnitValue as UnitId, ifnull(u.UnitName, '') as UnitName, pu.UnitRatio, pu.IsMain as IsMainUnit,"
		.. " ifnull(u.IsDecimal, 0) as IsDecimal, pu.BarCode, pu.BuyPrice, pu.SalePrice, pu.PFPrice, ifnull(pu.LowerPrice, 0) as LowerPrice from CP_Product_Unit pu"
		.. " left join CP_UnitSetting u on u.UnitId = pu.UnitValue where pu.ProductId = ? and pu.IsDel = 0 order by pu.IsMain desc, pu.ShowOrder",
		{ row.ProductId })
	row.InitStock = json.array(query("select i.WarehouseId, ifnull(w.WarehouseName, '') as WarehouseName, w.BranchId, ifnull(b.BranchName, '') as BranchName,"
		.. " i.InitCount as InitStock, i.InitPrice, i.InitAmt from cp_productInitStock i left join cp_warehouse w on w.WarehouseId = i.WarehouseId"
		.. " left join CP_Branch b on b.BranchId = w.BranchId where i.ProductId = ?", { row.ProductId }))
	return ok(row)
end)

-- setInitStock(productId, list): the product's beginning stock per warehouse ({WarehouseId, InitCount, InitPrice, InitAmt});
-- the difference to what was there before moves the warehouse's count.
local function setInitStock(productId, list)
	if type(list) ~= "table" then return end
	for _, s in ipairs(list) do
		local warehouseId = s.WarehouseId or ""
		if warehouseId ~= "" then
			local c, price = num(s.InitStock or s.InitCount), num(s.InitPrice)
			local amt = num(s.InitAmt)
			if amt == 0 then amt = round(c * price, 2) end
			if price == 0 and c ~= 0 then price = round(amt / c, 4) end
			local old = queryOne("select Id, InitCount, InitAmt from cp_productInitStock where ProductId = ? and WarehouseId = ?", { productId, warehouseId })
			local diff = c - (old and num(old.InitCount) or 0)
			keepCost(productId, diff, amt - (old and num(old.InitAmt) or 0))
			if old then
				update("cp_productInitStock", "Id", { Id = old.Id, InitCount = c, InitPrice = price, InitAmt = amt })
			elseif c ~= 0 or amt ~= 0 then
				insert("cp_productInitStock", "Id", owner("cp_productInitStock", { Id = newId(), ProductId = productId, WarehouseId = warehouseId,
					InitCount = c, InitPrice = price, InitAmt = amt }))
			end
			if diff ~= 0 then changeStock(warehouseId, productId, diff, true) end
		end
	end
end

-- setSerials(productId, list): the serial numbers entered for the product ({SerialId (kept ones), WarehouseId, SerialNo,
-- SerialState, SerialRemark, IsDel}); a serial number another live one of the product holds is refused.
local function setSerials(productId, list)
	if type(list) ~= "table" then return end
	for i, s in ipairs(list) do
		local no, serialId = trim(s.SerialNo), trim(s.SerialId)
		if no ~= "" and num(s.IsDel) ~= 1 and queryOne("select 1 as X from CP_Product_SerialNo where ProductId = ? and SerialNo = ?"
			.. " and IsDel = 0 and SerialId <> ?", { productId, no, serialId }) then
			refuse("序列号【" .. no .. "】已存在")
		end
		local row = { SerialNo = no, WarehouseId = s.WarehouseId or "", SerialState = num(s.SerialState), SerialRemark = s.SerialRemark or "",
			IsDel = num(s.IsDel), ShowOrder = i }
		if serialId ~= "" then
			row.SerialId = serialId
			update("CP_Product_SerialNo", "SerialId", row)
		elseif no ~= "" and row.IsDel ~= 1 then
			row.SerialId, row.ProductId, row.SerialType, row.InDate = newId(), productId, 0, now()
			insert("CP_Product_SerialNo", "SerialId", owner("CP_Product_SerialNo", row))
		end
	end
end

-- newProduct {ProductId (empty = new), ProductName, ProductCode, ClassId, ProductForm, ProductRemark, ProductState
-- (1 = live), SNManage, PropertyText1..5, ProductImg, UnitList [{UnitId, UnitRatio, IsMain, BarCode, SalePrice, BuyPrice,
-- PFPrice, ...}], InitStock [{WarehouseId, InitCount, InitPrice, InitAmt}]}: Data {ProductId}.
api("newProduct", function(p)
	local name = trim(p.ProductName)
	if name == "" then return fail("商品名称不能为空") end
	local units = type(p.UnitList) == "table" and p.UnitList or {}
	local main = units[1]
	for _, u in ipairs(units) do if num(u.IsMainUnit or u.IsMain) == 1 then main = u end end
	if not main or trim(main.UnitId or main.UnitValue) == "" then return fail("请选择商品单位") end
	local id = trim(p.ProductId)
	local code = trim(p.ProductCode)
	if code ~= "" and taken("CP_Product_Info", "ProductCode", code, "ProductId", id) then return fail("商品编号【" .. code .. "】已存在") end
	for _, u in ipairs(units) do
		local barCode = trim(u.BarCode)
		if barCode ~= "" and queryOne("select 1 as X from CP_Product_Unit pu join CP_Product_Info pi on pi.ProductId = pu.ProductId"
			.. " where pu.IsDel = 0 and pi.IsDel = 0 and pu.BarCode = ? and pu.ProductId <> ?", { barCode, id }) then
			return fail("条形码【" .. barCode .. "】已被其他商品使用")
		end
	end
	-- PropertyText1..5 are the ids of the property texts picked; the product keeps them and their texts.
	local properties, propertyIds = {}, {}
	for i = 1, 5 do
		local pid = trim(p["PropertyText" .. i])
		propertyIds["PropertyId" .. i] = pid
		local text = pid ~= "" and queryOne("select PropertyText from CP_Product_PropertyText where PropertyId = ?", { pid })
		if text then properties[#properties + 1] = text.PropertyText end
	end
	local row = { ProductName = name, ProductCode = code, ClassId = p.ClassId or "", ProductForm = p.ProductForm or "",
		ProductRemark = p.ProductRemark or "", IsStop = (p.ProductState ~= nil and p.ProductState ~= "" and num(p.ProductState) == 0) and 1 or 0,
		SNManage = num(p.SNManage), ProductImg = p.ProductImg or "", PropertyText = table.concat(properties, ","),
		ProductUnit = main.UnitId or main.UnitValue, BarCode = main.BarCode or "", SalePrice = num(main.SalePrice),
		BuyPrice = num(main.BuyPrice), PFPrice = num(main.PFPrice), MemberPrice = num(main.MemberPrice),
		RefPrice = num(main.RefPrice or main.ReferenceCost), IsMultiUnit = #units > 1 and 1 or 0, PinYin = name }
	for k, v in pairs(propertyIds) do row[k] = v end
	return transaction(function()
		if id == "" then
			id = newId()
			row.ProductId = id
			row.CurStockCount = 0
			row.TopValue = 0
			insert("CP_Product_Info", "ProductId", owner("CP_Product_Info", row))
		else
			row.ProductId = id
			update("CP_Product_Info", "ProductId", row)
			exec("update CP_Product_Unit set IsDel = 1 where ProductId = ?", { id })
		end
		for i, u in ipairs(units) do
			insert("CP_Product_Unit", "Id", owner("CP_Product_Unit", { Id = newId(), ProductId = id, UnitValue = u.UnitId or u.UnitValue,
				UnitRatio = num(u.UnitRatio) ~= 0 and num(u.UnitRatio) or 1, IsMain = (u == main) and 1 or 0, BarCode = u.BarCode or "",
				BuyPrice = num(u.BuyPrice), SalePrice = num(u.SalePrice), PFPrice = num(u.PFPrice), LowerPrice = num(u.LowerPrice),
				ShowOrder = i }))
		end
		setInitStock(id, p.InitStock)
		setSerials(id, p.SnList)
		return saved("保存成功", { ProductId = id })
	end)
end)

-- delProduct {ProductId}: a product named on bills or holding stock stays.
api("delProduct", function(p)
	local row = queryOne("select ProductId, CurStockCount from CP_Product_Info where ProductId = ? and IsDel = 0", { p.ProductId or "" })
	if not row then return fail("该商品不存在或已删除") end
	for _, t in ipairs({ "CP_Sale_Detail", "CP_Buy_Detail", "CP_Sale_Order_Detail", "CP_Buy_Order_Detail" }) do
		if count("select count(*) as N from " .. t .. " where ProductId = ?", { row.ProductId }) > 0 then
			return fail("该商品已被单据引用，不能删除")
		end
	end
	if num(row.CurStockCount) ~= 0 then return fail("该商品还有库存，不能删除") end
	update("CP_Product_Info", "ProductId", { ProductId = row.ProductId, IsDel = 1 })
	return saved("删除成功", nil)
end)

-- topProduct / cancleTopProduct {ProductId}: pins the product to the top of the list, or unpins it.
api("topProduct", function(p)
	local top = num(queryOne("select ifnull(max(TopValue), 0) as N from CP_Product_Info").N) + 1
	update("CP_Product_Info", "ProductId", { ProductId = p.ProductId or "", TopValue = top })
	return saved("置顶成功", nil)
end)

api("cancleTopProduct", function(p)
	update("CP_Product_Info", "ProductId", { ProductId = p.ProductId or "", TopValue = 0 })
	return saved("已取消置顶", nil)
end)

-- detailProductInitStock {ProductId, BranchId}: every live warehouse with the product's beginning stock in it
-- (InitStock, InitPrice, InitAmt: the stock screen reads numbers).
api("detailProductInitStock", function(p)
	local args = { p.ProductId or "" }
	local sql = "select w.WarehouseId, w.WarehouseName, w.BranchId, ifnull(b.BranchName, '') as BranchName, ifnull(i.InitCount, 0) as InitStock,"
		.. " ifnull(i.InitPrice, 0) as InitPrice, ifnull(i.InitAmt, 0) as InitAmt from cp_warehouse w left join CP_Branch b on b.BranchId = w.BranchId"
		.. " left join cp_productInitStock i on i.WarehouseId = w.WarehouseId and i.ProductId = ? where w.IsDel = 0"
	if trim(p.BranchId) ~= "" then
		sql = sql .. " and w.BranchId = ?"
		args[#args + 1] = p.BranchId
	end
	return okList(query(sql .. " order by w.IsDefault desc, w.CreateDate", args))
end)

-- warehouseStock(p, extra): each live warehouse (of p.BranchId when given) with the product's stock (ProductCount) and
-- beginning stock (InitStock) there.
local function warehouseStock(p)
	local id = p.ProductId or ""
	local args = { id, id }
	local sql = "select w.WarehouseId, w.WarehouseName, ifnull(w.BranchId, '') as BranchId, ifnull(b.BranchName, '') as BranchName,"
		.. " ifnull((select sum(StockCount) from CP_WarehouseProductStockCount s where s.WarehouseId = w.WarehouseId and s.ProductId = ?), 0)"
		.. " as ProductCount, ifnull((select sum(InitCount) from cp_productInitStock i where i.WarehouseId = w.WarehouseId and i.ProductId = ?), 0)"
		.. " as InitStock from cp_warehouse w left join CP_Branch b on b.BranchId = w.BranchId where w.IsDel = 0"
	if trim(p.BranchId) ~= "" then
		sql = sql .. " and w.BranchId = ?"
		args[#args + 1] = p.BranchId
	end
	return query(sql .. " order by w.IsDefault desc, w.CreateDate", args)
end

-- detailProductSn {ProductId, BranchId}: the warehouses with the product's stock and its serial numbers in stock there
-- (SnList, SNCount).
api("detailProductSn", function(p)
	local rows = warehouseStock(p)
	for _, r in ipairs(rows) do
		r.ProductCount = math.floor(num(r.ProductCount))
		r.InitStock = math.floor(num(r.InitStock))
		r.SnList = json.array(query("select SerialId, SerialNo, SerialState, ifnull(SerialRemark, '') as SerialRemark, IsDel, WarehouseId"
			.. " from CP_Product_SerialNo where ProductId = ? and WarehouseId = ? and IsDel = 0 and SerialState = 0 order by ShowOrder",
			{ p.ProductId or "", r.WarehouseId }))
		r.SNCount = #r.SnList
	end
	return okList(rows)
end)

-- getProductCountInEveryWarehouseByProductId {ProductId}: each warehouse's stock of the product (AvailableStock, and
-- StockCount, which json gives for a whole count as SNCount's integer text) and its beginning stock (InitStock).
api("getProductCountInEveryWarehouseByProductId", function(p)
	local rows = warehouseStock({ ProductId = p.ProductId })
	for _, r in ipairs(rows) do
		r.AvailableStock = r.ProductCount
		r.StockCount = r.ProductCount
	end
	return okList(rows)
end)

-- queryUnitExist {BarCodeList [{BarCode}], ProductId}: Data {UnitExist 1 when a code is another product's already, else 0}.
api("queryUnitExist", function(p)
	local list = type(p.BarCodeList) == "table" and p.BarCodeList or {}
	for _, c in ipairs(list) do
		local barCode = trim(c.BarCode)
		if barCode ~= "" and queryOne("select 1 as X from CP_Product_Unit pu join CP_Product_Info pi on pi.ProductId = pu.ProductId"
			.. " where pu.IsDel = 0 and pi.IsDel = 0 and pu.BarCode = ? and pu.ProductId <> ?", { barCode, trim(p.ProductId) }) then
			return ok({ UnitExist = 1 })
		end
	end
	return ok({ UnitExist = 0 })
end)

-- queryPropertyColumnName: the product properties set up for the account (at most the form's five), each
-- with its key (ColumnName, which its texts are kept under) and the name shown (ColumnShowName).
api("queryPropertyColumnName", function(p)
	return okList(query("select Id as ColumnName, ColumnName as ColumnShowName from CP_Product_CustomColumn"
		.. " where IsDel = 0 and IsShow = 1 order by ShowOrder limit 5", {}))
end)

-- queryPropertyDropDownList {ColumnName}: the texts a product property has taken; the first page starts with the
-- row "无" (no PropertyId), which picks none and is neither renamed nor deleted.
api("queryPropertyDropDownList", function(p)
	local args = { p.ColumnName or "" }
	local rows = query("select PropertyId, PropertyText from CP_Product_PropertyText where IsDel = 0 and ColumnId = ?"
		.. " order by CreateDate" .. pageClause(p, args), args)
	if (tonumber(p.CurPage) or 1) <= 1 then table.insert(rows, 1, { PropertyId = "", PropertyText = "无" }) end
	return okList(rows)
end)

-- newPropertyText {ColumnName, PropertyText}: a new text for a product property.
api("newPropertyText", function(p)
	local text = trim(p.PropertyText)
	if text == "" then return fail("属性值不能为空") end
	if queryOne("select 1 as X from CP_Product_PropertyText where IsDel = 0 and ColumnId = ? and PropertyText = ? and PropertyId <> ?",
		{ p.ColumnName or "", text, trim(p.PropertyId) }) then
		return fail("属性值【" .. text .. "】已存在")
	end
	local id = trim(p.PropertyId)
	if id ~= "" then
		update("CP_Product_PropertyText", "PropertyId", { PropertyId = id, PropertyText = text })
		return saved("保存成功", { PropertyId = id, PropertyText = text })
	end
	id = newId()
	insert("CP_Product_PropertyText", "PropertyId", owner("CP_Product_PropertyText", { PropertyId = id, ColumnId = p.ColumnName or "", PropertyText = text }))
	return saved("保存成功", { PropertyId = id, PropertyText = text })
end)

-- delPropertyText {PropertyId}: a text no live product holds is deleted.
api("delPropertyText", function(p)
	local id = trim(p.PropertyId)
	if count("select count(*) as N from CP_Product_Info where IsDel = 0 and ? in (PropertyId1, PropertyId2, PropertyId3, PropertyId4, PropertyId5)",
		{ id }) > 0 then
		return fail("该属性值已被商品使用，不能删除")
	end
	update("CP_Product_PropertyText", "PropertyId", { PropertyId = id, IsDel = 1 })
	return saved("删除成功", nil)
end)

-- isRefByBills {ProductId}: Data true when a live bill names the product (its opening stock and serial numbers then stay).
api("isRefByBills", function(p)
	local id = trim(p.ProductId)
	for _, t in ipairs({ "CP_Sale_Detail", "CP_Sale_Return_Detail", "CP_Sale_Order_Detail", "CP_Buy_Detail", "CP_Buy_Return_Detail",
		"CP_Buy_Order_Detail", "CP_Warehouse_IO_Detail", "CP_Inv_Taking", "cp_transfer_detail", "cp_Lend_detail", "cp_Lend_return_detail" }) do
		if count("select count(*) as N from " .. t .. " where ProductId = ?", { id }) > 0 then return ok(true) end
	end
	return ok(false)
end)

-- isProductInWaitIOBill {ProductId}: Data true when a bill still waits for some of the product to go in or out.
api("isProductInWaitIOBill", function(p)
	local id = trim(p.ProductId)
	return ok(waitingProductCount(0, id) ~= 0 or waitingProductCount(1, id) ~= 0)
end)

-- ifProductAsProductPackageMember {ProductId}: Data {IsRelated 1 when a live package holds the product, else 0}.
api("ifProductAsProductPackageMember", function(p)
	local n = count("select count(*) as N from CP_Product_PT_Detail d join CP_Product_PT t on t.PTId = d.PTId where t.IsDel = 0 and d.ProductId = ?",
		{ trim(p.ProductId) })
	return ok({ IsRelated = n > 0 and 1 or 0 })
end)

-- getProductCountByWarehouseIdProductId {ProductId, WarehouseId}: Data {WarehouseId, StockCount (its stock there),
-- InitStock (the beginning stock stored there)}.
api("getProductCountByWarehouseIdProductId", function(p)
	local id, warehouseId = trim(p.ProductId), trim(p.WarehouseId)
	local init = queryOne("select ifnull(sum(InitCount), 0) as N from cp_productInitStock where ProductId = ? and WarehouseId = ?", { id, warehouseId })
	return ok({ WarehouseId = warehouseId, ProductId = id, StockCount = stockOf(id, warehouseId), InitStock = num(init.N) })
end)

-- queryProductStockByWarehouseId {WarehouseId, OrderProductList [{ProductId}]}: Data [{ProductId, CurStoreCount}] in that warehouse.
api("queryProductStockByWarehouseId", function(p)
	local rows = {}
	for _, r in ipairs(type(p.OrderProductList) == "table" and p.OrderProductList or {}) do
		rows[#rows + 1] = { ProductId = r.ProductId, CurStoreCount = stockOf(r.ProductId or "", trim(p.WarehouseId)) }
	end
	return okList(rows)
end)

-- queryProductNearPrice {PriceType, ProductUnit, ProductId, ContactName}: Data [{Type, Price}]: 1 retail, 2 wholesale and
-- 3 reference purchase price of the unit, 4 the client's last sale price, 5 the supplier's last purchase price (when there is one).
api("queryProductNearPrice", function(p)
	local id, unit = trim(p.ProductId), trim(p.ProductUnit)
	local price = queryOne("select ifnull(pu.SalePrice, p.SalePrice) as SalePrice, ifnull(pu.PFPrice, p.PFPrice) as PFPrice,"
		.. " ifnull(pu.BuyPrice, p.BuyPrice) as BuyPrice from CP_Product_Info p left join CP_Product_Unit pu on pu.ProductId = p.ProductId"
		.. " and pu.UnitValue = ? and pu.IsDel = 0 where p.ProductId = ?", { unit, id })
	if not price then return fail("该商品不存在或已删除") end
	local rows = { { Type = "1", Price = num(price.SalePrice) }, { Type = "2", Price = num(price.PFPrice) }, { Type = "3", Price = num(price.BuyPrice) } }
	local sale = queryOne("select d.SalePrice as Price from CP_Sale_Detail d join CP_Sale s on s.SaleId = d.SaleId join CP_Client_Info c"
		.. " on c.ClientId = s.ClientId where c.ClientName = ? and d.ProductId = ? and (? = '' or d.ProductUnit = ?) and s.WriteBack = 0"
		.. " and s.IsDel = 0 order by s.SaleDate desc, s.CreateDate desc", { trim(p.ContactName), id, unit, unit })
	if sale then rows[#rows + 1] = { Type = "4", Price = num(sale.Price) } end
	local buy = queryOne("select d.BuyPrice as Price from CP_Buy_Detail d join CP_Buy b on b.BuyId = d.BuyId join CP_Supplier_Info s"
		.. " on s.SupplierId = b.SupplierId where s.SupplierName = ? and d.ProductId = ? and (? = '' or d.ProductUnit = ?) and b.WriteBack = 0"
		.. " and b.IsDel = 0 order by b.BuyDate desc, b.CreateDate desc", { trim(p.ContactName), id, unit, unit })
	if buy then rows[#rows + 1] = { Type = "5", Price = num(buy.Price) } end
	return okList(rows)
end)

-- uploadProductImage {ImageData (Base64 of the picture)}: the picture kept beside the account's database; Data {ImageUrl, its path}.
api("uploadProductImage", function(p)
	local bytes = luajava.bindClass("android.util.Base64"):decode(p.ImageData or "", 0)
	local path = (session.DBPath or ""):gsub("[^/]*$", "") .. "product_" .. newId() .. ".jpg"
	local out = luajava.newInstance("java.io.FileOutputStream", path)
	out:write(bytes)
	out:close()
	return ok({ ImageUrl = path })
end)

-- queryGlobalAPState: Data true when the account manages clients' account periods (the login answer's IsOpenAccountPeriod).
api("queryGlobalAPState", function(p)
	local on = (session.LoginInfo or {}).IsOpenAccountPeriod
	return ok(on == true or on == 1 or on == "1")
end)

-- queryGeneralAPInfo: Data {Period, StartDate, AccountDate, CreditLimit}: the account's general account period, that a client set
-- to it takes: one month from the first day of the month the account started in, due on the 15th of the month after; no
-- credit limit ("").
api("queryGeneralAPInfo", function(p)
	local month = string.sub(tostring((session.LoginInfo or {}).StartDate or ""), 1, 7)
	if not string.match(month, "^%d%d%d%d%-%d%d$") then month = string.sub(today(), 1, 7) end
	local start = month .. "-01"
	return ok({ Period = 1, StartDate = start, AccountDate = queryOne("select date(?, '+1 months', '+14 days') as D", { start }).D,
		CreditLimit = "" })
end)
