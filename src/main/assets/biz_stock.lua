-- Stock: the stock query and running list, stock counts and transfers. Counts and transfers move the
-- warehouses' stock through changeStock (biz_ledger.lua).

-- The product rows with their stock, one warehouse's or the account's total.
local function stockRows(p, args, where)
	local sql = "select a.ProductId, a.ProductName, a.ProductCode, ifnull(a.BarCode,'') as BarCode, ifnull(a.ProductForm,'') as ProductForm, " ..
		"ifnull(a.SNManage,0) as SNManage, ifnull(a.IsStop,0) as IsStop, ifnull(u.UnitName,'') as UnitName, ifnull(u.IsDecimal,'1') as IsDecimal, " ..
		"ifnull(a.ProductImg,'') as ProductImg, ifnull(a.CostPrice,0) as CostPrice, ifnull(a.SalePrice,0) as SalePrice, "
	if p.WarehouseId and p.WarehouseId ~= "" then
		sql = sql .. "ifnull(s.StockCount,0) as StockCount, ? as WarehouseId from CP_Product_Info a " ..
			"left join CP_WarehouseProductStockCount s on s.ProductId=a.ProductId and s.WarehouseId=? "
		args[#args + 1] = p.WarehouseId
		args[#args + 1] = p.WarehouseId
	else
		sql = sql .. "ifnull(a.CurStockCount,0) as StockCount, '' as WarehouseId from CP_Product_Info a "
	end
	sql = sql .. "left join CP_UnitSetting u on a.ProductUnit=u.UnitValue where ifnull(a.IsDel,0)=0" .. (where or "")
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
-- newest first: each bill that moved it, its in and out count and the stock after it.
api("queryProductIOList", function(p)
	if p.ProductId == nil or p.ProductId == "" then refuse("请选择商品") end
	local args = { p.ProductId, p.ProductId, p.ProductId }
	local where = ""
	if p.WarehouseId and p.WarehouseId ~= "" then
		where = " and WarehouseId=?"
		args[#args + 1] = p.WarehouseId
	end
	local moves = query("select * from (" ..
		"select t.TakBillId as BillId, b.TakBillNo as BillNo, '盘点' as BillType, b.TakingDate as BusiDate, b.CreateDate, t.WarehouseId, t.TakCount as Qty " ..
		"from CP_Inv_Taking t join CP_Inv_TakBill b on b.TakBillId=t.TakBillId where b.TakingStatus<>1 and b.IsDel=0 and b.WriteBack=0 and t.ProductId=? " ..
		"union all select r.TranId, r.TranNo, '调拨出库', r.TranDate, r.CreateDate, r.OutWareHouseId, -d.TranCount from cp_transfer_detail d join cp_transfer r on r.TranId=d.TranId " ..
		"where r.IsDel=0 and r.WriteBack=0 and d.ProductId=? union all select r.TranId, r.TranNo, '调拨入库', r.TranDate, r.CreateDate, r.InWareHouseId, d.TranCount " ..
		"from cp_transfer_detail d join cp_transfer r on r.TranId=d.TranId where r.IsDel=0 and r.WriteBack=0 and d.ProductId=?) where 1=1" .. where ..
		" order by CreateDate desc" .. pageClause(p, args), args)
	local stock = stockOf(p.ProductId, p.WarehouseId)
	local unit = queryOne("select ifnull(u.UnitName,'') as UnitName, a.ProductName from CP_Product_Info a left join CP_UnitSetting u on a.ProductUnit=u.UnitValue where a.ProductId=?",
		{ p.ProductId }) or {}
	for _, m in ipairs(moves) do
		local qty = num(m.Qty)
		m.InCount = qty > 0 and qty or 0
		m.OutCount = qty < 0 and -qty or 0
		m.StockCount = stock
		m.UnitName = unit.UnitName or ""
		m.ProductName = unit.ProductName or ""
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
			insert("CP_Inv_Taking", "TakId", { TakId = newId(), TakBillId = id, ProductId = item.ProductId,
				ProductUnit = item.ProductUnit or "", TakSaveCount = book, TakRealCount = real, TakCount = diff, IsChecked = 1,
				WarehouseId = p.WarehouseId, ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
			if not draft and diff ~= 0 then changeStock(p.WarehouseId, item.ProductId, diff, true) end
		end
		if not draft then
			update("CP_Inv_TakBill", "TakBillId", { TakBillId = id, TakingStatus = differs and 2 or 3 })
		end
		return ok({ TakBillId = id, TakBillNo = no, BillNo = no })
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
		"left join CP_Product_Info p on p.ProductId=t.ProductId left join CP_UnitSetting u on p.ProductUnit=u.UnitValue " ..
		"left join cp_warehouse w on w.WarehouseId=t.WarehouseId where " .. where, args)
	for _, r in ipairs(rows) do
		local diff = num(r.TakCount)
		r.OverageCount = diff > 0 and diff or 0
		r.ShortageCount = diff < 0 and -diff or 0
		r.OpenUnitConversion = "0"
		r.SnCount = 0
		r.FitSnCount = 0
	end
	return rows
end

-- queryInventoryDetail {TakBillId}: the count's bill (TakBillNo, TakingDate, WarehouseName, TakingStatus...).
api("queryInventoryDetail", function(p)
	local bill = queryOne("select a.TakBillId, a.TakBillNo, date(a.TakingDate) as TakingDate, a.WarehouseId, a.BranchId, a.TakingStatus, " ..
		"a.WriteBack, ifnull(a.BillRemark,'') as BillRemark, a.OperatorId, ifnull(o.UserName,'') as OperatorName, " ..
		"ifnull(c.UserName,'') as CreateUserName, datetime(a.CreateDate) as CreateDate, ifnull(w.WarehouseSimpleName,'') as WarehouseName " ..
		"from CP_Inv_TakBill a left join cp_warehouse w on w.WarehouseId=a.WarehouseId left join cp_sys_user o on o.UserId=a.OperatorId " ..
		"left join cp_sys_user c on c.UserId=a.CreateUserId where a.TakBillId=?", { p.TakBillId or "" })
	if bill == nil then refuse("盘点单不存在") end
	return ok(bill)
end)

-- queryInventoryDetailProductList {TakBillId, TakType, CurPage, PageSize}: its products; TakType 1 counted more,
-- 2 counted less, 3 counted even, anything else all.
api("queryInventoryDetailProductList", function(p)
	local args = { p.TakBillId or "" }
	local where = "t.TakBillId=?"
	local kind = tonumber(p.TakType)
	if kind == 1 then where = where .. " and t.TakCount>0" elseif kind == 2 then where = where .. " and t.TakCount<0"
	elseif kind == 3 then where = where .. " and t.TakCount=0" end
	return ok(json.array(takingRows(where .. " order by p.ProductName" .. pageClause(p, args), args)))
end)

-- queryInventoryDetailProductDetail {TakId}: one counted product.
api("queryInventoryDetailProductDetail", function(p)
	local rows = takingRows("t.TakId=?", { p.TakId or "" })
	if #rows == 0 then refuse("盘点商品不存在") end
	return ok(rows[1])
end)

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
			insert("cp_transfer_detail", "Id", { Id = newId(), TranId = id, ProductId = item.ProductId, ProductUnit = item.ProductUnit or "",
				UnitRatio = num(item.UnitRatio) ~= 0 and num(item.UnitRatio) or 1, TranCount = count, Remark = item.Remark or "",
				ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
			changeStock(p.OutWarehouseId, item.ProductId, -count)
			changeStock(p.InWarehouseId, item.ProductId, count)
		end
		return ok({ TranId = id, TranNo = no, BillNo = no })
	end)
end)

-- The transfers' rows with the warehouses' and users' names.
local transferSelect = "select a.TranId, a.TranNo, a.TranDate, datetime(a.CreateDate) as CreateDate, a.OutWareHouseId, a.InWareHouseId, " ..
	"ifnull(o.WarehouseSimpleName,'') as OutWareHouseName, ifnull(i.WarehouseSimpleName,'') as InWareHouseName, " ..
	"ifnull(o.IsDel,0) as OutWarehouseIsDel, ifnull(i.IsDel,0) as InWarehouseIsDel, a.WriteBack, ifnull(a.Remark,'') as Remark, " ..
	"a.OperatorId as TranUser, ifnull(u.UserName,'') as TranUserName, ifnull(c.UserName,'') as CreateUserName, '' as AccountName, 0 as OtherFee " ..
	"from cp_transfer a left join cp_warehouse o on o.WarehouseId=a.OutWareHouseId left join cp_warehouse i on i.WarehouseId=a.InWareHouseId " ..
	"left join cp_sys_user u on u.UserId=a.OperatorId left join cp_sys_user c on c.UserId=a.CreateUserId where a.IsDel=0"

-- queryTransferList {WriteBack, OutWarehouseId, InWarehouseId, SearchKey, StartDate, EndDate, CurPage, PageSize}.
api("queryTransferList", function(p)
	local args = {}
	local sql = transferSelect
	if p.WriteBack and p.WriteBack ~= "" then sql = sql .. " and a.WriteBack=?"; args[#args + 1] = num(p.WriteBack) end
	if p.OutWarehouseId and p.OutWarehouseId ~= "" then sql = sql .. " and a.OutWareHouseId=?"; args[#args + 1] = p.OutWarehouseId end
	if p.InWarehouseId and p.InWarehouseId ~= "" then sql = sql .. " and a.InWareHouseId=?"; args[#args + 1] = p.InWarehouseId end
	if p.SearchKey and p.SearchKey ~= "" then sql = sql .. " and a.TranNo like ?"; args[#args + 1] = "%" .. p.SearchKey .. "%" end
	if p.StartDate and p.StartDate ~= "" then sql = sql .. " and date(a.TranDate)>=?"; args[#args + 1] = p.StartDate end
	if p.EndDate and p.EndDate ~= "" then sql = sql .. " and date(a.TranDate)<=?"; args[#args + 1] = p.EndDate end
	return ok(json.array(query(sql .. " order by a.CreateDate desc" .. pageClause(p, args), args)))
end)

-- queryTransferDetail {TranId}: the transfer with its products (TranDetail).
api("queryTransferDetail", function(p)
	local bill = queryOne(transferSelect .. " and a.TranId=?", { p.TranId or "" })
	if bill == nil then refuse("调拨单不存在") end
	bill.TranDetail = json.array(query("select d.Id, d.ProductId, p.ProductName, p.ProductCode, d.TranCount, d.ProductUnit, ifnull(u.UnitName,'') as UnitName, " ..
		"ifnull(u.IsDecimal,'1') as IsDecimal, ifnull(p.SNManage,0) as SNManage from cp_transfer_detail d left join CP_Product_Info p on p.ProductId=d.ProductId " ..
		"left join CP_UnitSetting u on p.ProductUnit=u.UnitValue where d.TranId=? order by p.ProductName", { bill.TranId }))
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
		update("cp_transfer", "TranId", { TranId = bill.TranId, WriteBack = 1 })
		return { IsSuccess = true, Message = "作废成功" }
	end)
end)

-- The bills that wait for their goods to go in (dir 0: purchases, sale returns) or out (dir 1: sales, purchase
-- returns) when the in/out switch is on (IsRealTimeIO 0): each with its products' amount still to move, which is the
-- bill's lines less what CP_Warehouse_IO_Detail already moved for them.
local ioSources = {
	[0] = { { busiType = 3, bill = "CP_Buy", id = "BuyId", no = "BuyNo", date = "BuyDate", detail = "CP_Buy_Detail", count = "BuyCount",
			contact = "(select SupplierName from CP_Supplier_Info where SupplierId=a.SupplierId)" },
		{ busiType = 2, bill = "CP_Sale_Return", id = "ReturnId", no = "ReturnNo", date = "ReturnDate", detail = "CP_Sale_Return_Detail",
			count = "ReturnCount", contact = "(select ClientName from CP_Client_Info where ClientId=a.ClientId)" } },
	[1] = { { busiType = 1, bill = "CP_Sale", id = "SaleId", no = "SaleNo", date = "SaleDate", detail = "CP_Sale_Detail", count = "SaleCount",
			contact = "(select ClientName from CP_Client_Info where ClientId=a.ClientId)" },
		{ busiType = 4, bill = "CP_Buy_Return", id = "ReturnId", no = "ReturnNo", date = "ReturnDate", detail = "CP_Buy_Return_Detail",
			count = "ReturnCount", contact = "(select SupplierName from CP_Supplier_Info where SupplierId=a.SupplierId)" } } }

local function waitingBills(dir, p)
	local rows = {}
	for _, s in ipairs(ioSources[dir]) do
		local sql = "select a." .. s.id .. " as IOId, a." .. s.no .. " as BusiNo, " .. s.busiType .. " as BusiType, date(a." .. s.date ..
			") as BusiDate, datetime(a.CreateDate) as CreateDate, ifnull(" .. s.contact .. ",'') as ContactName, a.WarehouseId, " ..
			"ifnull(w.WarehouseSimpleName,'') as WarehouseName, (select count(*) from " .. s.detail .. " d where d." .. s.id .. "=a." .. s.id ..
			") as ProductCount, (select ifnull(sum(d." .. s.count .. "),0) from " .. s.detail .. " d where d." .. s.id .. "=a." .. s.id ..
			") as ShouldCount, (select ifnull(sum(i.IOCount),0) from CP_Warehouse_IO_Detail i join CP_Warehouse_IO o on o.IOId=i.IOId " ..
			"where o.BusiId=a." .. s.id .. " and o.WriteBack=0 and o.IsDel=0) as DoneCount from " .. s.bill ..
			" a left join cp_warehouse w on w.WarehouseId=a.WarehouseId where a.IsRealTimeIO=0 and a.WriteBack=0 and ifnull(a.IsDel,0)=0"
		local ok_, found = pcall(query, sql, {})
		if ok_ then
			for _, r in ipairs(found) do
				if num(r.DoneCount) < num(r.ShouldCount) then
					r.IOState = num(r.DoneCount) > 0 and 1 or 0
					rows[#rows + 1] = r
				end
			end
		end
	end
	table.sort(rows, function(a, b) return a.CreateDate > b.CreateDate end)
	return rows
end

-- The in (IOType 0) or out (IOType 1) records done, newest first.
local function doneBills(dir, p)
	local args = { dir }
	return query("select o.IOId, o.IONo, o.BusiNo, o.BusiType, date(o.IODate) as BusiDate, datetime(o.CreateDate) as CreateDate, " ..
		"o.WriteBack as IOState, ifnull(w.WarehouseSimpleName,'') as WarehouseName, '' as ContactName, " ..
		"(select count(*) from CP_Warehouse_IO_Detail d where d.IOId=o.IOId) as ProductCount from CP_Warehouse_IO o " ..
		"left join cp_warehouse w on w.WarehouseId=o.WarehouseId where o.IOType=? and o.IsDel=0 order by o.CreateDate desc" .. pageClause(p, args), args)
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
