-- Purchases: purchases (CP_Buy), purchase returns (CP_Buy_Return) and purchase orders (CP_Buy_Order),
-- with the settings and defaults their screens ask for (CommonLDBusiness). Stock, money, supplier debts
-- and bill numbers go through the shared rules of biz_ledger.lua.

-- answer(message, data): a success that also carries a message for the screen's toast.
local function answer(message, data)
	return { IsSuccess = true, Message = message, Data = data }
end

-- rows(sql, args): the query's rows, kept an array in the answer even when empty.
local function rows(sql, args)
	return json.array(query(sql, args))
end

local function blank(v)
	return v == nil or v == "" or v == json.null
end

-- The columns every new row of the account carries.
local function owned(row)
	row.ContactId = session.ContactId or ""
	row.SOBId = session.SOBId or ""
	row.CreateDate = now()
	return row
end

-- supplierOf(value): the id of the supplier the screen names, by id or by name; a name not yet known
-- becomes a new supplier in the class 默认分类 (made when missing), numbered like any supplier.
local function supplierOf(value)
	if blank(value) then refuse("请输入供应商") end
	local row = queryOne("select SupplierId from CP_Supplier_Info where SupplierId=? and IsDel=0", { value })
		or queryOne("select SupplierId from CP_Supplier_Info where SupplierName=? and IsDel=0", { value })
	if row then return row.SupplierId end
	local class = queryOne("select ClassId from cp_supplier_class where ClassName='默认分类' and IsDel=0", {})
	local classId = class and class.ClassId or newId()
	if class == nil then
		insert("cp_supplier_class", "ClassId", owned({ ClassId = classId, ClassName = "默认分类", IsDel = 0,
			CreateUserId = session.UserId or "" }))
	end
	local id = newId()
	insert("CP_Supplier_Info", "SupplierId", owned({ SupplierId = id, SupplierCode = nextBillNo(BillTypes.SUPPLIER),
		SupplierName = value, ClassId = classId, IsDel = 0, CreateUserId = session.UserId or "" }))
	return id
end

-- lineAmounts(line, countKey, priceKey): the line's count, price, amount, tax rate and tax (amount x rate / 100).
local function lineAmounts(line, countKey, priceKey)
	local count, price = num(line[countKey]), num(line[priceKey])
	local amt = round(count * price, 2)
	local rate = num(line.TaxRate)
	return count, price, amt, rate, round(amt * rate / 100, 2)
end

local function checkLines(lines, countKey, what)
	if type(lines) ~= "table" or #lines == 0 then refuse("请选择" .. what .. "商品") end
	for _, line in ipairs(lines) do
		if blank(line.ProductId) then refuse("请选择" .. what .. "商品") end
		if num(line[countKey]) <= 0 then
			local product = queryOne("select ProductName from CP_Product_Info where ProductId=?", { line.ProductId })
			refuse((product and product.ProductName or line.ProductName or "") .. "的" .. what .. "数量必须大于0")
		end
	end
end

local function checkBillNo(tableName, column, no)
	if queryOne("select 1 as X from " .. tableName .. " where " .. column .. "=? and IsDel=0", { no }) then
		refuse("单号" .. no .. "已存在")
	end
end

-- The product columns the bill lines show.
local productColumns = [[p.ProductName, p.ProductCode, p.ProductForm, p.PropertyText, p.ProductImg, p.SNManage,
	p.CurStockCount as CurStoreCount, p.CostPrice as ProductCostPrice, case when p.IsStop = 1 or p.IsDel = 1 then 0 else 1 end as ProductState,
	ifnull(u.UnitName, '') as UnitName, ifnull(u.UnitName, '') as ProductUnitName, ifnull(u.IsDecimal, 0) as IsDecimal]]

-- ------------------------------------------------------------------ settings and defaults (CommonLDBusiness)

-- queryConfigValueByConfigCode {ConfigCode}: Data {ConfigValue, TaxRate}; TaxRate (per cent) for the tax switches.
api("queryConfigValueByConfigCode", function(p)
	local value = num(configValue(p.ConfigCode, "0"))
	local rateCode = ({ IsOpenBuyTaxRate = "BuyTaxRate", IsOpenSaleTaxRate = "SaleTaxRate" })[p.ConfigCode]
	local data = { ConfigCode = p.ConfigCode, ConfigValue = value }
	if rateCode then
		local rate = num(configValue(rateCode, "0"))
		if rate <= 1 then rate = rate * 100 end
		data.TaxRate = tostring(round(rate, 2))
	end
	return ok(data)
end)

-- querySysConfigList: Data [{ConfigCode, ConfigValue, ConfigName}] of the account's settings.
api("querySysConfigList", function(p)
	local list = rows("select ConfigCode, ConfigValue, ConfigName from cp_sys_config order by ConfigCode", {})
	for _, row in ipairs(list) do
		if tonumber(row.ConfigValue) then row.ConfigValue = tonumber(row.ConfigValue) end
	end
	return ok(list)
end)

-- querySystemAllDefault {BranchId}: the default warehouse, supplier, client and account of the branch (or of
-- the account when none is marked default; the mobile pay accounts only when marked default).
api("querySystemAllDefault", function(p)
	local branch = blank(p.BranchId) and "" or p.BranchId
	local warehouses = rows([[select WarehouseId, ifnull(WarehouseSimpleName, WarehouseName) as WarehouseName, BranchId from cp_warehouse
		where IsDel=0 and IsStop=0 and (?='' or BranchId=? or ifnull(BranchId,'')='') order by IsDefault desc, CreateDate limit 1]], { branch, branch })
	local suppliers = rows("select SupplierId, SupplierName from CP_Supplier_Info where IsDel=0 and IsDefault=1 limit 1", {})
	local clients = rows("select ClientId, ClientName from CP_Client_Info where IsDel=0 and IsDefault=1 limit 1", {})
	local accounts = rows([[select AccountId, AccountName, ifnull(AccountType, 0) as AccountType, ifnull(BranchId, '') as BranchId from CP_Account where IsDel=0 and IsStop=0
		and (IsDefault=1 or ifnull(AccountType, 0) not in (1, 2)) order by IsDefault desc, CreateDate limit 1]], {})
	return ok({ DefaulstWarehouseList = warehouses, DefaulstSupplierList = suppliers, DefaulstClientList = clients,
		DefaulstAccountList = accounts })
end)

-- ------------------------------------------------------------------ purchases

-- The purchase's lines as its screens read them, with what is still not returned (NReturnCount).
local function buyLines(buyId)
	return rows([[select d.Id as BusiDetailId, d.Id, d.ProductId, d.ProductUnit, d.UnitRatio, d.BuyCount, d.BuyPrice, d.BuyAmt,
		d.TaxRate, d.TaxAmt, d.BuyAmt + d.TaxAmt as AfterTaxAmt, d.WarehouseId, d.OrderDetailId, d.Remark, ]] .. productColumns .. [[,
		d.BuyCount - ifnull((select sum(r.ReturnCount) from CP_Buy_Return_Detail r inner join CP_Buy_Return b on r.ReturnId = b.ReturnId
			where r.BuyDetailId = d.Id and b.WriteBack = 0 and b.IsDel = 0), 0) as NReturnCount
		from CP_Buy_Detail d left join CP_Product_Info p on d.ProductId = p.ProductId left join CP_UnitSetting u on d.ProductUnit = u.UnitId
		where d.BuyId=? order by d.ShowOrder]], { buyId })
end

-- returnState(lines): 0 nothing returned, 1 part returned, 2 all returned.
local function returnState(lines)
	local bought, left = 0, 0
	for _, line in ipairs(lines) do
		bought = bought + num(line.BuyCount)
		left = left + num(line.NReturnCount)
	end
	if left >= bought then return 0 end
	if left <= 0 then return 2 end
	return 1
end

-- Moves an order's received counts by the purchase's lines (sign 1 received, -1 voided) and sets its state.
local function receiveOrder(orderId, lines, sign)
	if blank(orderId) then return end
	for _, line in ipairs(lines) do
		if not blank(line.OrderDetailId) then
			local d = queryOne("select Id, InCount from CP_Buy_Order_Detail where Id=?", { line.OrderDetailId })
			if d then
				update("CP_Buy_Order_Detail", "Id", { Id = d.Id, InCount = round(num(d.InCount) + sign * num(line.BuyCount)) })
			end
		end
	end
	local sum = queryOne("select sum(BuyCount) as Bought, sum(InCount) as Received from CP_Buy_Order_Detail where BuyId=?", { orderId })
	local status = 0
	if num(sum.Received) > 0 then status = num(sum.Received) >= num(sum.Bought) and 2 or 1 end
	update("CP_Buy_Order", "BuyId", { BuyId = orderId, OrderStatus = status, LastUpdateTime = now() })
end

-- buySerials(buyId, buyDate, supplierId, warehouseId, lines): the serial numbers of each purchase line (its SNList
-- [{SerialNo, SerialRemark}]) come into the warehouse (SerialState 0), each recorded on CP_SerialNo_IO_Detail under the
-- purchase (BusiType 1, as the serial number screens list it). A number already in stock is refused, but for a borrowing
-- turned into a purchase (lent): its borrowed numbers, in stock already and picked by their SerialId, are bought (BusiType 13,
-- which the borrowing's return then no longer offers).
local function buySerials(buyId, buyDate, supplierId, warehouseId, lines, lent)
	for i, line in ipairs(lines) do
		local detail = queryOne("select Id from CP_Buy_Detail where BuyId=? and ShowOrder=?", { buyId, i })
		for _, sn in ipairs(type(line.SNList) == "table" and line.SNList or {}) do
			local no = type(sn) == "table" and sn.SerialNo or sn
			if lent and type(sn) == "table" and blank(sn.SerialNo) then no = (queryOne("select SerialNo from CP_Product_SerialNo where SerialId=?", { tostring(sn.SerialId or "") }) or {}).SerialNo end
			if not blank(no) then
				local serial = queryOne("select SerialId, SerialState from CP_Product_SerialNo where lower(SerialNo)=lower(?) and ProductId=? and ifnull(IsDel,0)=0",
					{ no, line.ProductId })
				if serial and num(serial.SerialState) == 0 and not lent then refuse("序列号" .. no .. "已存在") end
				local row = { SerialNo = no, ProductId = line.ProductId, WarehouseId = warehouseId, SerialState = 0, InDate = buyDate,
					OutDate = "", SupplierId = supplierId, ClientId = "", SerialRemark = type(sn) == "table" and sn.SerialRemark or "" }
				if serial then
					row.SerialId = serial.SerialId
					update("CP_Product_SerialNo", "SerialId", row)
				else
					row.SerialId, row.IsDel, row.CreateUserId = newId(), 0, session.UserId or ""
					insert("CP_Product_SerialNo", "SerialId", owned(row))
				end
				insert("CP_SerialNo_IO_Detail", "Id", owned({ Id = newId(), SerialId = row.SerialId, ProductId = line.ProductId,
					WarehouseId = warehouseId, BusiType = lent and 13 or 1, BusiId = buyId, BusiDetailId = detail and detail.Id or "", SerialState = 0,
					IsDel = 0, CreateUserId = session.UserId or "" }))
			end
		end
	end
end

-- unbuySerials(buyId): the void of a purchase takes its serial numbers out again; one that has left the warehouse since
-- stops the void.
local function unbuySerials(buyId)
	for _, sn in ipairs(query("select d.Id, d.SerialId, ifnull(s.SerialState,0) as SerialState from CP_SerialNo_IO_Detail d " ..
		"left join CP_Product_SerialNo s on s.SerialId=d.SerialId where d.BusiType=1 and d.BusiId=? and ifnull(d.IsDel,0)=0", { buyId })) do
		if num(sn.SerialState) ~= 0 then refuse("该进货单的序列号已出库，不能作废") end
		update("CP_Product_SerialNo", "SerialId", { SerialId = sn.SerialId, IsDel = 1 })
		update("CP_SerialNo_IO_Detail", "Id", { Id = sn.Id, IsDel = 1 })
	end
end

-- addBuy {BuyId (the order it carries out, if any), WarehouseId, AccountId, OtherAmt, BuyNo, BuyDate, SupplierId (id
-- or name), BuyUser, OperatorId, RealPayAmt, BuyRemark, BuyDetail [{ProductId, ProductUnit, UnitRatio, BuyCount,
-- BuyPrice, TaxRate, OrderDetailId}], IsOpenIO}: stores the purchase, puts its goods into the warehouse (unless
-- stock moves by separate in-bills), pays RealPayAmt from the account and leaves the rest owed to the supplier.
api("addBuy", function(p)
	local lines = p.BuyDetail
	checkLines(lines, "BuyCount", "进货")
	-- a borrowing turned into a purchase (LendId): its supplier and warehouse, if the screen names none; no stock moves
	local lend = not blank(p.LendId) and lendOf(p.LendId, lines, "BuyCount") or nil
	if lend and blank(p.SupplierId) then p.SupplierId = lend.CSId end
	if lend and blank(p.WarehouseId) then p.WarehouseId = lend.WarehouseId end
	if blank(p.WarehouseId) and not lend then refuse("请选择入库仓库") end
	local warehouse = queryOne("select WarehouseId, BranchId from cp_warehouse where WarehouseId=? and IsDel=0", { p.WarehouseId })
		or (lend and { BranchId = "" })
	if not warehouse then refuse("入库仓库不存在") end
	local real = num(p.RealPayAmt)
	if real < 0 then refuse("实付金额不能小于0") end
	if real > 0 and blank(p.AccountId) then refuse("请选择结算账户") end
	return transaction(function()
		local supplierId = supplierOf(p.SupplierId)
		local buyNo = blank(p.BuyNo) and nextBillNo(BillTypes.BUY) or p.BuyNo
		checkBillNo("CP_Buy", "BuyNo", buyNo)
		local order = not blank(p.BuyId) and queryOne("select BuyId from CP_Buy_Order where BuyId=? and IsDel=0", { p.BuyId }) or nil
		local buyId = newId()
		local realTime = tostring(p.IsOpenIO or "0") ~= "1"
		local buyDate = blank(p.BuyDate) and now() or p.BuyDate
		local goods, tax = 0, 0
		for i, line in ipairs(lines) do
			local count, price, amt, rate, taxAmt = lineAmounts(line, "BuyCount", "BuyPrice")
			local ratio = num(line.UnitRatio) > 0 and num(line.UnitRatio) or 1
			goods, tax = goods + amt, tax + taxAmt
			insert("CP_Buy_Detail", "Id", owned({ Id = newId(), BuyId = buyId, ProductId = line.ProductId,
				ProductUnit = line.ProductUnit or "", UnitRatio = ratio, BuyCount = count, BuyPrice = price, BuyAmt = amt,
				TaxRate = rate, TaxAmt = taxAmt, WarehouseId = p.WarehouseId, OrderDetailId = line.OrderDetailId or "",
				LendDetailId = lend and tostring(line.Id) or "", Remark = line.Remark or "", ShowOrder = i }))
			if realTime and not lend then keepCost(line.ProductId, count * ratio, amt) end
			if realTime and not lend then changeStock(p.WarehouseId, line.ProductId, count * ratio) end
		end
		if realTime then buySerials(buyId, buyDate, supplierId, p.WarehouseId, lines, lend) end
		local other = round(num(p.OtherAmt), 2)
		local should = round(goods + tax + other, 2)
		local owe = round(should - real, 2)
		insert("CP_Buy", "BuyId", owned({ BuyId = buyId, BuyNo = buyNo, SupplierId = supplierId, WarehouseId = p.WarehouseId,
			BranchId = warehouse.BranchId or "", BuyDate = buyDate, BuyAmt = round(goods, 2), OtherFee = other,
			TaxAmt = round(tax, 2), FAReceAmt = should, ShouldPayAmt = should, RealPayAmt = real, OweAmt = owe,
			AccountId = p.AccountId or "", Remark = p.BuyRemark or "", BuyUserId = p.BuyUser or session.UserId or "",
			OperatorId = p.OperatorId or session.UserId or "", LendId = p.LendId or "", BuyOrderId = order and order.BuyId or "",
			IsRealTimeIO = realTime and 1 or 0, IOState = realTime and 0 or 1, WriteBack = 0, IsDel = 0,
			CreateUserId = session.UserId or "" }))
		local opts = { ConId = supplierId, ConType = 2, BusiDate = buyDate, BranchId = warehouse.BranchId or "" }
		if real > 0 then addCapital(p.AccountId, -real, BusiTypes.BUY, buyId, buyNo, opts) end
		if owe ~= 0 then addSupplierDebt(supplierId, owe, BusiTypes.BUY, buyId, buyNo, opts) end
		if order then receiveOrder(order.BuyId, lines, 1) end
		if lend then turnLend(lend.LendId, lines, "BuyCount") end
		return answer("进货单保存成功", buyId)
	end)
end)

-- queryBuyList {SearchKey, WriteBack, IsReturn ("1": only bills that can still be returned), WarehouseId, BranchId,
-- SupplierId, StartDate, EndDate, CreateStartDate, CreateEndDate, CreateUserId, OperatorUserId, CurPage, PageSize}.
api("queryBuyList", function(p)
	local where, args = { "a.IsDel=0" }, {}
	local function add(cond, ...)
		where[#where + 1] = cond
		for _, v in ipairs({ ... }) do args[#args + 1] = v end
	end
	if not blank(p.SearchKey) then
		local key = "%" .. p.SearchKey .. "%"
		add("(a.BuyNo like ? or a.SupplierName like ? or a.Remark like ?)", key, key, key)
	end
	if tostring(p.IsReturn) == "1" then add("a.WriteBack=0")
	elseif not blank(p.WriteBack) then add("a.WriteBack=?", num(p.WriteBack)) end
	if not blank(p.WarehouseId) then add("a.WarehouseId=?", p.WarehouseId) end
	if not blank(p.BranchId) then add("a.BranchId=?", p.BranchId) end
	if not blank(p.SupplierId) then add("a.SupplierId=?", p.SupplierId) end
	if not blank(p.StartDate) then add("substr(a.BuyDate,1,10)>=?", p.StartDate) end
	if not blank(p.EndDate) then add("substr(a.BuyDate,1,10)<=?", p.EndDate) end
	if not blank(p.CreateStartDate) then add("substr(a.CreateDate,1,10)>=?", p.CreateStartDate) end
	if not blank(p.CreateEndDate) then add("substr(a.CreateDate,1,10)<=?", p.CreateEndDate) end
	if not blank(p.CreateUserId) then add("a.CreateUserId=?", p.CreateUserId) end
	if not blank(p.OperatorUserId) then add("a.BuyUserId=?", p.OperatorUserId) end
	if not blank(p.IOState) then add("a.IOState=?", num(p.IOState)) end
	local sql = [[select a.BuyId, a.BuyNo, a.SupplierId, a.SupplierName, substr(a.BuyDate,1,10) as BuyDate, a.BuyAmt,
		a.ShouldPayAmt, a.RealPayAmt, a.WriteBack, a.WarehouseName, a.BranchName, a.BuyUserName, a.CreateUserName, a.CreateUserId,
		a.IOState, a.IsRealTimeIO, 0 as IsTemp, '' as Ext1,
		(select group_concat(p.ProductName, '，') from CP_Buy_Detail d left join CP_Product_Info p on d.ProductId = p.ProductId where d.BuyId = a.BuyId) as ProductNames,
		(select sum(d.BuyCount) from CP_Buy_Detail d where d.BuyId = a.BuyId) as BuyCount
		from v_cp_buy a where ]] .. table.concat(where, " and ") .. " order by a.BuyDate desc, a.CreateDate desc"
	local list = rows(sql .. pageClause(p, args), args)
	local kept = json.array({})
	for _, row in ipairs(list) do
		row.ReturnState = returnState(buyLines(row.BuyId))
		if tostring(p.IsReturn) ~= "1" or row.ReturnState ~= 2 then kept[#kept + 1] = row end
	end
	return ok(kept)
end)

-- queryBuyDetail {BuyId}: the purchase with its lines (BuyDetail) and its returns (ReturnList). Each line also
-- carries what a return of it starts from: NeedReturnCount (still to return, the return's count ReturnCount at first),
-- AlreadyReturnCount and BuyDetailId.
api("queryBuyDetail", function(p)
	local buy = queryOne([[select a.*, a.BranchName as WarehouseBranchName, a.BuyUserName as OperUserName, a.BuyUserId as BuyUser,
		a.BuyNo as BillNo, a.BuyUserName as OperatorName,
		case when u.UserId is null or u.isDel = '1' then '1' else '0' end as BuyUserIsDel,
		ifnull(c.AccountName, '') as AccountName from v_cp_buy a left join CP_Account c on a.AccountId = c.AccountId
		left join CP_Sys_User u on a.BuyUserId = u.UserId where a.BuyId=? and a.IsDel=0]], { p.BuyId or "" })
	if buy == nil then refuse("进货单不存在") end
	local lines = buyLines(buy.BuyId)
	for _, line in ipairs(lines) do
		line.NeedReturnCount, line.ReturnCount, line.BuyDetailId = line.NReturnCount, line.NReturnCount, line.Id
		line.AlreadyReturnCount = round(num(line.BuyCount) - num(line.NReturnCount))
	end
	buy.BuyDetail = lines
	buy.ReturnState = returnState(lines)
	buy.IsOpenTaxRate = configValue("IsOpenBuyTaxRate", "0")
	buy.ReturnList = rows([[select ReturnId, ReturnNo, substr(ReturnDate,1,10) as ReturnDate from CP_Buy_Return
		where BuyId=? and IsDel=0 and WriteBack=0 order by ReturnDate]], { buy.BuyId })
	return ok(buy)
end)

-- queryProductByProductIdAndBillId {BillId, BusiDetailId, ProductId, BusiType ("2" a return's line)}: one bill line.
api("queryProductByProductIdAndBillId", function(p)
	local row
	if tostring(p.BusiType) == "2" then
		row = queryOne([[select d.ReturnCount, d.ReturnPrice, d.ReturnAmt, d.ReturnCount as BuyCount, d.ReturnPrice as BuyPrice,
			d.ReturnAmt as BuyAmt, d.TaxRate, d.TaxAmt, ]] .. productColumns .. [[ from CP_Buy_Return_Detail d
			left join CP_Product_Info p on d.ProductId = p.ProductId left join CP_UnitSetting u on d.ProductUnit = u.UnitId
			where d.ReturnId=? and (d.Id=? or ?='') and d.ProductId=?]], { p.BillId or "", p.BusiDetailId or "", p.BusiDetailId or "", p.ProductId or "" })
	else
		for _, line in ipairs(buyLines(p.BillId or "")) do
			if line.ProductId == p.ProductId and (blank(p.BusiDetailId) or line.Id == p.BusiDetailId) then row = line break end
		end
		if row then
			row.AlreadyReturnCount = round(num(row.BuyCount) - num(row.NReturnCount))
			row.ReturnCount, row.ReturnPrice, row.ReturnAmt = row.AlreadyReturnCount, row.BuyPrice, round(row.AlreadyReturnCount * num(row.BuyPrice), 2)
		end
	end
	if row == nil then refuse("商品明细不存在") end
	return ok(row)
end)

-- removeBuy {BuyId}: voids the purchase: its goods leave the warehouse again, its payment goes back to the account
-- and its debt to the supplier is cancelled, its own debt rows closed (WriteBack 1). A purchase with returns is voided only after them.
api("removeBuy", function(p)
	local buy = queryOne("select * from CP_Buy where BuyId=? and IsDel=0", { p.BuyId or "" })
	if buy == nil then refuse("进货单不存在") end
	if num(buy.WriteBack) ~= 0 then refuse("该进货单已作废") end
	if queryOne("select 1 as X from CP_Buy_Return where BuyId=? and IsDel=0 and WriteBack=0", { buy.BuyId }) then
		refuse("该进货单已有退货，请先作废退货单")
	end
	return transaction(function()
		local lines = rows("select * from CP_Buy_Detail where BuyId=?", { buy.BuyId })
		if num(buy.IsRealTimeIO) == 1 then
			for _, line in ipairs(lines) do
				keepCost(line.ProductId, -num(line.BuyCount) * (num(line.UnitRatio) > 0 and num(line.UnitRatio) or 1), -num(line.BuyAmt))
				changeStock(line.WarehouseId ~= "" and line.WarehouseId or buy.WarehouseId, line.ProductId,
					-num(line.BuyCount) * (num(line.UnitRatio) > 0 and num(line.UnitRatio) or 1))
			end
		end
		local opts = { ConId = buy.SupplierId, ConType = 2, BusiDate = buy.BuyDate, BranchId = buy.BranchId, WriteBack = 1 }
		if num(buy.RealPayAmt) > 0 then addCapital(buy.AccountId, num(buy.RealPayAmt), BusiTypes.BUY, buy.BuyId, buy.BuyNo, opts) end
		closeDebtRows("CP_Supplier_Payment", "PaymentId", BusiTypes.BUY, buy.BuyId)
		if num(buy.OweAmt) ~= 0 then addSupplierDebt(buy.SupplierId, -num(buy.OweAmt), BusiTypes.BUY, buy.BuyId, buy.BuyNo, opts) end
		unbuySerials(buy.BuyId)
		update("CP_Buy", "BuyId", { BuyId = buy.BuyId, WriteBack = 1, WriteBackId = session.UserId or "" })
		receiveOrder(buy.BuyOrderId, lines, -1)
		return answer("作废成功", buy.BuyId)
	end)
end)

-- isBuyReturnAll {BuyId}: Data {IsReturnAll (true when every bought line is returned already), BuyId}.
api("isBuyReturnAll", function(p)
	return ok({ IsReturnAll = returnState(buyLines(p.BuyId or "")) == 2, BuyId = p.BuyId or "" })
end)

-- ------------------------------------------------------------------ purchase returns

-- addBuyReturn {BuyId (the purchase returned from, optional), WarehouseId, AccountId, ReturnNo, ReturnDate, SupplierName,
-- ReturnUser, OtherAmt, RealReturnAmt, ReturnRemark, ReturnDetail [{ProductId, ProductUnit, UnitRatio, ReturnCount,
-- ReturnPrice, TaxRate, BuyDetailId}], IsOpenIO}: the goods leave the warehouse, the supplier pays RealReturnAmt back
-- into the account and the rest lowers what is owed to the supplier.
api("addBuyReturn", function(p)
	local lines = p.ReturnDetail
	checkLines(lines, "ReturnCount", "退货")
	if blank(p.WarehouseId) then refuse("请选择出库仓库") end
	local warehouse = queryOne("select WarehouseId, BranchId from cp_warehouse where WarehouseId=? and IsDel=0", { p.WarehouseId })
	if warehouse == nil then refuse("出库仓库不存在") end
	local real = num(p.RealReturnAmt)
	if real < 0 then refuse("实退金额不能小于0") end
	if real > 0 and blank(p.AccountId) then refuse("请选择结算账户") end
	if not blank(p.BuyId) then
		local buy = queryOne("select WriteBack from CP_Buy where BuyId=? and IsDel=0", { p.BuyId })
		if buy == nil then refuse("进货单不存在") end
		if num(buy.WriteBack) ~= 0 then refuse("该进货单已作废，不能退货") end
		local left = {}
		for _, line in ipairs(buyLines(p.BuyId)) do left[line.Id] = num(line.NReturnCount) end
		for _, line in ipairs(lines) do
			if not blank(line.BuyDetailId) and left[line.BuyDetailId] and num(line.ReturnCount) > left[line.BuyDetailId] then
				refuse((line.ProductName or "") .. "的退货数量不能大于可退数量" .. left[line.BuyDetailId])
			end
		end
	end
	return transaction(function()
		local supplierId = supplierOf(p.SupplierId or p.SupplierName)
		local returnNo = blank(p.ReturnNo) and nextBillNo(BillTypes.BUY_RETURN) or p.ReturnNo
		checkBillNo("CP_Buy_Return", "ReturnNo", returnNo)
		local returnId = newId()
		local realTime = tostring(p.IsOpenIO or "0") ~= "1"
		local returnDate = blank(p.ReturnDate) and now() or p.ReturnDate
		local goods, tax = 0, 0
		for i, line in ipairs(lines) do
			local count, price, amt, rate, taxAmt = lineAmounts(line, "ReturnCount", "ReturnPrice")
			local ratio = num(line.UnitRatio) > 0 and num(line.UnitRatio) or 1
			goods, tax = goods + amt, tax + taxAmt
			local detailId = newId()
			insert("CP_Buy_Return_Detail", "Id", owned({ Id = detailId, ReturnId = returnId, BuyDetailId = line.BuyDetailId or "",
				ProductId = line.ProductId, ProductUnit = line.ProductUnit or "", UnitRatio = ratio, ReturnCount = count,
				ReturnPrice = price, ReturnAmt = amt, TaxRate = rate, TaxAmt = taxAmt, WarehouseId = p.WarehouseId,
				Remark = line.ReturnRemark or "", ShowOrder = i }))
			if realTime then changeStock(p.WarehouseId, line.ProductId, -count * ratio) end
			if realTime then returnSerials(2, returnId, { Id = detailId, ProductId = line.ProductId, WarehouseId = p.WarehouseId }, line.SNList, 1, returnDate) end
		end
		local other = round(num(p.OtherAmt), 2)
		local should = round(goods + tax + other, 2)
		local owe = round(should - real, 2)
		insert("CP_Buy_Return", "ReturnId", owned({ ReturnId = returnId, ReturnNo = returnNo, BuyId = p.BuyId or "",
			SupplierId = supplierId, WarehouseId = p.WarehouseId, BranchId = warehouse.BranchId or "", ReturnDate = returnDate,
			ReturnAmt = round(goods, 2), OtherFee = other, TaxAmt = round(tax, 2), ShouldReturnAmt = should, RealReturnAmt = real,
			OweAmt = owe, AccountId = p.AccountId or "", ReturnUser = p.ReturnUser or session.UserId or "",
			Remark = p.ReturnRemark or "", IsRealTimeIO = realTime and 1 or 0, IOState = realTime and 0 or 1, WriteBack = 0,
			IsDel = 0, CreateUserId = session.UserId or "" }))
		local opts = { ConId = supplierId, ConType = 2, BusiDate = returnDate, BranchId = warehouse.BranchId or "" }
		if real > 0 then addCapital(p.AccountId, real, BusiTypes.BUY_RETURN, returnId, returnNo, opts) end
		if owe ~= 0 then addSupplierDebt(supplierId, -owe, BusiTypes.BUY_RETURN, returnId, returnNo, opts) end
		return answer("进货退货单保存成功", returnId)
	end)
end)

local returnView = [[select r.*, s.SupplierName, ifnull(w.WarehouseSimpleName, w.WarehouseName) as WarehouseName, b.BranchName,
	u.UserName as ReturnUserName, c.UserName as CreateUserName, ifnull(a.AccountName, '') as AccountName, ifnull(y.BuyNo, '') as BuyNo
	from CP_Buy_Return r left join CP_Supplier_Info s on r.SupplierId = s.SupplierId left join cp_warehouse w on r.WarehouseId = w.WarehouseId
	left join CP_Branch b on r.BranchId = b.BranchId left join CP_Sys_User u on r.ReturnUser = u.UserId
	left join CP_Sys_User c on r.CreateUserId = c.UserId left join CP_Account a on r.AccountId = a.AccountId
	left join CP_Buy y on r.BuyId = y.BuyId]]

-- queryBuyReturnList {SearchKey, WriteBack, WarehouseId, BranchId, SupplierId, StartDate, EndDate, CreateStartDate,
-- CreateEndDate, OperatorUserId, CurPage, PageSize}.
api("queryBuyReturnList", function(p)
	local where, args = { "r.IsDel=0" }, {}
	local function add(cond, ...)
		where[#where + 1] = cond
		for _, v in ipairs({ ... }) do args[#args + 1] = v end
	end
	if not blank(p.SearchKey) then
		local key = "%" .. p.SearchKey .. "%"
		add("(r.ReturnNo like ? or s.SupplierName like ? or r.Remark like ?)", key, key, key)
	end
	if not blank(p.WriteBack) then add("r.WriteBack=?", num(p.WriteBack)) end
	if not blank(p.WarehouseId) then add("r.WarehouseId=?", p.WarehouseId) end
	if not blank(p.BranchId) then add("r.BranchId=?", p.BranchId) end
	if not blank(p.SupplierId) then add("r.SupplierId=?", p.SupplierId) end
	if not blank(p.StartDate) then add("substr(r.ReturnDate,1,10)>=?", p.StartDate) end
	if not blank(p.EndDate) then add("substr(r.ReturnDate,1,10)<=?", p.EndDate) end
	if not blank(p.CreateStartDate) then add("substr(r.CreateDate,1,10)>=?", p.CreateStartDate) end
	if not blank(p.CreateEndDate) then add("substr(r.CreateDate,1,10)<=?", p.CreateEndDate) end
	if not blank(p.OperatorUserId) then add("r.ReturnUser=?", p.OperatorUserId) end
	if not blank(p.IOState) then add("r.IOState=?", num(p.IOState)) end
	local sql = "select * from (" .. returnView .. ") x where ReturnId in (select r.ReturnId from CP_Buy_Return r left join CP_Supplier_Info s on r.SupplierId = s.SupplierId where "
		.. table.concat(where, " and ") .. ") order by ReturnDate desc, CreateDate desc"
	local list = rows(sql .. pageClause(p, args), args)
	for _, row in ipairs(list) do
		row.ReturnDate = string.sub(row.ReturnDate, 1, 10)
		row.OperUserName, row.ShouldPayAmt, row.RealPayAmt, row.ReturnRemark = row.ReturnUserName, row.ShouldReturnAmt, row.RealReturnAmt, row.Remark
		row.ProductNames = (queryOne([[select group_concat(p.ProductName, '，') as Names from CP_Buy_Return_Detail d
			left join CP_Product_Info p on d.ProductId = p.ProductId where d.ReturnId=?]], { row.ReturnId }).Names)
	end
	return ok(list)
end)

-- queryBuyReturnDetail {ReturnId}: the return with its lines (ReturnDetail).
api("queryBuyReturnDetail", function(p)
	local r = queryOne("select * from (" .. returnView .. ") x where ReturnId=? and IsDel=0", { p.ReturnId or "" })
	if r == nil then refuse("进货退货单不存在") end
	r.ReturnDetail = rows([[select d.Id as BusiDetailId, d.Id, d.BuyDetailId, d.ProductId, d.ProductUnit, d.UnitRatio, d.ReturnCount,
		d.ReturnPrice, d.ReturnAmt, d.TaxRate, d.TaxAmt, d.ReturnAmt + d.TaxAmt as AfterTaxAmt, d.Remark as ReturnRemark, ]] .. productColumns .. [[
		from CP_Buy_Return_Detail d left join CP_Product_Info p on d.ProductId = p.ProductId left join CP_UnitSetting u on d.ProductUnit = u.UnitId
		where d.ReturnId=? order by d.ShowOrder]], { r.ReturnId })
	r.IsOpenTaxRate = configValue("IsOpenBuyTaxRate", "0")
	-- the return's screen reads it with the purchase's names
	r.BuyDetail = rows([[select ProductId, ReturnCount as BuyCount, ReturnPrice as BuyPrice, ReturnAmt as BuyAmt, UnitName, IsDecimal,
		BusiDetailId, ProductName from (select d.*, d.Id as BusiDetailId, ]] .. productColumns .. [[ from CP_Buy_Return_Detail d
		left join CP_Product_Info p on d.ProductId = p.ProductId left join CP_UnitSetting u on d.ProductUnit = u.UnitId
		where d.ReturnId=? order by d.ShowOrder)]], { r.ReturnId })
	r.BillNo, r.ContactName, r.BuyDate, r.BuyAmt = r.ReturnNo, r.SupplierName, r.ReturnDate, r.ReturnAmt
	r.OperUserName, r.RealPayAmt, r.FAReceAmt = r.ReturnUserName, r.RealReturnAmt, r.ShouldReturnAmt
	r.WarehouseBranchName = r.BranchName
	return ok(r)
end)

-- removeBuyReturn {ReturnId}: voids the return: the goods come back into the warehouse, the refund leaves the
-- account again and the supplier's debt is restored; the return's own debt rows are closed (WriteBack 1).
api("removeBuyReturn", function(p)
	local r = queryOne("select * from CP_Buy_Return where ReturnId=? and IsDel=0", { p.ReturnId or "" })
	if r == nil then refuse("进货退货单不存在") end
	if num(r.WriteBack) ~= 0 then refuse("该进货退货单已作废") end
	return transaction(function()
		if num(r.IsRealTimeIO) == 1 then
			for _, line in ipairs(rows("select * from CP_Buy_Return_Detail where ReturnId=?", { r.ReturnId })) do
				changeStock(line.WarehouseId ~= "" and line.WarehouseId or r.WarehouseId, line.ProductId,
					num(line.ReturnCount) * (num(line.UnitRatio) > 0 and num(line.UnitRatio) or 1), true)
			end
		end
		local opts = { ConId = r.SupplierId, ConType = 2, BusiDate = r.ReturnDate, BranchId = r.BranchId, WriteBack = 1 }
		if num(r.RealReturnAmt) > 0 then addCapital(r.AccountId, -num(r.RealReturnAmt), BusiTypes.BUY_RETURN, r.ReturnId, r.ReturnNo, opts) end
		closeDebtRows("CP_Supplier_Payment", "PaymentId", BusiTypes.BUY_RETURN, r.ReturnId)
		if num(r.OweAmt) ~= 0 then addSupplierDebt(r.SupplierId, num(r.OweAmt), BusiTypes.BUY_RETURN, r.ReturnId, r.ReturnNo, opts) end
		unreturnSerials(2, r.ReturnId)
		update("CP_Buy_Return", "ReturnId", { ReturnId = r.ReturnId, WriteBack = 1, WriteBackId = session.UserId or "" })
		return answer("作废成功", r.ReturnId)
	end)
end)

-- ------------------------------------------------------------------ purchase orders

local orderView = [[select o.*, s.SupplierName, b.BranchName, u.UserName as BuyUserName, u.UserName as OperUserName, c.UserName as CreateUserName,
	o.BuyUserId as BuyUser, case when u.UserId is null or u.isDel = '1' then '1' else '0' end as BuyUserIsDel
	from CP_Buy_Order o left join CP_Supplier_Info s on o.SupplierId = s.SupplierId left join CP_Branch b on o.BranchId = b.BranchId
	left join CP_Sys_User u on o.BuyUserId = u.UserId left join CP_Sys_User c on o.CreateUserId = c.UserId]]

local function orderLines(orderId)
	return rows([[select d.Id, d.Id as BusiDetailId, d.ProductId, d.ProductUnit, d.UnitRatio, d.BuyCount, d.BuyPrice, d.BuyAmt, d.TaxRate,
		d.TaxAmt, d.BuyAmt + d.TaxAmt as AfterTaxAmt, d.InCount, d.BuyCount - d.InCount as NReturnCount, d.BuyCount - d.InCount as NoReturnCount,
		d.Remark, ]] .. productColumns .. [[ from CP_Buy_Order_Detail d left join CP_Product_Info p on d.ProductId = p.ProductId
		left join CP_UnitSetting u on d.ProductUnit = u.UnitId where d.BuyId=? order by d.ShowOrder]], { orderId })
end

-- Writes an order's lines and totals; answers the goods amount and tax.
local function writeOrderLines(orderId, lines)
	local goods, tax = 0, 0
	for i, line in ipairs(lines) do
		local count, price, amt, rate, taxAmt = lineAmounts(line, "BuyCount", "BuyPrice")
		goods, tax = goods + amt, tax + taxAmt
		insert("CP_Buy_Order_Detail", "Id", owned({ Id = newId(), BuyId = orderId, ProductId = line.ProductId,
			ProductUnit = line.ProductUnit or "", UnitRatio = num(line.UnitRatio) > 0 and num(line.UnitRatio) or 1,
			BuyCount = count, BuyPrice = price, BuyAmt = amt, TaxRate = rate, TaxAmt = taxAmt, InCount = 0,
			Remark = line.Remark or "", ShowOrder = i }))
	end
	return round(goods, 2), round(tax, 2)
end

-- addBuyOrder {BillNo, BuyDate, SupplierId (id or name), BuyUserId, HandlerId, OtherAmt, Remark, ProductList [{ProductId,
-- ProductUnit, UnitRatio, BuyCount, BuyPrice, TaxRate}], IsOpenTaxRate, SubmitFlag (1: saved as audited)}.
api("addBuyOrder", function(p)
	checkLines(p.ProductList, "BuyCount", "订货")
	return transaction(function()
		local supplierId = supplierOf(p.SupplierId)
		local buyNo = blank(p.BillNo) and nextBillNo(BillTypes.BUY_ORDER) or p.BillNo
		checkBillNo("CP_Buy_Order", "BuyNo", buyNo)
		local orderId = newId()
		local goods, tax = writeOrderLines(orderId, p.ProductList)
		local other = round(num(p.OtherAmt), 2)
		local user = queryOne("select BranchId from CP_Sys_User where UserId=?", { session.UserId or "" })
		insert("CP_Buy_Order", "BuyId", owned({ BuyId = orderId, BuyNo = buyNo, SupplierId = supplierId,
			BranchId = user and user.BranchId or "", BuyDate = blank(p.BuyDate) and now() or p.BuyDate, BuyAmt = goods,
			OtherAmt = other, RateAmt = tax, IsOpenTaxRate = num(p.IsOpenTaxRate), ShouldPayAmt = round(goods + tax + other, 2),
			BuyUserId = p.BuyUserId or session.UserId or "", HandlerId = p.HandlerId or session.UserId or "",
			AuditState = num(p.SubmitFlag) == 1 and 1 or 0, OrderStatus = 0, SubmitFlag = num(p.SubmitFlag),
			Remark = p.Remark or "", LastUpdateTime = now(), WriteBack = 0, IsDel = 0, CreateUserId = session.UserId or "" }))
		return answer("进货订单保存成功", orderId)
	end)
end)

-- editBuyOrder {BuyId, ...as addBuyOrder}: an order not yet audited nor received gets the new lines and heading.
api("editBuyOrder", function(p)
	checkLines(p.ProductList, "BuyCount", "订货")
	local order = queryOne("select * from CP_Buy_Order where BuyId=? and IsDel=0", { p.BuyId or "" })
	if order == nil then refuse("进货订单不存在") end
	if num(order.WriteBack) ~= 0 then refuse("该进货订单已作废") end
	if num(order.AuditState) ~= 0 then refuse("已审核的进货订单不能修改") end
	return transaction(function()
		exec("delete from CP_Buy_Order_Detail where BuyId=?", { order.BuyId })
		local goods, tax = writeOrderLines(order.BuyId, p.ProductList)
		local other = round(num(p.OtherAmt), 2)
		update("CP_Buy_Order", "BuyId", { BuyId = order.BuyId, SupplierId = supplierOf(p.SupplierId),
			BuyDate = blank(p.BuyDate) and order.BuyDate or p.BuyDate, BuyAmt = goods, OtherAmt = other, RateAmt = tax,
			ShouldPayAmt = round(goods + tax + other, 2), BuyUserId = p.BuyUserId or order.BuyUserId, Remark = p.Remark or "",
			AuditState = num(p.SubmitFlag) == 1 and 1 or 0, SubmitFlag = num(p.SubmitFlag), LastUpdateTime = now() })
		return answer("进货订单保存成功", order.BuyId)
	end)
end)

-- queryBuyOrderList {Keyword, AuditState, WriteBack, BuyStartDate, BuyEndDate, CreateStartDate, CreateEndDate,
-- CreateUser, OperatorUser, SupplierId, CurPage, PageSize}.
api("queryBuyOrderList", function(p)
	local where, args = { "IsDel=0" }, {}
	local function add(cond, ...)
		where[#where + 1] = cond
		for _, v in ipairs({ ... }) do args[#args + 1] = v end
	end
	if not blank(p.Keyword) then
		local key = "%" .. p.Keyword .. "%"
		add("(BuyNo like ? or SupplierName like ? or Remark like ?)", key, key, key)
	end
	if not blank(p.AuditState) then add("AuditState=?", num(p.AuditState)) end
	if not blank(p.WriteBack) then add("WriteBack=?", num(p.WriteBack)) end
	if not blank(p.SupplierId) then add("SupplierId=?", p.SupplierId) end
	if not blank(p.BuyStartDate) then add("substr(BuyDate,1,10)>=?", p.BuyStartDate) end
	if not blank(p.BuyEndDate) then add("substr(BuyDate,1,10)<=?", p.BuyEndDate) end
	if not blank(p.CreateStartDate) then add("substr(CreateDate,1,10)>=?", p.CreateStartDate) end
	if not blank(p.CreateEndDate) then add("substr(CreateDate,1,10)<=?", p.CreateEndDate) end
	if not blank(p.CreateUser) then add("CreateUserId=?", p.CreateUser) end
	if not blank(p.OperatorUser) then add("BuyUserId=?", p.OperatorUser) end
	local sql = "select *, substr(BuyDate,1,10) as BuyDay, OrderStatus as IOState from (" .. orderView .. ") x where "
		.. table.concat(where, " and ") .. " order by BuyDate desc, CreateDate desc"
	local list = rows(sql .. pageClause(p, args), args)
	for _, row in ipairs(list) do
		row.BuyDate = row.BuyDay
		row.ProductNames = queryOne([[select group_concat(p.ProductName, '，') as Names from CP_Buy_Order_Detail d
			left join CP_Product_Info p on d.ProductId = p.ProductId where d.BuyId=?]], { row.BuyId }).Names
	end
	return ok(list)
end)

-- queryBuyOrderDetail {BuyId or BuyNo}: the order with its lines (BuyDetail, and BuyDetails for the conversion into
-- a purchase) and the purchases made from it (TurnList).
api("queryBuyOrderDetail", function(p)
	local order = queryOne("select * from (" .. orderView .. ") x where (BuyId=? or BuyNo=?) and IsDel=0", { p.BuyId or "", p.BuyNo or "" })
	if order == nil then refuse("进货订单不存在") end
	local lines = orderLines(order.BuyId)
	order.BuyDetail, order.BuyDetails = lines, lines
	order.OtherFee, order.TaxAmt, order.FAReceAmt, order.BuyRemark = order.OtherAmt, order.RateAmt, order.ShouldPayAmt, order.Remark
	order.ReturnState = order.OrderStatus
	order.TurnList = rows([[select BuyId, BuyNo, substr(BuyDate,1,10) as BuyDate, ifnull(BuyUserId,'') as BuyUser,
		ifnull(CreateUserId,'') as CreateUserId, ifnull(BranchId,'') as BranchId from CP_Buy where BuyOrderId=? and IsDel=0 and WriteBack=0
		order by BuyDate]], { order.BuyId })
	return ok(order)
end)

-- updateBuyOrderAuditState {BuyId, AuditState, LastUpdateTime}: audits ("1") or reverses the audit ("0") of an order that
-- nobody changed since LastUpdateTime; a received order keeps its audit. Data: the new LastUpdateTime.
api("updateBuyOrderAuditState", function(p)
	local order = queryOne("select * from CP_Buy_Order where BuyId=? and IsDel=0", { p.BuyId or "" })
	if order == nil then refuse("进货订单不存在") end
	if num(order.WriteBack) ~= 0 then refuse("该进货订单已作废") end
	if not blank(p.LastUpdateTime) and not blank(order.LastUpdateTime) and p.LastUpdateTime ~= order.LastUpdateTime then
		refuse("该进货订单已被修改，请刷新后再操作")
	end
	local state = num(p.AuditState) == 1 and 1 or 0
	if state == 0 and num(order.OrderStatus) ~= 0 then refuse("该进货订单已转进货，不能反审核") end
	local time = now()
	update("CP_Buy_Order", "BuyId", { BuyId = order.BuyId, AuditState = state, LastUpdateTime = time })
	return answer(state == 1 and "审核成功" or "反审核成功", time)
end)

-- removeBuyOrder {BuyId}: voids an order from which no purchase was made yet.
api("removeBuyOrder", function(p)
	local order = queryOne("select * from CP_Buy_Order where (BuyId=? or BuyNo=?) and IsDel=0", { p.BuyId or "", p.BuyNo or "" })
	if order == nil then refuse("进货订单不存在") end
	if num(order.WriteBack) ~= 0 then refuse("该进货订单已作废") end
	if num(order.OrderStatus) ~= 0 then refuse("该进货订单已转进货，作废进货单后才允许作废该进货订单") end
	update("CP_Buy_Order", "BuyId", { BuyId = order.BuyId, WriteBack = 1, LastUpdateTime = now() })
	return answer("作废成功", order.BuyId)
end)

-- ------------------------------------------------------------------ the goods pickers' product list (ProductLDBusiness)

-- queryProductCount {WarehouseId}: Data the number of products in use, which the pickers list all at once when few
-- enough. Kept when another module already answers it.
if queryProductCount == nil then
	api("queryProductCount", function(p)
		return ok(num(queryOne("select count(*) as N from CP_Product_Info where IsDel=0 and IsStop=0", {}).N))
	end)
end

-- queryProductListForGoods {SearchKey, ClassId, ProductState ("1": products in use), WarehouseId, CurPage, PageSize}:
-- the products to pick for a bill, with the stock of the warehouse (all warehouses without one). Kept when another
-- module already answers it.
if queryProductListForGoods == nil then
	api("queryProductListForGoods", function(p)
		local warehouseId = blank(p.WarehouseId) and "" or p.WarehouseId
		local where, args = { "p.IsDel=0" }, { warehouseId, warehouseId, warehouseId }
		if tostring(p.ProductState) == "1" then where[#where + 1] = "p.IsStop=0" end
		if not blank(p.ClassId) then
			where[#where + 1] = "p.ClassId=?"
			args[#args + 1] = p.ClassId
		end
		if not blank(p.SearchKey) then
			local key = "%" .. p.SearchKey .. "%"
			where[#where + 1] = "(p.ProductName like ? or p.ProductCode like ? or p.BarCode like ? or p.ProductForm like ? or p.ProductRemark like ?)"
			for _ = 1, 5 do args[#args + 1] = key end
		end
		local list = rows([[select p.ProductId, p.ProductCode, p.ProductName, p.ProductUnit, ifnull(u.UnitName, '') as ProductUnitName,
			ifnull(u.UnitName, '') as UnitName, ifnull(u.UnitName, '') as StoreUnit, ifnull(u.IsDecimal, 0) as IsDecimal, p.BarCode, p.ProductForm,
			ifnull(c.ClassName, '') as ClassName, p.ProductRemark, p.ProductImg, p.BuyPrice, p.SalePrice, p.SalePrice as ProductSalePrice, p.PFPrice, p.RefPrice, p.NearPrice,
			p.CostPrice as AvgPrice, p.LowSalePricePer as LowestPrice, p.TaxRate, 0 as TaxAmt, p.IsPackage, '' as PTId, p.IsStop,
			case when p.IsStop = 1 then 0 else 1 end as ProductState, p.SNManage, p.BranchId, ? as WarehouseId, '' as BrandName,
			case when ?='' then p.CurStockCount else ifnull(s.StockCount, 0) end as CurStoreCount
			from CP_Product_Info p left join CP_UnitSetting u on p.ProductUnit = u.UnitId left join CP_Product_Class c on p.ClassId = c.ClassId
			left join CP_WarehouseProductStockCount s on s.ProductId = p.ProductId and s.WarehouseId = ?
			where ]] .. table.concat(where, " and ") .. " order by p.ShowOrder, p.ProductCode" .. pageClause(p, args), args)
		return ok(list)
	end)
end

-- queryBuyReturnSn {BuyDetailId, SearchKey, CurPage, PageSize}: the serial numbers the purchase line brought in (BusiType 1)
-- that are still in stock (SerialState 0), for its return to pick.
api("queryBuyReturnSn", function(p)
	return lineSerials(1, 0, p.BuyDetailId, p)
end)
