-- Settings: the account's switches (cp_sys_config), the overall search over products, bills,
-- clients and suppliers, and a product's detail as the search shows it.

-- saveSysConfig {ConfigCode, ConfigValue, ConfigName}: stores the switch's value (a new row when
-- the account has none yet), recorded for sync.
api("saveSysConfig", function(p)
	if p.ConfigCode == nil or p.ConfigCode == "" then refuse("缺少配置项") end
	local value = tostring(p.ConfigValue == nil and "" or p.ConfigValue)
	local row = queryOne("select ConfigCode, ConfigName from cp_sys_config where ConfigCode=?", { p.ConfigCode })
	if row then
		update("cp_sys_config", "ConfigCode", { ConfigCode = p.ConfigCode, ConfigValue = value })
	else
		insert("cp_sys_config", "ConfigCode", { ConfigCode = p.ConfigCode, ConfigValue = value,
			ConfigName = p.ConfigName or "", SOBId = session.SOBId or "" })
	end
	return { IsSuccess = true, Message = "保存成功", Data = { ConfigCode = p.ConfigCode, ConfigValue = value } }
end)

-- The bills the search finds, one select per bill type (BusiType as the bill type picker names
-- them: 1 销售单, 11 销售订单, 2 销售退货单, 3 进货单, 33 进货订单, 4 进货退货单).
local billSelects = {
	{ type = "1", name = "销售单", sql = [[select '1' as BusiType, a.SaleId as BusiId, a.SaleNo as BusiNo, a.SaleDate as BusiDate,
		a.SaleAmt as BusiAmt, c.ClientName as CSName, w.WarehouseName, b.BranchName, u.UserName as CreateUserName,
		a.IOState as BusiState, a.Remark, a.ReceAmt as PayAmt, a.OweAmt, a.WriteBack, a.CreateDate
		from CP_Sale a left join CP_Client_Info c on c.ClientId=a.ClientId left join cp_warehouse w on w.WarehouseId=a.WarehouseId
		left join CP_Branch b on b.BranchId=a.BranchId left join CP_Sys_User u on u.UserId=a.CreateUserId where a.IsDel=0]] },
	{ type = "11", name = "销售订单", sql = [[select '11' as BusiType, a.SaleId as BusiId, a.SaleNo as BusiNo, a.SaleDate as BusiDate,
		a.ShouldPayAmt as BusiAmt, c.ClientName as CSName, '' as WarehouseName, b.BranchName, u.UserName as CreateUserName,
		a.AuditState as BusiState, a.Remark, 0 as PayAmt, 0 as OweAmt, a.WriteBack, a.CreateDate
		from CP_Sale_Order a left join CP_Client_Info c on c.ClientId=a.ClientId
		left join CP_Branch b on b.BranchId=a.BranchId left join CP_Sys_User u on u.UserId=a.CreateUserId where a.IsDel=0]] },
	{ type = "2", name = "销售退货单", sql = [[select '2' as BusiType, a.ReturnId as BusiId, a.ReturnNo as BusiNo, a.ReturnDate as BusiDate,
		a.ShouldReturnAmt as BusiAmt, c.ClientName as CSName, w.WarehouseName, b.BranchName, u.UserName as CreateUserName,
		a.IOState as BusiState, a.Remark, a.RealReturnAmt as PayAmt, a.OweAmt, a.WriteBack, a.CreateDate
		from CP_Sale_Return a left join CP_Client_Info c on c.ClientId=a.ClientId left join cp_warehouse w on w.WarehouseId=a.WarehouseId
		left join CP_Branch b on b.BranchId=a.BranchId left join CP_Sys_User u on u.UserId=a.CreateUserId where a.IsDel=0]] },
	{ type = "3", name = "进货单", sql = [[select '3' as BusiType, a.BuyId as BusiId, a.BuyNo as BusiNo, a.BuyDate as BusiDate,
		a.ShouldPayAmt as BusiAmt, s.SupplierName as CSName, w.WarehouseName, b.BranchName, u.UserName as CreateUserName,
		a.IOState as BusiState, a.Remark, a.RealPayAmt as PayAmt, a.OweAmt, a.WriteBack, a.CreateDate
		from CP_Buy a left join CP_Supplier_Info s on s.SupplierId=a.SupplierId left join cp_warehouse w on w.WarehouseId=a.WarehouseId
		left join CP_Branch b on b.BranchId=a.BranchId left join CP_Sys_User u on u.UserId=a.CreateUserId where a.IsDel=0]] },
	{ type = "33", name = "进货订单", sql = [[select '33' as BusiType, a.BuyId as BusiId, a.BuyNo as BusiNo, a.BuyDate as BusiDate,
		a.ShouldPayAmt as BusiAmt, s.SupplierName as CSName, '' as WarehouseName, b.BranchName, u.UserName as CreateUserName,
		a.AuditState as BusiState, a.Remark, 0 as PayAmt, 0 as OweAmt, a.WriteBack, a.CreateDate
		from CP_Buy_Order a left join CP_Supplier_Info s on s.SupplierId=a.SupplierId
		left join CP_Branch b on b.BranchId=a.BranchId left join CP_Sys_User u on u.UserId=a.CreateUserId where a.IsDel=0]] },
	{ type = "4", name = "进货退货单", sql = [[select '4' as BusiType, a.ReturnId as BusiId, a.ReturnNo as BusiNo, a.ReturnDate as BusiDate,
		a.ShouldReturnAmt as BusiAmt, s.SupplierName as CSName, w.WarehouseName, b.BranchName, u.UserName as CreateUserName,
		a.IOState as BusiState, a.Remark, a.RealReturnAmt as PayAmt, a.OweAmt, a.WriteBack, a.CreateDate
		from CP_Buy_Return a left join CP_Supplier_Info s on s.SupplierId=a.SupplierId left join cp_warehouse w on w.WarehouseId=a.WarehouseId
		left join CP_Branch b on b.BranchId=a.BranchId left join CP_Sys_User u on u.UserId=a.CreateUserId where a.IsDel=0]] },
}

-- The bills of busiType ("" = all) whose number or remark holds the words (exact number when exact).
local function searchBills(busiType, keyword, exact, p)
	local parts, args = {}, {}
	for _, b in ipairs(billSelects) do
		if busiType == nil or busiType == "" or busiType == b.type then
			if exact then
				parts[#parts + 1] = "select * from (" .. b.sql .. ") where BusiNo=?"
				args[#args + 1] = keyword
			else
				parts[#parts + 1] = "select * from (" .. b.sql .. ") where (BusiNo like ? or ifnull(Remark,'') like ?)"
				args[#args + 1] = "%" .. keyword .. "%"
				args[#args + 1] = "%" .. keyword .. "%"
			end
		end
	end
	if #parts == 0 then return {} end
	local sql = table.concat(parts, " union all ") .. " order by BusiDate desc, CreateDate desc"
	local list = query(sql .. pageClause(p, args), args)
	local names = {}
	for _, b in ipairs(billSelects) do names[b.type] = b.name end
	for _, row in ipairs(list) do
		row.BusiTypeName = names[row.BusiType] or ""
		row.PayState = num(row.OweAmt) > 0 and "0" or "1"
		row.ReceiveState = row.PayState
		row.TakingStatus = ""
	end
	return list
end

local productColumns = [[select p.ProductId, p.ProductName, p.ProductCode, p.ProductForm, ifnull(us.UnitName, '') as ProductUnit, p.PropertyText,
	p.BarCode, p.SalePrice, p.BuyPrice, p.CurStockCount as CurStoreCount, round(p.CurStockCount * p.CostPrice, 2) as StockAmt,
	c.ClassName, p.ProductImg from CP_Product_Info p left join cp_product_class c on c.ClassId=p.ClassId
	left join CP_UnitSetting us on us.UnitId=p.ProductUnit where p.IsDel=0]]

-- The products whose name, code, spec, attributes or a barcode (of any unit) hold the words (exact
-- barcode when exact).
local function searchProducts(keyword, exact, p)
	local args
	local sql
	if exact then
		sql = productColumns .. [[ and (p.BarCode=? or exists (select 1 from CP_Product_Unit u
			where u.ProductId=p.ProductId and u.IsDel=0 and u.BarCode=?))]]
		args = { keyword, keyword }
	else
		local like = "%" .. keyword .. "%"
		sql = productColumns .. [[ and (p.ProductName like ? or p.ProductCode like ? or ifnull(p.ProductForm,'') like ?
			or ifnull(p.PropertyText,'') like ? or ifnull(p.BarCode,'') like ? or ifnull(p.PinYin,'') like ? or exists (select 1
			from CP_Product_Unit u where u.ProductId=p.ProductId and u.IsDel=0 and u.BarCode like ?))]]
		args = { like, like, like, like, like, like, like }
	end
	sql = sql .. " order by p.TopValue desc, p.ProductCode"
	return query(sql .. pageClause(p, args), args)
end

-- The clients (kind "Client") or suppliers ("Supplier") whose code, name, remark, contact or phone
-- hold the words, with what they owe.
local function searchContacts(kind, keyword, p)
	local like = "%" .. keyword .. "%"
	local t = kind == "Client" and "CP_Client_Info" or "CP_Supplier_Info"
	local cls = kind == "Client" and "CP_Client_Class" or "CP_Supplier_Class"
	local sql = "select a." .. kind .. "Id, a." .. kind .. "Name, a." .. kind .. "Code, a.RelateId, a.LinkMan, a.Tel, a.ComTel,"
		.. " a.Address, a.Remark, a.Email, c.ClassName, b.BranchName, '' as Level, '0' as RecentFlag from " .. t .. " a"
		.. " left join " .. cls .. " c on c.ClassId=a.ClassId left join CP_Branch b on b.BranchId=a.BranchId"
		.. " where a.IsDel=0 and (a." .. kind .. "Code like ? or a." .. kind .. "Name like ? or ifnull(a.Remark,'') like ?"
		.. " or ifnull(a.LinkMan,'') like ? or ifnull(a.Tel,'') like ? or ifnull(a.ComTel,'') like ?) order by a." .. kind .. "Code"
	local args = { like, like, like, like, like, like }
	local list = query(sql .. pageClause(p, args), args)
	for _, row in ipairs(list) do
		row.Balance = kind == "Client" and clientDebt(row.ClientId) or supplierDebt(row.SupplierId)
	end
	return list
end

-- searchList {ScanMode, BusiId, SearchType, Keyword, CurPage, PageSize}: SearchType 1 products,
-- 2 bills (of bill type BusiId, "" = all), 3 clients, 4 suppliers. A scan (ScanMode not empty)
-- looks the scanned code up as a product barcode and a bill number: Data {List}, a product row
-- carrying BusiType "0" and its fields under ProInfo.
api("searchList", function(p)
	local keyword = p.Keyword == nil and "" or tostring(p.Keyword)
	keyword = keyword:gsub("^%s+", ""):gsub("%s+$", "")
	if p.ScanMode ~= nil and p.ScanMode ~= "" then
		local list = {}
		for _, product in ipairs(searchProducts(keyword, true, {})) do
			local row = {}
			for k, v in pairs(product) do row[k] = v end
			row.BusiType = "0"
			row.ProInfo = product
			list[#list + 1] = row
		end
		for _, bill in ipairs(searchBills("", keyword, true, {})) do list[#list + 1] = bill end
		return ok({ List = json.array(list) })
	end
	local t = tostring(p.SearchType or "1")
	local list
	if t == "2" then
		list = searchBills(p.BusiId, keyword, false, p)
	elseif t == "3" then
		list = searchContacts("Client", keyword, p)
	elseif t == "4" then
		list = searchContacts("Supplier", keyword, p)
	else
		list = searchProducts(keyword, false, p)
	end
	return ok(json.array(list))
end)

-- The product's count in the branch's warehouses (all of them without a branch) or in one warehouse.
local function stockIn(productId, branchId, warehouseId)
	if warehouseId ~= nil and warehouseId ~= "" then return stockOf(productId, warehouseId) end
	if branchId == nil or branchId == "" then return stockOf(productId, "") end
	local row = queryOne([[select sum(s.StockCount) as C from CP_WarehouseProductStockCount s join cp_warehouse w
		on w.WarehouseId=s.WarehouseId where s.ProductId=? and w.BranchId=?]], { productId, branchId })
	return row and num(row.C) or 0
end

-- What the bills not yet through the warehouse (IOState 1) will bring in and take out.
local function awaitingIO(productId)
	local function total(sql)
		local row = queryOne(sql, { productId })
		return row and num(row.C) or 0
	end
	local inCount = total([[select sum(d.BuyCount * d.UnitRatio) as C from CP_Buy_Detail d join CP_Buy b on b.BuyId=d.BuyId
		where d.ProductId=? and b.IsDel=0 and b.WriteBack=0 and b.IOState=1]])
		+ total([[select sum(d.ReturnCount * d.UnitRatio) as C from CP_Sale_Return_Detail d join CP_Sale_Return r
		on r.ReturnId=d.ReturnId where d.ProductId=? and r.IsDel=0 and r.WriteBack=0 and r.IOState=1]])
	local outCount = total([[select sum(d.SaleCount * d.UnitRatio) as C from CP_Sale_Detail d join CP_Sale s on s.SaleId=d.SaleId
		where d.ProductId=? and s.IsDel=0 and s.WriteBack=0 and s.IOState=1]])
		+ total([[select sum(d.ReturnCount * d.UnitRatio) as C from CP_Buy_Return_Detail d join CP_Buy_Return r
		on r.ReturnId=d.ReturnId where d.ProductId=? and r.IsDel=0 and r.WriteBack=0 and r.IOState=1]])
	return inCount, outCount
end

-- searchProductDetail {BranchId, WarehouseId, ProductId}: the product with its units (UnitName,
-- IsMainUnit, prices, BarCode) and its stock: StockCount, AvailableStockCount (less what waits to
-- go out), WInStockCount, WOutStockCount and the number of warehouses that hold it.
api("searchProductDetail", function(p)
	local product = queryOne([[select p.*, c.ClassName, ifnull(us.UnitName, '') as ProductUnitName from CP_Product_Info p
		left join cp_product_class c on c.ClassId=p.ClassId left join CP_UnitSetting us on us.UnitId=p.ProductUnit
		where p.ProductId=? and p.IsDel=0]], { p.ProductId or "" })
	if not product then return fail("商品不存在或已被删除") end
	local units = {}
	local hasMain = false
	for _, u in ipairs(query([[select ifnull(us.UnitName, '') as UnitName, pu.IsMain as IsMainUnit, pu.UnitRatio, pu.SalePrice, pu.PFPrice,
		pu.BuyPrice, pu.BarCode from CP_Product_Unit pu left join CP_UnitSetting us on us.UnitId=pu.UnitValue
		where pu.ProductId=? and pu.IsDel=0 order by pu.IsMain desc, pu.ShowOrder]], { product.ProductId })) do
		if num(u.IsMainUnit) == 1 then hasMain = true end
		units[#units + 1] = u
	end
	if not hasMain then
		table.insert(units, 1, { UnitName = product.ProductUnitName, IsMainUnit = 1, UnitRatio = 1, SalePrice = product.SalePrice,
			PFPrice = product.PFPrice, BuyPrice = product.BuyPrice, BarCode = product.BarCode })
	end
	local stock = stockIn(product.ProductId, p.BranchId, p.WarehouseId)
	local inCount, outCount = awaitingIO(product.ProductId)
	local warehouses = queryOne("select count(*) as C from CP_WarehouseProductStockCount where ProductId=? and StockCount<>0",
		{ product.ProductId })
	product.UnitList = json.array(units)
	product.StockCount = stock
	product.AvailableStockCount = round(stock - outCount)
	product.WInStockCount = inCount
	product.WOutStockCount = outCount
	product.WarehouseCount = warehouses and num(warehouses.C) or 0
	product.PropertyList = product.PropertyText
	return ok(product)
end)

-- updateLastLookDate {UserId, Type}: the time the user last looked at the out bills (Type 1) or the
-- in bills (Type 2), kept on the user's row.
api("updateLastLookDate", function(p)
	local column = tostring(p.Type) == "2" and "LastLookInDate" or "LastLookOutDate"
	update("CP_Sys_User", "UserId", { UserId = p.UserId or session.UserId or "", [column] = now() })
	return ok(nil)
end)
