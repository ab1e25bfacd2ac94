-- Stock: the stock query and running list, stock counts, transfers, the in and out bills of the bills that wait for
-- them (the in/out switch IsOpenIO), and serial numbers. Counts, transfers and in/out records move the warehouses'
-- stock through changeStock (biz_ledger.lua).

-- The product rows with their stock, one warehouse's or the account's total.
local function stockRows(p, args, where)
	local sql = "select a.ProductId, a.ProductName, a.ProductCode, ifnull(a.BarCode,'') as BarCode, ifnull(a.ProductForm,'') as ProductForm, " ..
		"ifnull(a.SNManage,0) as SNManage, ifnull(a.IsStop,0) as IsStop, ifnull(u.UnitName,'') as UnitName, ifnull(u.IsDecimal,'1') as IsDecimal, " ..
		"ifnull(a.ProductImg,'') as ProductImg, coalesce(nullif(a.CostPrice,0), a.BuyPrice, 0) as CostPrice, ifnull(a.SalePrice,0) as SalePrice, "
	if p.WarehouseId and p.WarehouseId ~= "" then
		sql = sql .. "ifnull(s.StockCount,0) as StockCount, ? as WarehouseId from CP_Product_Info a " ..
			"left join CP_WarehouseProductStockCount s on s.ProductId=a.ProductId and s.WarehouseId=? "
		args[#args + 1] = p.WarehouseId
		args[#args + 1] = p.WarehouseId
	else
		sql = sql .. "ifnull(a.CurStockCount,0) as StockCount, '' as WarehouseId from CP_Product_Info a "
	end
	sql = sql .. "left join CP_UnitSetting u on u.UnitId=a.ProductUnit where ifnull(a.IsDel,0)=0" .. (where or "")
	return sql
end

-- queryStockProductList {SearchKey, ClassId, WarehouseId, StopState, ShowZeroStock, CurPage, PageSize}:
-- Data [{ProductId, ProductName, ProductCode, StockCount, StockAmt, UnitName, WarehouseName...}].
api("queryStockProductList", function(p)
	local args = {}
	local sql = stockRows(p, args, "")
	if p.SearchKey and p.SearchKey ~= "" then
		sql = sql .. " and (a.ProductName like ? or a.ProductCode like ? or a.BarCode like ?)"
		local key = "%" .. p.SearchKey .. "%"
		args[#args + 1] = key; args[#args + 1] = key; args[#args + 1] = key
	end
	if p.ClassId and p.ClassId ~= "" then
		sql = sql .. " and a.ClassId=?"
		args[#args + 1] = p.ClassId
	end
	if tostring(p.StopState or "0") ~= "1" then sql = sql .. " and ifnull(a.IsStop,0)=0" end
	if p.SNManage and p.SNManage ~= "" then
		sql = sql .. " and ifnull(a.SNManage,0)=cast(? as integer)"
		args[#args + 1] = num(p.SNManage)
	end
	sql = "select * from (" .. sql .. ")" .. (tostring(p.ShowZeroStock or "0") == "1" and "" or " where StockCount<>0") ..
		" order by ProductName" .. pageClause(p, args)
	local rows = query(sql, args)
	local warehouse = p.WarehouseId and queryOne("select WarehouseSimpleName from cp_warehouse where WarehouseId=?", { p.WarehouseId })
	for _, r in ipairs(rows) do
		r.StockAmt = round(num(r.StockCount) * num(r.CostPrice), 2)
		r.WarehouseName = warehouse and warehouse.WarehouseSimpleName or "全部仓库"
	end
	return ok(json.array(rows))
end)

-- queryProductIOList {ProductId, WarehouseId, BranchId, SearchKey, CurPage, PageSize}: the product's running list,
-- newest first (bills of one second in the order they were written): each bill that moved it, its in and out count and
-- the stock after it. BillType is the code the row's tap opens by (1 purchase, 2 purchase return, 3 sale, 4 sale return,
-- 5 count, 7 transfer), BusiId that bill; an in/out record (BillId) has IOType 1 in or 2 out, else 0. BusiDate is the
-- move's day (the list groups on it), BusiTime its date as the bill holds it.
api("queryProductIOList", function(p)
	if p.ProductId == nil or p.ProductId == "" then refuse("请选择商品") end
	local args = { p.ProductId, p.ProductId, p.ProductId, p.ProductId, p.ProductId, p.ProductId, p.ProductId, p.ProductId }
	local where = ""
	if p.WarehouseId and p.WarehouseId ~= "" then
		where = " and WarehouseId=?"
		args[#args + 1] = p.WarehouseId
	end
	if p.SearchKey and p.SearchKey ~= "" then where = where .. " and BillNo like ?"; args[#args + 1] = "%" .. p.SearchKey .. "%" end
	if p.BranchId and p.BranchId ~= "" then
		where = where .. " and WarehouseId in (select WarehouseId from cp_warehouse where BranchId=? or ifnull(BranchId,'')='')"
		args[#args + 1] = p.BranchId
	end
	local sql = "select * from (" ..
		"select t.TakBillId as BillId, b.TakBillNo as BillNo, '5' as BillType, b.TakingDate as BusiDate, b.CreateDate, t.WarehouseId, t.TakCount as Qty, " ..
		"t.TakBillId as BusiId, '0' as IOType, b.CreateUserId as BusiUserId " ..
		"from CP_Inv_Taking t join CP_Inv_TakBill b on b.TakBillId=t.TakBillId where b.TakingStatus<>1 and b.IsDel=0 and b.WriteBack=0 and t.ProductId=? " ..
		"union all select r.TranId, r.TranNo, '7', r.TranDate, r.CreateDate, r.OutWareHouseId, -d.TranCount, r.TranId, '0', r.CreateUserId from cp_transfer_detail d join cp_transfer r on r.TranId=d.TranId " ..
		"where r.IsDel=0 and r.WriteBack=0 and d.ProductId=? union all select r.TranId, r.TranNo, '7', r.TranDate, r.CreateDate, r.InWareHouseId, d.TranCount, r.TranId, '0', r.CreateUserId " ..
		"from cp_transfer_detail d join cp_transfer r on r.TranId=d.TranId where r.IsDel=0 and r.WriteBack=0 and d.ProductId=? " ..
		"union all select o.IOId, o.IONo, case o.BusiType when 3 then '1' when 4 then '2' when 1 then '3' else '4' end, o.IODate, o.CreateDate, o.WarehouseId, " ..
		"case when o.IOType=0 then d.IOCount else -d.IOCount end, o.BusiId, case when o.IOType=0 then '1' else '2' end, o.CreateUserId from CP_Warehouse_IO_Detail d join CP_Warehouse_IO o on o.IOId=d.IOId " ..
		"where o.IsDel=0 and o.WriteBack=0 and d.ProductId=? " ..
		"union all select b.BuyId, b.BuyNo, '1', b.BuyDate, b.CreateDate, b.WarehouseId, d.BuyCount*ifnull(nullif(d.UnitRatio,0),1), b.BuyId, '0', b.CreateUserId from CP_Buy_Detail d " ..
		"join CP_Buy b on b.BuyId=d.BuyId where b.IsRealTimeIO=1 and b.WriteBack=0 and ifnull(b.IsDel,0)=0 and d.ProductId=? " ..
		"union all select b.SaleId, b.SaleNo, '3', b.SaleDate, b.CreateDate, b.WarehouseId, -d.SaleCount*ifnull(nullif(d.UnitRatio,0),1), b.SaleId, '0', b.CreateUserId from CP_Sale_Detail d " ..
		"join CP_Sale b on b.SaleId=d.SaleId where b.IsRealTimeIO=1 and b.WriteBack=0 and ifnull(b.IsDel,0)=0 and d.ProductId=? " ..
		"union all select b.ReturnId, b.ReturnNo, '4', b.ReturnDate, b.CreateDate, b.WarehouseId, d.ReturnCount*ifnull(nullif(d.UnitRatio,0),1), b.ReturnId, '0', b.CreateUserId " ..
		"from CP_Sale_Return_Detail d join CP_Sale_Return b on b.ReturnId=d.ReturnId where b.IsRealTimeIO=1 and b.WriteBack=0 and ifnull(b.IsDel,0)=0 and d.ProductId=? " ..
		"union all select b.ReturnId, b.ReturnNo, '2', b.ReturnDate, b.CreateDate, b.WarehouseId, -d.ReturnCount*ifnull(nullif(d.UnitRatio,0),1), b.ReturnId, '0', b.CreateUserId " ..
		"from CP_Buy_Return_Detail d join CP_Buy_Return b on b.ReturnId=d.ReturnId where b.IsRealTimeIO=1 and b.WriteBack=0 and ifnull(b.IsDel,0)=0 and d.ProductId=?) where 1=1" .. where ..
		" order by CreateDate desc, ifnull((select rowid from CP_Data_Version_M v where v.KeyValue=lower(BillId)),0) desc, Qty desc"
	local newer = { table.unpack(args) }
	local moves = query(sql .. pageClause(p, args), args)
	local stock = stockOf(p.ProductId, p.WarehouseId)
	if (p.WarehouseId or "") == "" and (p.BranchId or "") ~= "" then
		stock = num(queryOne("select sum(s.StockCount) as N from CP_WarehouseProductStockCount s join cp_warehouse w on w.WarehouseId=s.WarehouseId " ..
			"where s.ProductId=? and (w.BranchId=? or ifnull(w.BranchId,'')='')", { p.ProductId, p.BranchId }).N)
	end
	-- a later page starts from the stock before the moves of the pages above it
	if #args > #newer and args[#args - 1] > 0 then
		newer[#newer + 1] = args[#args - 1]
		stock = round(stock - num(queryOne("select sum(Qty) as N from (" .. sql .. " limit ?)", newer).N))
	end
	local unit = queryOne("select ifnull(u.UnitName,'') as UnitName, a.ProductName from CP_Product_Info a left join CP_UnitSetting u on u.UnitId=a.ProductUnit where a.ProductId=?",
		{ p.ProductId }) or {}
	for _, m in ipairs(moves) do
		local qty = num(m.Qty)
		m.InCount = qty > 0 and qty or 0
		m.OutCount = qty < 0 and -qty or 0
		m.StockCount = stock
		m.UnitName = unit.UnitName or ""
		m.ProductName = unit.ProductName or ""
		local w = queryOne("select WarehouseSimpleName from cp_warehouse where WarehouseId=?", { m.WarehouseId or "" })
		m.WarehouseName = w and w.WarehouseSimpleName or ""
		m.IsWriteBack = 0
		m.BusiTime = m.BusiDate or ""
		m.BusiDate = string.sub(m.BusiDate or "", 1, 10)
		stock = round(stock - qty)
	end
	return ok(json.array(moves))
end)

-- The rows of a count or a transfer must name products that exist, with an amount.
local function checkProducts(list, countKey, what)
	if list == nil or #list == 0 then refuse("请选择" .. what .. "商品") end
	for _, item in ipairs(list) do
		local product = queryOne("select ProductName from CP_Product_Info where ProductId=? and ifnull(IsDel,0)=0", { item.ProductId or "" })
		if product == nil then refuse("商品不存在") end
		if item[countKey] == nil or item[countKey] == "" or num(item[countKey]) < 0 then
			refuse(product.ProductName .. "的数量不正确")
		end
	end
end

-- countSerials(takBillId, takId, item): keeps the serial numbers entered for a counted product (its SNList [{SerialId, SerialNo,
-- SerialType, SerialRemark, IsDel}]; SerialType 1 counted but not in stock, 2 in stock but not counted, 3 counted and in stock).
local function countSerials(takBillId, takId, item)
	for _, sn in ipairs(type(item.SNList) == "table" and item.SNList or {}) do
		if type(sn) == "table" and tostring(sn.IsDel or "0") ~= "1" and (sn.SerialNo or "") ~= "" then
			insert("cp_Inv_Taking_Serial", "Id", { Id = newId(), TakBillId = takBillId, TakId = takId, ProductId = item.ProductId,
				SerialId = sn.SerialId or "", SerialNo = sn.SerialNo, SerialType = num(sn.SerialType) > 0 and num(sn.SerialType) or 1,
				SerialRemark = sn.SerialRemark or "", ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
		end
	end
end

-- applyCountSerials(takBillId, takId, productId, warehouseId): a finished count's serial numbers of one product, when it has
-- any, become the warehouse's: numbers counted but not in stock come in, numbers in stock but not counted go out, each
-- recorded on CP_SerialNo_IO_Detail under the count (BusiType 5, as InventoryCountsLDBusiness writes it).
local function applyCountSerials(takBillId, takId, productId, warehouseId)
	local kept = query("select SerialNo, SerialType, SerialRemark from cp_Inv_Taking_Serial where TakId=?", { takId })
	if #kept == 0 then return end
	local counted = {}
	for _, sn in ipairs(kept) do
		if num(sn.SerialType) ~= 2 then counted[string.lower(sn.SerialNo)] = sn end
	end
	local function record(serialId, state)
		insert("CP_SerialNo_IO_Detail", "Id", { Id = newId(), SerialId = serialId, ProductId = productId, WarehouseId = warehouseId,
			BusiType = 5, BusiId = takBillId, BusiDetailId = takId, SerialState = state, IsDel = 0, ContactId = session.ContactId or "",
			SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() })
	end
	for _, s in ipairs(query("select SerialId, SerialNo from CP_Product_SerialNo where ProductId=? and WarehouseId=? and ifnull(SerialState,0)=0 " ..
		"and ifnull(IsDel,0)=0", { productId, warehouseId })) do
		if counted[string.lower(s.SerialNo)] then
			counted[string.lower(s.SerialNo)] = nil
		else
			update("CP_Product_SerialNo", "SerialId", { SerialId = s.SerialId, SerialState = 1, OutDate = now() })
			record(s.SerialId, 1)
		end
	end
	for no, sn in pairs(counted) do
		local old = queryOne("select SerialId from CP_Product_SerialNo where lower(SerialNo)=? and ProductId=? and ifnull(IsDel,0)=0", { no, productId })
		local row = { SerialId = old and old.SerialId or newId(), SerialNo = sn.SerialNo, ProductId = productId, WarehouseId = warehouseId,
			SerialState = 0, InDate = now(), OutDate = "", SerialRemark = sn.SerialRemark or "" }
		if old then
			update("CP_Product_SerialNo", "SerialId", row)
		else
			row.IsDel, row.ContactId, row.SOBId, row.CreateUserId, row.CreateDate = 0, session.ContactId or "", session.SOBId or "", session.UserId or "", now()
			insert("CP_Product_SerialNo", "SerialId", row)
		end
		record(row.SerialId, 0)
	end
end

-- addInventory {TakBillId, TakBillNo, TakingDate, TakingState, OperatorId, BillRemark, WarehouseId, BranchId,
-- ProductList [{ProductId, ProductUnit, TakRealCount}]}: saves a count. TakingState "1" keeps it as a draft (a saved
-- draft is replaced); any other state finishes it: each product's stock in the warehouse is set to its counted amount.
api("addInventory", function(p)
	if p.WarehouseId == nil or p.WarehouseId == "" then refuse("请选择盘点仓库") end
	checkProducts(p.ProductList, "TakRealCount", "盘点")
	return transaction(function()
		local draft = tostring(p.TakingState) == "1"
		local id = p.TakBillId
		if id and id ~= "" then
			local old = queryOne("select TakingStatus from CP_Inv_TakBill where TakBillId=?", { id })
			if old and num(old.TakingStatus) ~= 1 then refuse("该盘点单已完成，不能修改") end
			exec("delete from CP_Inv_Taking where TakBillId=?", { id })
			exec("delete from cp_Inv_Taking_Serial where TakBillId=?", { id })
		else
			id = newId()
		end
		local no = (p.TakBillNo and p.TakBillNo ~= "") and p.TakBillNo or nextBillNo(BillTypes.STOCK_TAKING)
		local row = { TakBillId = id, TakBillNo = no, WarehouseId = p.WarehouseId, BranchId = p.BranchId or "",
			TakingDate = (p.TakingDate and p.TakingDate ~= "") and p.TakingDate or today(), TakingStatus = draft and 1 or 2,
			BillRemark = p.BillRemark or "", OperatorId = (p.OperatorId and p.OperatorId ~= "") and p.OperatorId or session.UserId or "",
			WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateUserId = session.UserId or "",
			CreateDate = now() }
		if queryOne("select TakBillId from CP_Inv_TakBill where TakBillId=?", { id }) then
			update("CP_Inv_TakBill", "TakBillId", row)
		else
			insert("CP_Inv_TakBill", "TakBillId", row)
		end
		local differs = false
		for _, item in ipairs(p.ProductList) do
			local book = stockOf(item.ProductId, p.WarehouseId)
			local real = num(item.TakRealCount)
			local diff = round(real - book)
			if diff ~= 0 then differs = true end
			local takId = newId()
			insert("CP_Inv_Taking", "TakId", { TakId = takId, TakBillId = id, ProductId = item.ProductId,
				ProductUnit = item.ProductUnit or "", TakSaveCount = book, TakRealCount = real, TakCount = diff, IsChecked = 1,
				WarehouseId = p.WarehouseId, ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
			if not draft and diff ~= 0 then changeStock(p.WarehouseId, item.ProductId, diff, true) end
			countSerials(id, takId, item)
			if not draft then applyCountSerials(id, takId, item.ProductId, p.WarehouseId) end
		end
		if not draft then
			update("CP_Inv_TakBill", "TakBillId", { TakBillId = id, TakingStatus = differs and 2 or 3 })
		end
		return { IsSuccess = true, Message = draft and "盘点单已保存为草稿" or "盘点完成", Data = { TakBillId = id, TakBillNo = no, BillNo = no } }
	end)
end)

-- queryInventoryList {WriteBack, WarehouseId, StartDate, EndDate, SearchKey, TakingState, CurPage, PageSize}: the counts,
-- newest first: Data [{TakBillId, TakBillNo, TakingDate, WarehouseName, ProductName, ProductCount, TakingStatus, IsWriteBack}].
api("queryInventoryList", function(p)
	local args = {}
	local sql = "select a.TakBillId, a.TakBillNo, date(a.TakingDate) as TakingDate, ifnull(w.WarehouseSimpleName,'') as WarehouseName, " ..
		"a.TakingStatus, a.WriteBack as IsWriteBack, ifnull(a.BillRemark,'') as BillRemark, " ..
		"(select count(*) from CP_Inv_Taking t where t.TakBillId=a.TakBillId) as ProductCount, " ..
		"(select p.ProductName from CP_Inv_Taking t join CP_Product_Info p on p.ProductId=t.ProductId where t.TakBillId=a.TakBillId limit 1) as ProductName " ..
		"from CP_Inv_TakBill a left join cp_warehouse w on w.WarehouseId=a.WarehouseId where a.IsDel=0"
	if p.WriteBack and p.WriteBack ~= "" then sql = sql .. " and a.WriteBack=?"; args[#args + 1] = num(p.WriteBack) end
	if p.WarehouseId and p.WarehouseId ~= "" then sql = sql .. " and a.WarehouseId=?"; args[#args + 1] = p.WarehouseId end
	if p.TakingState and p.TakingState ~= "" then sql = sql .. " and a.TakingStatus=?"; args[#args + 1] = num(p.TakingState) end
	if p.StartDate and p.StartDate ~= "" then sql = sql .. " and date(a.TakingDate)>=?"; args[#args + 1] = p.StartDate end
	if p.EndDate and p.EndDate ~= "" then sql = sql .. " and date(a.TakingDate)<=?"; args[#args + 1] = p.EndDate end
	if p.SearchKey and p.SearchKey ~= "" then sql = sql .. " and a.TakBillNo like ?"; args[#args + 1] = "%" .. p.SearchKey .. "%" end
	sql = sql .. " order by a.CreateDate desc" .. pageClause(p, args)
	local rows = query(sql, args)
	for _, r in ipairs(rows) do
		if num(r.ProductCount) > 1 then r.ProductName = r.ProductName .. "等" .. r.ProductCount .. "种商品" end
	end
	return ok(json.array(rows))
end)

-- The count's rows with the product's name, unit and the over / short amounts the detail screens show.
local function takingRows(where, args)
	local rows = query("select t.TakId, t.TakBillId, t.ProductId, p.ProductName, p.ProductCode, ifnull(p.SNManage,0) as SNManage, " ..
		"ifnull(p.ProductImg,'') as ProductImg, t.TakSaveCount, t.TakRealCount, t.TakCount, ifnull(u.UnitName,'') as UnitName, " ..
		"ifnull(u.IsDecimal,'1') as IsDecimal, ifnull(w.WarehouseSimpleName,'') as WarehouseName from CP_Inv_Taking t " ..
		"left join CP_Product_Info p on p.ProductId=t.ProductId left join CP_UnitSetting u on u.UnitId=p.ProductUnit " ..
		"left join cp_warehouse w on w.WarehouseId=t.WarehouseId where " .. where, args)
	for _, r in ipairs(rows) do
		local diff = num(r.TakCount)
		r.OverageCount = diff > 0 and diff or 0
		r.ShortageCount = diff < 0 and -diff or 0
		r.OpenUnitConversion = "0"
		local sn = queryOne("select count(*) as N, sum(case when SerialType=3 then 1 else 0 end) as F from cp_Inv_Taking_Serial where TakId=?", { r.TakId })
		r.SnCount = num(sn.N)
		r.FitSnCount = num(sn.F)
	end
	return rows
end

-- queryInventoryDetail {TakBillId}: the count's bill (TakBillNo, TakingDate, WarehouseName, TakingStatus...).
api("queryInventoryDetail", function(p)
	local bill = queryOne("select a.TakBillId, a.TakBillNo, date(a.TakingDate) as TakingDate, a.WarehouseId, a.BranchId, a.TakingStatus, " ..
		"a.WriteBack, ifnull(a.BillRemark,'') as BillRemark, a.OperatorId, ifnull(o.UserName,'') as OperatorName, " ..
		"ifnull(c.UserName,'') as CreateUserName, datetime(a.CreateDate) as CreateDate, ifnull(w.WarehouseSimpleName,'') as WarehouseName, " ..
		"ifnull(b.BranchName,'') as BranchName from CP_Inv_TakBill a left join cp_warehouse w on w.WarehouseId=a.WarehouseId " ..
		"left join CP_Branch b on b.BranchId=a.BranchId left join cp_sys_user o on o.UserId=a.OperatorId " ..
		"left join cp_sys_user c on c.UserId=a.CreateUserId where a.TakBillId=?", { p.TakBillId or "" })
	if bill == nil then refuse("盘点单不存在") end
	return ok(bill)
end)

-- queryInventoryDetailProductList {TakBillId, TakType, CurPage, PageSize}: its products; TakType 3 counted more (the
-- detail screen's 盘盈 page), 2 counted less (盘亏), anything else all.
api("queryInventoryDetailProductList", function(p)
	local args = { p.TakBillId or "" }
	local where = "t.TakBillId=?"
	local kind = tonumber(p.TakType)
	if kind == 3 then where = where .. " and t.TakCount>0" elseif kind == 2 then where = where .. " and t.TakCount<0" end
	return ok(json.array(takingRows(where .. " order by p.ProductName" .. pageClause(p, args), args)))
end)

-- queryInventoryDetailProductDetail {TakId}: one counted product.
api("queryInventoryDetailProductDetail", function(p)
	local rows = takingRows("t.TakId=?", { p.TakId or "" })
	if #rows == 0 then refuse("盘点商品不存在") end
	return ok(rows[1])
end)

-- queryInventoryDraftDetail {TakBillId}: a draft count to go on with: its head and its rows (InvDetailList), each with the
-- book count as it stands now (TakSaveCount) and the over / short amounts of the counted one.
api("queryInventoryDraftDetail", function(p)
	local bill = queryOne("select a.TakBillId, a.TakBillNo, date(a.TakingDate) as TakingDate, a.WarehouseId, ifnull(w.WarehouseSimpleName,'') as WarehouseName, " ..
		"ifnull(a.BranchId,'') as BranchId, ifnull(b.BranchName,'') as BranchName, ifnull(a.OperatorId,'') as OperatorId, ifnull(o.UserName,'') as OperatorName, " ..
		"ifnull(a.BillRemark,'') as BillRemark, a.TakingStatus from CP_Inv_TakBill a left join cp_warehouse w on w.WarehouseId=a.WarehouseId " ..
		"left join CP_Branch b on b.BranchId=a.BranchId left join CP_Sys_User o on o.UserId=a.OperatorId where a.TakBillId=? and a.IsDel=0", { p.TakBillId or "" })
	if bill == nil then refuse("盘点单不存在") end
	if num(bill.TakingStatus) ~= 1 then refuse("该盘点单已完成，不能修改") end
	local rows = takingRows("t.TakBillId=? order by p.ProductName", { bill.TakBillId })
	for _, r in ipairs(rows) do
		r.ProductUnit = queryOne("select ifnull(ProductUnit,'') as U from CP_Inv_Taking where TakId=?", { r.TakId }).U
		r.TakSaveCount = stockOf(r.ProductId, bill.WarehouseId)
		local serials = query("select Id, SerialId, SerialNo, cast(SerialType as text) as SerialType, ifnull(SerialRemark,'') as SerialRemark, " ..
			"'0' as IsDel, ? as WarehouseId from cp_Inv_Taking_Serial where TakId=? order by SerialNo", { bill.WarehouseId, r.TakId })
		if #serials > 0 then r.SNList = json.array(serials) end
		local diff = round(num(r.TakRealCount) - r.TakSaveCount)
		r.Overage = diff > 0 and diff or 0
		r.Shortage = diff < 0 and -diff or 0
	end
	bill.InvDetailList = json.array(rows)
	return { IsSuccess = true, Message = "", Data = bill }
end)

-- changeSOBState {SOBId, IsLock 1 / 0}: locks the account for a stock count (SOBState 3) or unlocks it (1).
api("changeSOBState", function(p)
	local sob = queryOne("select SOBId, SOBState from CP_SOB where SOBId=?", { (p.SOBId and p.SOBId ~= "") and p.SOBId or session.SOBId or "" })
	if sob == nil then refuse("账套不存在") end
	local state = num(sob.SOBState)
	if state == 0 then refuse("当前账套为期初状态，请先进行开账操作！") end
	if state == 2 then refuse("当前账套为封账状态，不能使用该功能") end
	local lock = num(p.IsLock) == 1
	update("CP_SOB", "SOBId", { SOBId = sob.SOBId, SOBState = lock and 3 or 1 })
	return { IsSuccess = true, Message = lock and "帐套已锁定" or "帐套已解锁", Data = lock and 3 or 1 }
end)

-- queryInventoryDetailSNList {TakId, TakType (1 counted but not in stock, 2 in stock but not counted, else both), SearchKey, CurPage,
-- PageSize}: those serial numbers of a row of a count,
-- each with its state now (SerialState 0 in stock, 1 out).
api("queryInventoryDetailSNList", function(p)
	local args = { p.TakId or "" }
	local sql = "select t.SerialNo, ifnull(s.SerialState,0) as SerialState, ifnull(s.SerialRemark,'') as SerialRemark from cp_Inv_Taking_Serial t " ..
		"left join CP_Product_SerialNo s on s.ProductId=t.ProductId and lower(s.SerialNo)=lower(t.SerialNo) and ifnull(s.IsDel,0)=0 " ..
		"where t.TakId=? and t.SerialType=?"
	args[#args + 1] = ({ [1] = 1, [2] = 2 })[num(p.TakType)] or 3
	if p.SearchKey and p.SearchKey ~= "" then sql = sql .. " and t.SerialNo like ?"; args[#args + 1] = "%" .. p.SearchKey .. "%" end
	return ok(json.array(query(sql .. " order by t.SerialNo" .. pageClause(p, args), args)))
end)

-- The serial numbers of SnList ([{SerialNo}] or [text]) already kept for another product: {SnExist 0 / 1, SnExistListMessage}.
local function snTaken(p)
	local taken = {}
	for _, item in ipairs(type(p.SnList) == "table" and p.SnList or {}) do
		local no = type(item) == "table" and (item.SerialNo or "") or tostring(item)
		if queryOne("select SerialId from CP_Product_SerialNo where SerialNo=? and ProductId<>? and ifnull(IsDel,0)=0", { no, p.ProductId or "" }) then
			taken[#taken + 1] = no
		end
	end
	return ok({ SnExist = #taken > 0 and 1 or 0, SnExistListMessage = table.concat(taken, ",") })
end
api("queryInventorySnExist", snTaken)
api("queryInventoryAllSnExist", snTaken)

-- removeInventory {TakBillId}: deletes a draft; voids a finished count, putting each product's stock back to its book count.
api("removeInventory", function(p)
	local bill = queryOne("select TakBillId, TakingStatus, WriteBack, WarehouseId from CP_Inv_TakBill where TakBillId=? and IsDel=0", { p.TakBillId or "" })
	if bill == nil then refuse("盘点单不存在") end
	if num(bill.WriteBack) == 1 then refuse("该盘点单已作废") end
	return transaction(function()
		if num(bill.TakingStatus) == 1 then
			update("CP_Inv_TakBill", "TakBillId", { TakBillId = bill.TakBillId, IsDel = 1 })
			return { IsSuccess = true, Message = "删除成功" }
		end
		for _, t in ipairs(query("select ProductId, TakCount from CP_Inv_Taking where TakBillId=?", { bill.TakBillId })) do
			if num(t.TakCount) ~= 0 then changeStock(bill.WarehouseId, t.ProductId, -num(t.TakCount), true) end
		end
		update("CP_Inv_TakBill", "TakBillId", { TakBillId = bill.TakBillId, WriteBack = 1 })
		return { IsSuccess = true, Message = "作废成功" }
	end)
end)

-- moveSerials(tranId, detailId, item, fromId, toId): the serial numbers of a transfer line (its SNList [{SerialId, SerialNo}])
-- move from one warehouse to the other, each recorded on CP_SerialNo_IO_Detail under the line twice: out of the one (BusiType 6,
-- SerialState 1) and into the other (BusiType 7, SerialState 0). A number not in stock in the out warehouse is refused.
local function moveSerials(tranId, detailId, item, fromId, toId)
	for _, sn in ipairs(type(item.SNList) == "table" and item.SNList or {}) do
		local id = type(sn) == "table" and sn.SerialId or nil
		local no = type(sn) == "table" and sn.SerialNo or sn
		local serial = queryOne("select SerialId, SerialNo, WarehouseId, ifnull(SerialState,0) as SerialState from CP_Product_SerialNo " ..
			"where (SerialId=? or (lower(SerialNo)=lower(?) and ProductId=?)) and ifnull(IsDel,0)=0", { id or "", no or "", item.ProductId or "" })
		if serial == nil or num(serial.SerialState) ~= 0 or serial.WarehouseId ~= fromId then
			refuse("序列号" .. tostring(serial and serial.SerialNo or no or "") .. "不在调出仓库")
		end
		update("CP_Product_SerialNo", "SerialId", { SerialId = serial.SerialId, WarehouseId = toId })
		for _, r in ipairs({ { 6, fromId, 1 }, { 7, toId, 0 } }) do
			insert("CP_SerialNo_IO_Detail", "Id", { Id = newId(), SerialId = serial.SerialId, ProductId = item.ProductId, WarehouseId = r[2],
				BusiType = r[1], BusiId = tranId, BusiDetailId = detailId, SerialState = r[3], IsDel = 0, ContactId = session.ContactId or "",
				SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() })
		end
	end
end

-- addTransfer {OutWarehouseId, InWarehouseId, TranNo, TranDate, OperatorId, Remark, BranchId, TransferDetail
-- [{ProductId, ProductUnit, TranCount}]}: moves the products from one warehouse to the other.
api("addTransfer", function(p)
	if p.OutWarehouseId == nil or p.OutWarehouseId == "" then refuse("请选择调出仓库") end
	if p.InWarehouseId == nil or p.InWarehouseId == "" then refuse("请选择调入仓库") end
	if p.OutWarehouseId == p.InWarehouseId then refuse("调出仓库和调入仓库不能相同") end
	checkProducts(p.TransferDetail, "TranCount", "调拨")
	return transaction(function()
		local id = newId()
		local no = (p.TranNo and p.TranNo ~= "") and p.TranNo or nextBillNo(BillTypes.TRANSFER)
		insert("cp_transfer", "TranId", { TranId = id, TranNo = no, OutWareHouseId = p.OutWarehouseId, InWareHouseId = p.InWarehouseId,
			TranDate = (p.TranDate and p.TranDate ~= "") and p.TranDate or now(), BranchId = p.BranchId or "",
			OperatorId = (p.OperatorId and p.OperatorId ~= "") and p.OperatorId or session.UserId or "", Remark = p.Remark or "",
			IOState = 1, WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "", SOBId = session.SOBId or "",
			CreateUserId = session.UserId or "", CreateDate = now() })
		for i, item in ipairs(p.TransferDetail) do
			local count = num(item.TranCount)
			if count <= 0 then refuse("调拨数量必须大于0") end
			local detailId = newId()
			insert("cp_transfer_detail", "Id", { Id = detailId, TranId = id, ProductId = item.ProductId, ProductUnit = item.ProductUnit or "",
				UnitRatio = num(item.UnitRatio) ~= 0 and num(item.UnitRatio) or 1, TranCount = count, Remark = item.Remark or "",
				ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
			changeStock(p.OutWarehouseId, item.ProductId, -count)
			changeStock(p.InWarehouseId, item.ProductId, count)
			moveSerials(id, detailId, item, p.OutWarehouseId, p.InWarehouseId)
		end
		return { IsSuccess = true, Message = "保存成功", Data = { TranId = id, TranNo = no, BillNo = no } }
	end)
end)

-- The transfers' rows with the warehouses' and users' names.
local transferSelect = "select a.TranId, a.TranNo, a.TranDate, datetime(a.CreateDate) as CreateDate, a.OutWareHouseId, a.InWareHouseId, " ..
	"ifnull(o.WarehouseSimpleName,'') as OutWareHouseName, ifnull(i.WarehouseSimpleName,'') as InWareHouseName, " ..
	"ifnull(o.IsDel,0) as OutWarehouseIsDel, ifnull(i.IsDel,0) as InWarehouseIsDel, a.WriteBack, ifnull(a.Remark,'') as Remark, " ..
	"a.OperatorId as TranUser, ifnull(u.UserName,'') as TranUserName, ifnull(c.UserName,'') as CreateUserName, '' as AccountName, 0 as OtherFee " ..
	"from cp_transfer a left join cp_warehouse o on o.WarehouseId=a.OutWareHouseId left join cp_warehouse i on i.WarehouseId=a.InWareHouseId " ..
	"left join cp_sys_user u on u.UserId=a.OperatorId left join cp_sys_user c on c.UserId=a.CreateUserId where a.IsDel=0"

-- queryTransferList {WriteBack, OutBranchId, OutWarehouseId, InBranchId, InWarehouseId, SearchKey, CreateStartDate, CreateEndDate,
-- StartDate, EndDate, CreateUserId, OperatorUserId (经手人), OutState, InState, CurPage, PageSize}.
-- A transfer moves its goods out and in as it is saved, so its out and in state is "0" (全部出库 / 全部入库).
api("queryTransferList", function(p)
	local args = {}
	local sql = (transferSelect:gsub("a%.TranDate,", "date(a.TranDate) as TranDate,", 1))
	if p.WriteBack and p.WriteBack ~= "" then sql = sql .. " and a.WriteBack=?"; args[#args + 1] = num(p.WriteBack) end
	if p.OutWarehouseId and p.OutWarehouseId ~= "" then sql = sql .. " and a.OutWareHouseId=?"; args[#args + 1] = p.OutWarehouseId end
	if p.InWarehouseId and p.InWarehouseId ~= "" then sql = sql .. " and a.InWareHouseId=?"; args[#args + 1] = p.InWarehouseId end
	if p.SearchKey and p.SearchKey ~= "" then sql = sql .. " and a.TranNo like ?"; args[#args + 1] = "%" .. p.SearchKey .. "%" end
	if p.StartDate and p.StartDate ~= "" then sql = sql .. " and date(a.TranDate)>=?"; args[#args + 1] = p.StartDate end
	if p.EndDate and p.EndDate ~= "" then sql = sql .. " and date(a.TranDate)<=?"; args[#args + 1] = p.EndDate end
	for cond, value in pairs({ ["o.BranchId=?"] = p.OutBranchId, ["i.BranchId=?"] = p.InBranchId, ["date(a.CreateDate)>=?"] = p.CreateStartDate,
		["date(a.CreateDate)<=?"] = p.CreateEndDate, ["a.CreateUserId=?"] = p.CreateUserId, ["a.OperatorId=?"] = p.OperatorUserId }) do
		if value and value ~= "" then sql = sql .. " and " .. cond; args[#args + 1] = value end
	end
	if p.OutState and p.OutState ~= "" then sql = sql .. " and ?='0'"; args[#args + 1] = tostring(p.OutState) end
	if p.InState and p.InState ~= "" then sql = sql .. " and ?='0'"; args[#args + 1] = tostring(p.InState) end
	return ok(json.array(query(sql .. " order by a.CreateDate desc" .. pageClause(p, args), args)))
end)

-- queryTransferDetail {TranId}: the transfer with its products (TranDetail).
api("queryTransferDetail", function(p)
	local bill = queryOne(transferSelect .. " and a.TranId=?", { p.TranId or "" })
	if bill == nil then refuse("调拨单不存在") end
	bill.TranDetail = json.array(query("select d.Id, d.ProductId, p.ProductName, p.ProductCode, d.TranCount, d.ProductUnit, ifnull(u.UnitName,'') as UnitName, " ..
		"ifnull(u.IsDecimal,'1') as IsDecimal, ifnull(p.SNManage,0) as SNManage from cp_transfer_detail d left join CP_Product_Info p on p.ProductId=d.ProductId " ..
		"left join CP_UnitSetting u on u.UnitId=p.ProductUnit where d.TranId=? order by p.ProductName", { bill.TranId }))
	return ok(bill)
end)

-- removeTransfer {TranId}: voids the transfer: the products go back to the warehouse they came from.
api("removeTransfer", function(p)
	local bill = queryOne("select TranId, OutWareHouseId, InWareHouseId, WriteBack from cp_transfer where TranId=? and IsDel=0", { p.TranId or "" })
	if bill == nil then refuse("调拨单不存在") end
	if num(bill.WriteBack) == 1 then refuse("该调拨单已作废") end
	return transaction(function()
		for _, d in ipairs(query("select ProductId, TranCount from cp_transfer_detail where TranId=?", { bill.TranId })) do
			changeStock(bill.InWareHouseId, d.ProductId, -num(d.TranCount))
			changeStock(bill.OutWareHouseId, d.ProductId, num(d.TranCount))
		end
		-- its serial numbers go back to the out warehouse, if they are still in stock in the in warehouse
		for _, sn in ipairs(query("select d.Id, d.SerialId, d.BusiType, ifnull(n.SerialState,0) as SerialState, n.WarehouseId from CP_SerialNo_IO_Detail d " ..
			"left join CP_Product_SerialNo n on n.SerialId=d.SerialId where d.BusiType in (6,7) and d.BusiId=? and ifnull(d.IsDel,0)=0", { bill.TranId })) do
			if num(sn.BusiType) == 7 then
				if num(sn.SerialState) ~= 0 or sn.WarehouseId ~= bill.InWareHouseId then refuse("调拨的序列号已不在调入仓库，不能作废") end
				update("CP_Product_SerialNo", "SerialId", { SerialId = sn.SerialId, WarehouseId = bill.OutWareHouseId })
			end
			update("CP_SerialNo_IO_Detail", "Id", { Id = sn.Id, IsDel = 1 })
		end
		update("cp_transfer", "TranId", { TranId = bill.TranId, WriteBack = 1 })
		return { IsSuccess = true, Message = "作废成功" }
	end)
end)

-- The bills that wait for their goods to go in (dir 0: purchases, sale returns) or out (dir 1: sales, purchase
-- returns) when the in/out switch is on (IsRealTimeIO 0): each with its products' amount still to move, which is the
-- bill's lines less what CP_Warehouse_IO_Detail already moved for them.
local ioSources = {
	[0] = { { busiType = 3, bill = "CP_Buy", id = "BuyId", no = "BuyNo", date = "BuyDate", detail = "CP_Buy_Detail", count = "BuyCount", user = "BuyUserId",
			contact = "(select SupplierName from CP_Supplier_Info where SupplierId=a.SupplierId)" },
		{ busiType = 2, bill = "CP_Sale_Return", id = "ReturnId", no = "ReturnNo", date = "ReturnDate", detail = "CP_Sale_Return_Detail",
			count = "ReturnCount", user = "ReturnUser", contact = "(select ClientName from CP_Client_Info where ClientId=a.ClientId)" } },
	[1] = { { busiType = 1, bill = "CP_Sale", id = "SaleId", no = "SaleNo", date = "SaleDate", detail = "CP_Sale_Detail", count = "SaleCount", user = "SaleUserId",
			contact = "(select ClientName from CP_Client_Info where ClientId=a.ClientId)" },
		{ busiType = 4, bill = "CP_Buy_Return", id = "ReturnId", no = "ReturnNo", date = "ReturnDate", detail = "CP_Buy_Return_Detail",
			count = "ReturnCount", user = "ReturnUser", contact = "(select SupplierName from CP_Supplier_Info where SupplierId=a.SupplierId)" } } }

-- The list filter's bill types (IOTypeSelectActivity: 1 purchase, 2 purchase return, 3 sale, 4 sale return) as BusiType.
local filterTypes = { ["1"] = 3, ["2"] = 4, ["3"] = 1, ["4"] = 2 }

-- The list filter's other rows on the bill t (its date and handler columns): branch, remark, 制单 dates and user, dates,
-- handler; they are added to where and args.
local function ioFilters(p, t, date, user, where, args)
	local function add(cond, value)
		if value ~= nil and value ~= "" then where = where .. " and " .. cond; args[#args + 1] = value end
	end
	add(t .. ".BranchId=?", p.BranchId)
	add(t .. ".Remark like ?", (p.Remark and p.Remark ~= "") and "%" .. p.Remark .. "%" or nil)
	add("date(" .. t .. ".CreateDate)>=?", p.CreateStartDate)
	add("date(" .. t .. ".CreateDate)<=?", p.CreateEndDate)
	add("date(" .. t .. "." .. date .. ")>=?", p.BusiStartDate)
	add("date(" .. t .. "." .. date .. ")<=?", p.BusiEndDate)
	add(t .. ".CreateUserId=?", p.CreateUser)
	add(t .. "." .. user .. "=?", p.OperatorUser)
	return where
end

local function waitingBills(dir, p)
	local rows = {}
	local only = filterTypes[tostring(p.BusiType or "")]
	for _, s in ipairs(ioSources[dir]) do
		if only == nil or only == s.busiType then
			local sql = "select a." .. s.id .. " as IOId, a." .. s.no .. " as BusiNo, " .. s.busiType .. " as BusiType, date(a." .. s.date ..
				") as BusiDate, date(a.CreateDate) as CreateDate, datetime(a.CreateDate) as CreateTime, ifnull(" .. s.contact .. ",'') as ContactName, a.WarehouseId, " ..
				"ifnull(w.WarehouseSimpleName,'') as WarehouseName, (select count(*) from " .. s.detail .. " d where d." .. s.id .. "=a." .. s.id ..
				") as ProductCount, (select ifnull(sum(d." .. s.count .. "),0) from " .. s.detail .. " d where d." .. s.id .. "=a." .. s.id ..
				") as ShouldCount, (select ifnull(sum(i.IOCount),0) from CP_Warehouse_IO_Detail i join CP_Warehouse_IO o on o.IOId=i.IOId " ..
				"where o.BusiId=a." .. s.id .. " and o.WriteBack=0 and o.IsDel=0) as DoneCount from " .. s.bill ..
				" a left join cp_warehouse w on w.WarehouseId=a.WarehouseId where a.IsRealTimeIO=0 and a.WriteBack=0 and ifnull(a.IsDel,0)=0"
			local args = {}
			if p.WarehouseId and p.WarehouseId ~= "" then sql = sql .. " and a.WarehouseId=?"; args[1] = p.WarehouseId end
			sql = ioFilters(p, "a", s.date, s.user, sql, args)
			local ok_, found = pcall(query, sql, args)
			if ok_ then
				for _, r in ipairs(found) do
					if num(r.DoneCount) < num(r.ShouldCount) then
						r.IOState = num(r.DoneCount) > 0 and 1 or 0
						rows[#rows + 1] = r
					end
				end
			end
		end
	end
	-- the newest first; the lists group them by the day (CreateDate)
	table.sort(rows, function(a, b) return a.CreateTime > b.CreateTime end)
	local page, size = tonumber(p.CurPage), tonumber(p.PageSize)
	if page and size and page > 0 and size > 0 then
		local slice = {}
		for i = (page - 1) * size + 1, math.min(#rows, page * size) do slice[#slice + 1] = rows[i] end
		return slice
	end
	return rows
end

-- The in (IOType 0) or out (IOType 1) records done, newest first: CreateDate their day (the lists group on it), CreateTime their time.
local function doneBills(dir, p)
	local args = { dir }
	local where = ""
	local only = filterTypes[tostring(p.BusiType or "")]
	if only then where = where .. " and o.BusiType=?"; args[#args + 1] = only end
	if p.WarehouseId and p.WarehouseId ~= "" then where = where .. " and o.WarehouseId=?"; args[#args + 1] = p.WarehouseId end
	if p.WriteBack and p.WriteBack ~= "" then where = where .. " and o.WriteBack=?"; args[#args + 1] = num(p.WriteBack) end
	where = ioFilters(p, "o", "IODate", "HandlerId", where, args)
	-- the contact of the bill the record is for, by its type (ioSources)
	local contact = "''"
	for _, s in ipairs(ioSources[dir]) do
		contact = "case when o.BusiType=" .. s.busiType .. " then (select " .. s.contact .. " from " .. s.bill .. " a where a." .. s.id .. "=o.BusiId) else " .. contact .. " end"
	end
	return query("select o.IOId, o.IONo, o.BusiNo, o.BusiType, date(o.IODate) as BusiDate, date(o.CreateDate) as CreateDate, datetime(o.CreateDate) as CreateTime, " ..
		"o.WriteBack as IOState, ifnull(w.WarehouseSimpleName,'') as WarehouseName, ifnull(" .. contact .. ",'') as ContactName, " ..
		"(select count(*) from CP_Warehouse_IO_Detail d where d.IOId=o.IOId) as ProductCount from CP_Warehouse_IO o " ..
		"left join cp_warehouse w on w.WarehouseId=o.WarehouseId where o.IOType=? and o.IsDel=0" .. where ..
		" order by o.CreateDate desc, o.IONo desc" .. pageClause(p, args), args)
end

-- queryIOInList / queryIOOutList {IOState "0" the waiting bills, "1" the records done, ...}.
api("queryIOInList", function(p)
	if tostring(p.IOState) == "1" then return ok(json.array(doneBills(0, p))) end
	return ok(json.array(waitingBills(0, p)))
end)

api("queryIOOutList", function(p)
	if tostring(p.IOState) == "1" then return ok(json.array(doneBills(1, p))) end
	return ok(json.array(waitingBills(1, p)))
end)

-- The bill an in or out record is for (the waiting bill's id), found among ioSources[dir].
local function ioBill(dir, id)
	for _, s in ipairs(ioSources[dir]) do
		local ok_, bill = pcall(queryOne, "select " .. s.id .. " as BusiId, " .. s.no .. " as BusiNo, WarehouseId, BranchId from " .. s.bill ..
			" where " .. s.id .. "=? and WriteBack=0", { id })
		if ok_ and bill then bill.BusiType = s.busiType; bill.source = s; return bill end
	end
	return nil
end

-- The amount of a bill line still to move: the line's count less what the records done moved for it.
local function ioLeft(source, detailId)
	local line = queryOne("select ProductId, " .. source.count .. " as Cnt from " .. source.detail .. " where Id=?", { detailId })
	if line == nil then return nil end
	local done = queryOne("select ifnull(sum(i.IOCount),0) as N from CP_Warehouse_IO_Detail i join CP_Warehouse_IO o on o.IOId=i.IOId " ..
		"where i.BusiDetailId=? and o.WriteBack=0 and o.IsDel=0", { detailId })
	return round(num(line.Cnt) - num(done.N)), line.ProductId
end

-- Sets the waiting bill's IOState from what has moved (as the state picker names it): 0 all of it, 2 part, 1 nothing yet.
local function markIOState(bill)
	local s = bill.source
	local left, done = 0, 0
	for _, line in ipairs(query("select Id, " .. s.count .. " as Cnt from " .. s.detail .. " where " .. s.id .. "=?", { bill.BusiId })) do
		local l = ioLeft(s, line.Id) or 0
		left = left + l
		done = done + num(line.Cnt) - l
	end
	exec("update " .. s.bill .. " set IOState=? where " .. s.id .. "=?", { left <= 0 and 0 or (done > 0 and 2 or 1), bill.BusiId })
	track(s.bill, s.id, bill.BusiId)
end

-- Saves an in (dir 0) or out (dir 1) record of a waiting bill: {IOId (the bill's id), BillNo, WarehouseId, UserId / HandlerId,
-- IODate, Remark, ProductList [{Id or BusiDetailId (the bill line), IOCount}]}; part of a line may move now, the rest later.
local function saveIO(dir, p)
	local bill = ioBill(dir, p.IOId or "")
	if bill == nil then refuse("单据不存在") end
	if p.ProductList == nil or #p.ProductList == 0 then refuse(dir == 0 and "请选择入库商品" or "请选择出库商品") end
	local warehouseId = (p.WarehouseId and p.WarehouseId ~= "") and p.WarehouseId or bill.WarehouseId
	return transaction(function()
		local id = newId()
		local no = (p.BillNo and p.BillNo ~= "") and p.BillNo or nextBillNo(dir == 0 and BillTypes.IO_IN or BillTypes.IO_OUT)
		insert("CP_Warehouse_IO", "IOId", { IOId = id, IONo = no, IOType = dir, BusiType = bill.BusiType, BusiId = bill.BusiId,
			BusiNo = bill.BusiNo, WarehouseId = warehouseId, BranchId = p.BranchId or bill.BranchId or "",
			IODate = (p.IODate and p.IODate ~= "") and p.IODate or now(), IOState = 1,
			HandlerId = p.UserId or p.HandlerId or session.UserId or "", OperatorId = session.UserId or "", Remark = p.Remark or "",
			WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateUserId = session.UserId or "",
			CreateDate = now() })
		for _, item in ipairs(p.ProductList) do
			local detailId = item.BusiDetailId or item.Id or item.IODetailId or ""
			local left, productId = ioLeft(bill.source, detailId)
			if left == nil then refuse("商品不存在") end
			local count = num(item.IOCount)
			if count <= 0 then refuse("数量必须大于0。") end
			if count > left then refuse(dir == 0 and "数量不能大于未入库数量。" or "数量不能大于未出库数量。") end
			insert("CP_Warehouse_IO_Detail", "Id", { Id = newId(), IOId = id, BusiDetailId = detailId, ProductId = productId,
				ShouldCount = left, IOCount = count, WarehouseId = warehouseId, ContactId = session.ContactId or "",
				SOBId = session.SOBId or "", CreateDate = now() })
			if dir == 0 then keepBuyCost(detailId, count) end
			changeStock(warehouseId, productId, dir == 0 and count or -count)
		end
		markIOState(bill)
		return ok({ IOId = id, IONo = no })
	end)
end

-- Voids a record done: its goods go back (out again for an in, in again for an out) and the bill waits for them again.
local function voidIO(dir, p)
	local io = queryOne("select IOId, BusiId, WarehouseId, WriteBack from CP_Warehouse_IO where IOId=? and IOType=? and IsDel=0", { p.IOId or "", dir })
	if io == nil then refuse("单据不存在") end
	if num(io.WriteBack) == 1 then refuse("该单据已作废") end
	return transaction(function()
		for _, d in ipairs(query("select ProductId, IOCount, BusiDetailId from CP_Warehouse_IO_Detail where IOId=?", { io.IOId })) do
			if dir == 0 then keepBuyCost(d.BusiDetailId, -num(d.IOCount)) end
			changeStock(io.WarehouseId, d.ProductId, dir == 0 and -num(d.IOCount) or num(d.IOCount), dir == 1)
		end
		update("CP_Warehouse_IO", "IOId", { IOId = io.IOId, WriteBack = 1 })
		local bill = ioBill(dir, io.BusiId)
		if bill then markIOState(bill) end
		return { IsSuccess = true, Message = "作废成功" }
	end)
end

-- The amount of a product the waiting bills of one direction (0 in, 1 out) still have to move, in one warehouse or all.
function waitingProductCount(dir, productId, warehouseId)
	local total = 0
	for _, s in ipairs(ioSources[dir]) do
		local args = { productId }
		local sql = "select d.Id, d." .. s.count .. " as Cnt from " .. s.detail .. " d join " .. s.bill .. " a on a." .. s.id .. "=d." .. s.id ..
			" where d.ProductId=? and a.IsRealTimeIO=0 and a.WriteBack=0 and ifnull(a.IsDel,0)=0"
		if warehouseId and warehouseId ~= "" then sql = sql .. " and a.WarehouseId=?"; args[#args + 1] = warehouseId end
		for _, line in ipairs(query(sql, args)) do
			total = total + (ioLeft(s, line.Id) or 0)
		end
	end
	return round(total)
end

-- The waiting bills of one direction (for the main screen's counts).
function waitingBillCount(dir)
	return #waitingBills(dir, {})
end

-- One warehouse's figures of a product: its stock, what waits to come in and go out, and what is available.
local function stockFigures(productId, warehouseId)
	local stock = stockOf(productId, warehouseId)
	local wIn, wOut = waitingProductCount(0, productId, warehouseId), waitingProductCount(1, productId, warehouseId)
	return { StockCount = stock, WInStockCount = wIn, WOutStockCount = wOut, AvailableStockCount = round(stock - wOut) }
end

-- The warehouses a stock figure is listed for: the one asked for, a branch's, or all.
local function stockWarehouses(p)
	local args = {}
	local sql = "select w.WarehouseId, ifnull(w.WarehouseSimpleName, w.WarehouseName) as WarehouseName, ifnull(w.IsStop,0) as IsStop, " ..
		"ifnull(w.BranchId,'') as BranchId, ifnull(b.BranchName,'') as BranchName from cp_warehouse w left join CP_Branch b on b.BranchId=w.BranchId " ..
		"where ifnull(w.IsDel,0)=0"
	if p.WarehouseId and p.WarehouseId ~= "" then sql = sql .. " and w.WarehouseId=?"; args[#args + 1] = p.WarehouseId
	elseif p.BranchId and p.BranchId ~= "" then sql = sql .. " and w.BranchId=?"; args[#args + 1] = p.BranchId end
	return query(sql .. " order by w.CreateDate", args)
end

-- detailStockProduct {ProductId, WarehouseId, BranchId}: the product with its units (UnitList) and its stock there (all warehouses
-- without one): StockCount, WInStockCount, WOutStockCount, AvailableStockCount and the WarehouseCount holding it.
api("detailStockProduct", function(p)
	local product = queryOne("select a.ProductId, a.ProductName, a.ProductCode, ifnull(a.ProductForm,'') as ProductForm, ifnull(a.BarCode,'') as BarCode, " ..
		"ifnull(a.ProductImg,'') as ProductImg, ifnull(a.SNManage,0) as SNManage, a.ProductUnit, ifnull(u.UnitName,'') as UnitName, " ..
		"ifnull(u.IsDecimal,0) as IsDecimal, ifnull(a.SalePrice,0) as SalePrice, ifnull(a.PFPrice,0) as PFPrice, ifnull(a.BuyPrice,0) as BuyPrice, " ..
		"ifnull(a.CostPrice,0) as CostPrice, ifnull(a.PropertyText,'') as PropertyText from CP_Product_Info a " ..
		"left join CP_UnitSetting u on u.UnitId=a.ProductUnit where a.ProductId=? and ifnull(a.IsDel,0)=0", { p.ProductId or "" })
	if product == nil then refuse("该商品不存在或已删除") end
	local units = query("select pu.UnitValue as UnitId, ifnull(u.UnitName,'') as UnitName, pu.UnitRatio, pu.IsMain as IsMainUnit, " ..
		"ifnull(u.IsDecimal,0) as IsDecimal, ifnull(pu.BarCode,'') as BarCode, ifnull(pu.SalePrice,0) as SalePrice, ifnull(pu.PFPrice,0) as PFPrice, " ..
		"ifnull(pu.BuyPrice,0) as BuyPrice from CP_Product_Unit pu left join CP_UnitSetting u on u.UnitId=pu.UnitValue " ..
		"where pu.ProductId=? and ifnull(pu.IsDel,0)=0 order by pu.IsMain desc, pu.ShowOrder", { product.ProductId })
	if #units == 0 then
		units = { { UnitId = product.ProductUnit, UnitName = product.UnitName, UnitRatio = 1, IsMainUnit = 1, IsDecimal = product.IsDecimal,
			BarCode = product.BarCode, SalePrice = product.SalePrice, PFPrice = product.PFPrice, BuyPrice = product.BuyPrice } }
	end
	product.UnitList = json.array(units)
	local figures = { StockCount = 0, WInStockCount = 0, WOutStockCount = 0, AvailableStockCount = 0 }
	local holding = 0
	for _, w in ipairs(stockWarehouses(p)) do
		local f = stockFigures(product.ProductId, w.WarehouseId)
		if f.StockCount ~= 0 or f.WInStockCount ~= 0 or f.WOutStockCount ~= 0 then holding = holding + 1 end
		for k, v in pairs(f) do figures[k] = round(figures[k] + v) end
	end
	for k, v in pairs(figures) do product[k] = v end
	product.WarehouseCount = holding
	product.CurStoreCount = figures.StockCount
	return ok(product)
end)

-- queryProductStockSpreadList {ProductId, BranchId, WarehouseId}: the product's figures in each warehouse, with its branch.
api("queryProductStockSpreadList", function(p)
	if p.ProductId == nil or p.ProductId == "" then refuse("请选择商品") end
	local rows = {}
	for _, w in ipairs(stockWarehouses(p)) do
		local f = stockFigures(p.ProductId, w.WarehouseId)
		for k, v in pairs(f) do w[k] = v end
		rows[#rows + 1] = w
	end
	return ok(json.array(rows))
end)

-- queryWarehouseStockList {ProductId}: StockList, the product's stock in each warehouse (AvailableStock, CurCount, WInStock, WOutStock).
api("queryWarehouseStockList", function(p)
	if p.ProductId == nil or p.ProductId == "" then refuse("请选择商品") end
	local list = {}
	for _, w in ipairs(stockWarehouses({})) do
		local f = stockFigures(p.ProductId, w.WarehouseId)
		list[#list + 1] = { WarehouseId = w.WarehouseId, WarehouseName = w.WarehouseName, ProductId = p.ProductId, CurCount = f.StockCount,
			AvailableStock = f.AvailableStockCount, WInStock = f.WInStockCount, WOutStock = f.WOutStockCount }
	end
	return ok({ StockList = json.array(list) })
end)

-- updatePurProductStock {StockList}: sets each warehouse's count of the product to CurCount, as the list that came with it says.
api("updatePurProductStock", function(p)
	local list = type(p.StockList) == "table" and p.StockList or {}
	return transaction(function()
		for _, s in ipairs(list) do
			local diff = round(num(s.CurCount) - stockOf(s.ProductId or "", s.WarehouseId or ""))
			if s.ProductId and s.WarehouseId and diff ~= 0 then changeStock(s.WarehouseId, s.ProductId, diff, true) end
		end
		return ok(nil)
	end)
end)

-- Serial numbers: CP_Product_SerialNo holds each number with its state (0 in stock, 1 out) and warehouse; CP_SerialNo_IO_Detail
-- each bill that moved it (BusiType as the serial track screen opens them: 1 purchase, 2 purchase return, 3 sale, 4 sale return,
-- 6 and 7 transfer out and in, 8 borrowing, 9 lending, 10 and 11 their returns).
local supplierName, clientName = "(select SupplierName from CP_Supplier_Info where SupplierId=b.SupplierId)",
	"(select ClientName from CP_Client_Info where ClientId=b.ClientId)"
local lenderName, borrowerName = "(select SupplierName from CP_Supplier_Info where SupplierId=b.CSId)", "(select ClientName from CP_Client_Info where ClientId=b.CSId)"
local snBills = { [1] = { "CP_Buy", "BuyId", "BuyNo", "进货单", supplierName }, [2] = { "CP_Buy_Return", "ReturnId", "ReturnNo", "进货退货单", supplierName },
	[3] = { "CP_Sale", "SaleId", "SaleNo", "销售单", clientName }, [4] = { "CP_Sale_Return", "ReturnId", "ReturnNo", "销售退货单", clientName },
	[6] = { "cp_transfer", "TranId", "TranNo", "调拨单", "''" }, [7] = { "cp_transfer", "TranId", "TranNo", "调拨单", "''" },
	[8] = { "cp_lend", "LendId", "LendNo", "借入单", lenderName }, [9] = { "cp_lend", "LendId", "LendNo", "借出单", borrowerName },
	[10] = { "cp_Lend_return", "ReturnId", "ReturnNo", "借入归还单", lenderName }, [11] = { "cp_Lend_return", "ReturnId", "ReturnNo", "借出归还单", borrowerName },
	[12] = { "CP_Sale", "SaleId", "SaleNo", "销售单", clientName }, [13] = { "CP_Buy", "BuyId", "BuyNo", "进货单", supplierName } }

local snSelect = "select s.SerialId, s.SerialNo, s.ProductId, ifnull(s.SerialState,0) as SerialState, cast(ifnull(s.IsDel,0) as text) as IsDel, " ..
	"case when ifnull(s.SerialState,0)=0 then '在库' else '已出库' end as SerialStateName, ifnull(s.SerialRemark,'') as Remark, " ..
	"ifnull(s.SerialRemark,'') as StateRemark, ifnull(s.SerialRemark,'') as SerialRemark, ifnull(date(s.InDate),'') as InDate, ifnull(date(s.OutDate),'') as OutDate, " ..
	"s.WarehouseId, ifnull(w.WarehouseSimpleName,'') as WarehouseName, ifnull(b.BranchName,'') as BranchName, p.ProductName, " ..
	"ifnull(p.ProductCode,'') as ProductCode, ifnull(p.ProductForm,'') as ProductSpec, ifnull(u.UnitName,'') as UnitName " ..
	"from CP_Product_SerialNo s join CP_Product_Info p on p.ProductId=s.ProductId left join cp_warehouse w on w.WarehouseId=s.WarehouseId " ..
	"left join CP_Branch b on b.BranchId=w.BranchId left join CP_UnitSetting u on u.UnitId=p.ProductUnit where ifnull(s.IsDel,0)=0"

-- The serial numbers that match the filters of the query screens, newest first.
local function snRows(p)
	local args, sql = {}, snSelect
	local function add(clause, value)
		if value ~= nil and tostring(value) ~= "" then sql = sql .. clause; args[#args + 1] = value end
	end
	add(" and s.ProductId=?", p.ProductId)
	add(" and s.WarehouseId=?", p.WarehouseId)
	add(" and w.BranchId=?", p.QueryBranchId or p.BranchId)
	add(" and ifnull(s.SerialState,0)=cast(? as integer)", p.SerialState)
	for key, column in pairs({ SearchKey = "s.SerialNo", SerialNo = "s.SerialNo", SerialRemark = "s.SerialRemark",
		ProductName = "p.ProductName", ProductCode = "p.ProductCode" }) do
		if p[key] ~= nil and p[key] ~= "" then add(" and " .. column .. " like ?", "%" .. p[key] .. "%") end
	end
	add(" and date(s.InDate)>=?", p.InStartDate)
	add(" and date(s.InDate)<=?", p.InEndDate)
	add(" and date(s.OutDate)>=?", p.OutStartDate)
	add(" and date(s.OutDate)<=?", p.OutEndDate)
	local paging = ""
	if num(p.CurPage) > 0 then paging = pageClause(p, args) end
	return query(sql .. " order by s.CreateDate desc, s.SerialNo" .. paging, args)
end

-- queryProductSNList {ProductId, SearchKey, SerialNo, ProductName, ProductCode, SerialRemark, SerialState, WarehouseId, BranchId,
-- In/Out Start/End Date, CurPage, PageSize}: the serial numbers found (the serial-number query and a product's serial numbers).
api("queryProductSNList", function(p)
	return ok(json.array(snRows(p)))
end)

-- querySnList {ProductId, SerialNo, WarehouseId, SerialState, SerialRemark, CurPage, PageSize (-2 / -10: all)}: a product's serial numbers.
api("querySnList", function(p)
	return ok(json.array(snRows(p)))
end)

-- queryProductSNDetailList {SerialId, ProductId, CurPage, PageSize}: the serial number's product and the bills that moved it (List).
api("queryProductSNDetailList", function(p)
	local product = queryOne("select p.ProductName, ifnull(p.ProductImg,'') as ProductImg, ifnull(p.ProductForm,'') as ProductForm, " ..
		"ifnull(p.PropertyText,'') as PropertyText, ifnull(u.UnitName,'') as UnitName from CP_Product_Info p " ..
		"left join CP_UnitSetting u on u.UnitId=p.ProductUnit where p.ProductId=?", { p.ProductId or "" })
	if product == nil then refuse("商品不存在") end
	local args = { p.SerialId or "" }
	local rows = query("select d.SerialId, d.BusiType, d.BusiId, ifnull(d.SerialState,0) as SerialState, ifnull(d.SerialRemark,'') as SerialRemark, " ..
		"datetime(d.CreateDate) as CreateDate, ifnull(w.WarehouseSimpleName,'') as WarehouseName, ifnull(u.UserName,'') as OperatorName " ..
		"from CP_SerialNo_IO_Detail d left join cp_warehouse w on w.WarehouseId=d.WarehouseId left join CP_Sys_User u on u.UserId=d.CreateUserId " ..
		"where d.SerialId=? and ifnull(d.IsDel,0)=0 order by d.CreateDate desc" .. pageClause(p, args), args)
	for _, r in ipairs(rows) do
		local bill = snBills[num(r.BusiType)]
		local found = bill and queryOne("select " .. bill[3] .. " as BusiNo, ifnull(date(CreateDate),'') as BusiDate, ifnull(" .. bill[5] ..
			",'') as CSName from " .. bill[1] .. " b where " .. bill[2] .. "=?", { r.BusiId })
		r.BusiNo = found and found.BusiNo or ""
		r.BusiDate = found and found.BusiDate or ""
		r.BusiName = bill and bill[4] or ""
		r.CSName = found and found.CSName or ""
		r.CanOperate = bill ~= nil
	end
	product.List = json.array(rows)
	return ok(product)
end)

-- The waiting bill of either direction with that id: its direction and source (ioSources), or nil.
local function anyIOBill(id)
	for dir = 0, 1 do
		local bill = ioBill(dir, id)
		if bill then return dir, bill end
	end
	return nil
end

-- A sale's delivery info onto t as the out screens read it: the sale's link man, phone and address, or its client's where the sale has none.
local function saleSendInfo(t, busiType, saleId)
	if num(busiType) ~= 1 then return end
	local s = queryOne("select coalesce(nullif(a.LinkMan,''),k.LinkMan,'') as LinkMan, coalesce(nullif(a.LinkTel,''),k.Tel,'') as LinkTel, " ..
		"coalesce(nullif(a.Address,''),k.Address,'') as ReceAddress from CP_Sale a left join CP_Client_Info k on k.ClientId=a.ClientId where a.SaleId=?", { saleId })
	if s then t.LinkMan, t.LinkTel, t.ReceAddress = s.LinkMan, s.LinkTel, s.ReceAddress end
end

-- The in or out record with that id: its head (IONo, IOState 0 live / 1 voided, BusiNo, warehouse, users, contact) and
-- its products (ProductList).
local function ioRecord(id)
	local io = queryOne("select o.IOId, o.IONo, o.IOType, o.BusiType, o.BusiId, o.BusiNo, o.WriteBack as IOState, o.WarehouseId, " ..
		"ifnull(w.WarehouseSimpleName,'') as WarehouseName, o.BranchId, date(o.IODate) as IODate, date(o.IODate) as BusiDate, " ..
		"datetime(o.CreateDate) as CreateDate, ifnull(c.UserName,'') as CreateUserName, ifnull(h.UserName,'') as OperUserName, " ..
		"ifnull(h.UserName,'') as IOUserName, ifnull(o.Remark,'') as Remark, ifnull(o.CompanyName,'') as CompanyName, " ..
		"ifnull(o.LogisticsNo,'') as LogisticsNo, '' as LinkMan, '' as LinkTel, '' as ReceAddress from CP_Warehouse_IO o " ..
		"left join cp_warehouse w on w.WarehouseId=o.WarehouseId left join CP_Sys_User c on c.UserId=o.CreateUserId " ..
		"left join CP_Sys_User h on h.UserId=o.HandlerId where o.IOId=? and o.IsDel=0", { id or "" })
	if io == nil then return nil end
	local dir, bill = anyIOBill(io.BusiId)
	io.ContactName, io.ContactType = "", num(io.BusiType) <= 2 and 1 or 2
	if bill then
		local c = queryOne("select ifnull(" .. bill.source.contact .. ",'') as Name from " .. bill.source.bill .. " a where a." .. bill.source.id .. "=?",
			{ io.BusiId })
		io.ContactName = c and c.Name or ""
	end
	saleSendInfo(io, io.BusiType, io.BusiId)
	io.ProductList = json.array(query("select d.Id, d.BusiDetailId, d.ProductId, p.ProductName, ifnull(p.ProductCode,'') as ProductCode, " ..
		"ifnull(p.ProductForm,'') as ProductForm, ifnull(p.PropertyText,'') as PropertyText, ifnull(p.ProductImg,'') as ProductImg, " ..
		"ifnull(p.SNManage,0) as SNManage, d.IOCount, d.ShouldCount, ifnull(u.UnitName,'') as UnitName, cast(ifnull(u.IsDecimal,0) as text) as IsDecimal, '' as PTId " ..
		"from CP_Warehouse_IO_Detail d left join CP_Product_Info p on p.ProductId=d.ProductId left join CP_UnitSetting u on u.UnitId=p.ProductUnit " ..
		"where d.IOId=? order by p.ProductName", { io.IOId }))
	io.IODetailList = io.ProductList
	return io
end

-- The lines of a waiting bill with what of each has moved (AlreadyIOCount) and what is left (IONCount); IOCount the line's count.
local function ioLines(source, id)
	local lines = query("select d.Id, d.ProductId, p.ProductName, ifnull(p.ProductCode,'') as ProductCode, ifnull(p.ProductForm,'') as ProductForm, " ..
		"ifnull(p.PropertyText,'') as PropertyText, ifnull(p.BarCode,'') as BarCode, ifnull(p.ProductImg,'') as ProductImg, " ..
		"ifnull(p.SNManage,0) as SNManage, ifnull(p.CostPrice,0) as CostPrice, ifnull(d.Remark,'') as Remark, d." .. source.count .. " as IOCount, " ..
		"ifnull(u.UnitName,'') as UnitName, ifnull(d.ProductUnit,'') as UnitId, cast(ifnull(u.IsDecimal,0) as text) as IsDecimal, " .. source.busiType .. " as BusiType, '' as PTId " ..
		"from " .. source.detail .. " d left join CP_Product_Info p on p.ProductId=d.ProductId left join CP_UnitSetting u on u.UnitId=p.ProductUnit " ..
		"where d." .. source.id .. "=? order by d.ShowOrder, p.ProductName", { id })
	for _, l in ipairs(lines) do
		l.IODetailId = l.Id
		l.ProductType = 0
		l.IONCount = ioLeft(source, l.Id)
		l.AlreadyIOCount = round(num(l.IOCount) - l.IONCount)
	end
	return lines
end

-- queryIODetail {Tab, IOId}: for a waiting bill, its head and DetailList: Tab "2" the in / out records done for it (each with
-- IODetailList), Tab "3" the lines with something left, else all lines. For the id of a record done, that record (ProductList).
api("queryIODetail", function(p)
	local record = ioRecord(p.IOId)
	if record then return ok(record) end
	local dir, bill = anyIOBill(p.IOId or "")
	if bill == nil then refuse("单据不存在") end
	local s = bill.source
	local head = queryOne("select a." .. s.id .. " as IOId, a." .. s.no .. " as BusiNo, a.WarehouseId, ifnull(w.WarehouseSimpleName,'') as WarehouseName, " ..
		"ifnull(a.BranchId,'') as BranchId, date(a." .. s.date .. ") as IODate, datetime(a.CreateDate) as CreateDate, ifnull(c.UserName,'') as CreateUserName, " ..
		"ifnull(c.UserName,'') as IOUserName, ifnull(a.Remark,'') as Remark, ifnull(" .. s.contact .. ",'') as RelateName from " .. s.bill ..
		" a left join cp_warehouse w on w.WarehouseId=a.WarehouseId left join CP_Sys_User c on c.UserId=a.CreateUserId where a." .. s.id .. "=?", { p.IOId })
	head.IOType = s.busiType
	head.BusiType = s.busiType
	head.RelateId = ""
	head.SupplierId = ""
	head.IsBuyReturn = s.busiType == 4
	head.InWarehouseId, head.InWarehouseName = head.WarehouseId, head.WarehouseName
	head.IOUserId, head.OutRange = session.UserId or "", 0
	head.SendTime, head.ReceAddress, head.LinkMan, head.LinkTel = "", "", "", ""
	saleSendInfo(head, s.busiType, p.IOId)
	local lines = ioLines(s, p.IOId)
	local left, done = 0, 0
	for _, l in ipairs(lines) do left = left + l.IONCount; done = done + l.AlreadyIOCount end
	head.IOState = left == 0 and 2 or (done > 0 and 1 or 0)
	if tostring(p.Tab) == "2" then
		local records = query("select IOId from CP_Warehouse_IO where BusiId=? and WriteBack=0 and IsDel=0 order by CreateDate desc", { p.IOId })
		local list = {}
		for _, r in ipairs(records) do list[#list + 1] = ioRecord(r.IOId) end
		head.DetailList = json.array(list)
	elseif tostring(p.Tab) == "3" then
		local waiting = {}
		for _, l in ipairs(lines) do if l.IONCount > 0 then waiting[#waiting + 1] = l end end
		head.DetailList = json.array(waiting)
	else
		head.DetailList = json.array(lines)
	end
	return ok(head)
end)

-- queryIOInDetail / queryIOOutDetail {IOId}: an in or out record done.
local function recordDetail(p)
	local record = ioRecord(p.IOId)
	if record == nil then refuse("单据不存在") end
	return ok(record)
end
api("queryIOInDetail", recordDetail)
api("queryIOOutDetail", recordDetail)

-- queryProductByProductIdAndIOId {IOId (a record's or a waiting bill's), BusiDetailId, ProductId}: one product of it with its
-- count (IOCount) and serial numbers (SNList).
api("queryProductByProductIdAndIOId", function(p)
	local product = queryOne("select p.ProductId, p.ProductName, ifnull(p.ProductForm,'') as ProductForm, ifnull(p.PropertyText,'') as PropertyText, " ..
		"ifnull(p.ProductImg,'') as ProductImg, ifnull(p.SNManage,0) as SNManage, ifnull(u.UnitName,'') as UnitName, ifnull(u.IsDecimal,0) as IsDecimal " ..
		"from CP_Product_Info p left join CP_UnitSetting u on u.UnitId=p.ProductUnit where p.ProductId=?", { p.ProductId or "" })
	if product == nil then refuse("商品不存在") end
	local count = queryOne("select ifnull(sum(IOCount),0) as N from CP_Warehouse_IO_Detail where IOId=? and ProductId=?" ..
		((p.BusiDetailId and p.BusiDetailId ~= "") and " and (Id=? or BusiDetailId=?)" or ""),
		(p.BusiDetailId and p.BusiDetailId ~= "") and { p.IOId or "", p.ProductId, p.BusiDetailId, p.BusiDetailId } or { p.IOId or "", p.ProductId })
	product.IOCount = count and num(count.N) or 0
	product.SNList = json.array(query("select s.SerialId, s.SerialNo from CP_SerialNo_IO_Detail d join CP_Product_SerialNo s on s.SerialId=d.SerialId " ..
		"where d.BusiId=? and d.ProductId=? and ifnull(d.IsDel,0)=0 order by s.SerialNo", { p.IOId or "", product.ProductId }))
	return ok(product)
end)

-- saveIOCount {IOId (a waiting bill), IOType 0 in / 1 out, Details [{IODetailId (the bill line), IOCount}]}: moves those amounts now.
api("saveIOCount", function(p)
	local result = saveIO(num(p.IOType) == 1 and 1 or 0, { IOId = p.IOId, ProductList = p.Details })
	result.Message = num(p.IOType) == 1 and "出库成功" or "入库成功"
	return result
end)

-- querySnDetail {ProductId, BusiId, BusiDetailId, IsIO, IsOpenIO}: the serial numbers of a bill's line (or of the whole bill
-- for the product), with their state now (SerialState 0 in stock, 1 out) and remark.
api("querySnDetail", function(p)
	local args = { p.BusiId or "", p.ProductId or "" }
	local sql = "select s.SerialId, s.SerialNo, ifnull(s.SerialState,0) as SerialState, ifnull(d.SerialRemark, ifnull(s.SerialRemark,'')) as Remark " ..
		"from CP_SerialNo_IO_Detail d join CP_Product_SerialNo s on s.SerialId=d.SerialId where d.BusiId=? and d.ProductId=? and ifnull(d.IsDel,0)=0"
	if p.BusiDetailId and p.BusiDetailId ~= "" then sql = sql .. " and d.BusiDetailId=?"; args[#args + 1] = p.BusiDetailId end
	return ok(json.array(query(sql .. " order by s.SerialNo", args)))
end)

-- queryInventorySnDetail {WarehouseId, ProductId, BusiId (a count), BusiDetailId (its row)}: the serial numbers counted on
-- that row, or without a count the product's numbers in the warehouse.
api("queryInventorySnDetail", function(p)
	local rows = query("select t.SerialNo, ifnull(s.SerialState,0) as SerialState, ifnull(s.SerialRemark,'') as Remark from cp_Inv_Taking_Serial t " ..
		"left join CP_Product_SerialNo s on s.SerialId=t.SerialId where t.TakBillId=? and (t.TakId=? or ?='') and t.ProductId=? order by t.SerialNo",
		{ p.BusiId or "", p.BusiDetailId or "", p.BusiDetailId or "", p.ProductId or "" })
	if #rows == 0 and (p.BusiId == nil or p.BusiId == "") then
		rows = query("select SerialNo, SerialState, ifnull(SerialRemark,'') as Remark from CP_Product_SerialNo where ProductId=? and WarehouseId=? " ..
			"and ifnull(IsDel,0)=0 order by SerialNo", { p.ProductId or "", p.WarehouseId or "" })
	end
	return ok(json.array(rows))
end)

api("iOInAdd", function(p) return saveIO(0, p) end)
api("iOOutAdd", function(p) return saveIO(1, p) end)
api("iOInWriteBack", function(p) return voidIO(0, p) end)
api("iOOutWriteBack", function(p) return voidIO(1, p) end)
