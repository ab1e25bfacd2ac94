-- Sales: sales, sale returns, sale orders and the payment of a sale (SaleLDBusiness, SaleOrderLDBusiness).
-- Stock, money, debts and bill numbers go through the ledger rules of biz_ledger.lua.

-- list(rows): rows as a JSON array, also when empty.
local function list(rows)
	return json.array(rows or {})
end

local function text(v)
	if v == nil or v == json.null then return "" end
	return tostring(v)
end

local function flag(v)
	return (v == true or v == 1 or v == "1" or v == "true") and 1 or 0
end

-- clientByName(name): the live client of that name, made (with the next client code) when there is none.
local function clientByName(name)
	local row = queryOne("select ClientId from CP_Client_Info where ClientName=? and IsDel=0", { name })
	if row then return row.ClientId end
	local id = newId()
	insert("CP_Client_Info", "ClientId", { ClientId = id, ClientCode = nextBillNo(BillTypes.CLIENT), ClientName = name,
		IsDel = 0, ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateUserId = session.UserId or "",
		CreateDate = now() })
	return id
end

-- lines(table, key, id): the product lines of a bill with their product's name, code, unit name, decimal flag and lowest
-- sale price (LowerPrice: the sale price times LowSalePricePer %), ProductState (0 stopped) and ProductIsDel.
local function lines(tableName, key, id)
	local sql = "select d.*, p.ProductName, p.ProductCode, p.ProductForm, p.SNManage, ifnull(u.UnitName, '') as ProductUnitName, " ..
		"ifnull(u.UnitName, '') as UnitName, ifnull(u.IsDecimal, 0) as IsDecimal, d.Id as BusiDetailId, " ..
		"ifnull(p.SalePrice * p.LowSalePricePer / 100, 0) as LowerPrice, case when ifnull(p.IsStop,0)=1 then 0 else 1 end as ProductState, " ..
		"ifnull(p.IsDel,0) as ProductIsDel from " .. tableName ..
		" d left join CP_Product_Info p on d.ProductId = p.ProductId left join CP_UnitSetting u on d.ProductUnit = u.UnitId" ..
		" where d." .. key .. "=? order by d.ShowOrder"
	return query(sql, { id })
end

-- dateFilters(sql, args, p, column): the bill list filters every list shares. (A bill without a branch is listed under
-- every branch filter: it belongs to an account without branches.)
local function dateFilters(where, args, p, column)
	if text(p.StartDate) ~= "" then where[#where + 1] = "substr(a." .. column .. ",1,10)>=?"; args[#args + 1] = p.StartDate end
	if text(p.EndDate) ~= "" then where[#where + 1] = "substr(a." .. column .. ",1,10)<=?"; args[#args + 1] = p.EndDate end
	if text(p.SaleStartDate) ~= "" then where[#where + 1] = "substr(a." .. column .. ",1,10)>=?"; args[#args + 1] = p.SaleStartDate end
	if text(p.SaleEndDate) ~= "" then where[#where + 1] = "substr(a." .. column .. ",1,10)<=?"; args[#args + 1] = p.SaleEndDate end
	if text(p.CreateStartDate) ~= "" then where[#where + 1] = "substr(a.CreateDate,1,10)>=?"; args[#args + 1] = p.CreateStartDate end
	if text(p.CreateEndDate) ~= "" then where[#where + 1] = "substr(a.CreateDate,1,10)<=?"; args[#args + 1] = p.CreateEndDate end
end

---------------------------------------------------------------------------------------------------- sales
-- IOState of a sale or a return (as the state picker names it): 0 its products have moved (at once, IsRealTimeIO 1), 1 they wait
-- for a stock bill, 2 part of them has moved.

-- The sale's products go out of its warehouse (in the unit's ratio); sign -1 for a sale, +1 for its void.
local function moveSaleStock(sale, rows, sign)
	if num(sale.IsRealTimeIO) ~= 1 then return end
	for _, d in ipairs(rows) do
		changeStock(d.WarehouseId ~= "" and d.WarehouseId or sale.WarehouseId, d.ProductId,
			sign * num(d.SaleCount) * (num(d.UnitRatio) == 0 and 1 or num(d.UnitRatio)), sign > 0)
	end
end

-- packageLines(d): a package line of a bill (PTId, SaleCount packages at SalePrice, PackageDetail [{ProductId, ProductUnit,
-- PTCount, Price}]) as the product lines it stands for: each product's count is its PTCount times the packages sold, and the
-- package's amount is shared out by each product's worth in the package (Price × PTCount; equal shares when none has a price).
-- A product line comes back as it is.
local function packageLines(d)
	local detail = d.PackageDetail
	if text(d.PTId) == "" or type(detail) ~= "table" or #detail == 0 then return { d } end
	local packages, amt = num(d.SaleCount), text(d.SaleAmt) ~= "" and num(d.SaleAmt) or round(num(d.SaleCount) * num(d.SalePrice))
	local worth = 0
	for _, m in ipairs(detail) do worth = worth + num(m.Price) * num(m.PTCount) end
	local out, left = {}, amt
	for i, m in ipairs(detail) do
		local share = i == #detail and left or
			round(worth > 0 and amt * num(m.Price) * num(m.PTCount) / worth or amt / #detail, 2)
		left = round(left - share, 2)
		local count = round(num(m.PTCount) * packages)
		local unit = queryOne("select UnitRatio from CP_Product_Unit where ProductId=? and UnitValue=? and IsDel=0", { m.ProductId, text(m.ProductUnit) })
		out[#out + 1] = { ProductId = m.ProductId, ProductUnit = text(m.ProductUnit), UnitRatio = unit and num(unit.UnitRatio) or 1,
			SaleCount = count, SalePrice = count ~= 0 and round(share / count) or 0, SaleAmt = share, TaxRate = num(d.TaxRate),
			PTId = d.PTId, OrderDetailId = text(d.OrderDetailId) }
	end
	return out
end

-- savePackages(busiId, busiType, products): the bill's package lines as sold (CP_Busi_PT_Detail): the package, how many, at what price.
local function savePackages(busiId, busiType, products)
	for _, d in ipairs(products) do
		if text(d.PTId) ~= "" and type(d.PackageDetail) == "table" then
			insert("CP_Busi_PT_Detail", "Id", { Id = newId(), BusiId = busiId, BusiType = busiType, PTId = d.PTId, PTCount = num(d.SaleCount),
				PTPrice = num(d.SalePrice), PTAmt = text(d.SaleAmt) ~= "" and num(d.SaleAmt) or round(num(d.SaleCount) * num(d.SalePrice)),
				ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
		end
	end
end

-- saleSerials(sale, row, snList): the serial numbers a sale line takes ([{SerialId}]) leave the warehouse (SerialState 1, to the
-- client), each recorded on CP_SerialNo_IO_Detail under the sale (BusiType 3, as the serial number screens list it; 12 for a
-- lending's line sold, which the lending's return then no longer offers).
local function saleSerials(sale, row, snList)
	if num(sale.IsRealTimeIO) ~= 1 or type(snList) ~= "table" then return end
	for _, sn in ipairs(snList) do
		local id = text(type(sn) == "table" and sn.SerialId or sn)
		if id ~= "" then
			local serial = queryOne("select SerialId, SerialState from CP_Product_SerialNo where SerialId=? and ifnull(IsDel,0)=0", { id })
			-- a lending's line (LendDetailId) sells the numbers it lent out (SerialState 1)
			if serial == nil or num(serial.SerialState) ~= (text(row.LendDetailId) ~= "" and 1 or 0) then refuse("序列号已出库或不存在") end
			update("CP_Product_SerialNo", "SerialId", { SerialId = id, SerialState = 1, OutDate = sale.SaleDate, ClientId = sale.ClientId })
			insert("CP_SerialNo_IO_Detail", "Id", { Id = newId(), SerialId = id, ProductId = row.ProductId, WarehouseId = row.WarehouseId,
				BusiType = text(row.LendDetailId) ~= "" and 12 or 3, BusiId = sale.SaleId, BusiDetailId = row.Id, SerialState = 1, IsDel = 0, ContactId = session.ContactId or "",
				SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() })
		end
	end
end

-- addSale {ClientName, WarehouseId, SaleNo, SaleDate, SaleDetail [{ProductId, ProductUnit, UnitRatio, SaleCount, SalePrice,
-- SaleAmt, TaxRate, TaxAmt, PTId}], ProductTotal, Discount, IsDiscountRate, DiscountAmt, OtherAmt, TotalRealAmt, RealAmt,
-- AccountId, AccountType, SaleUser, SaleRemark, IsRetail, IsOpenIO, SaleOrderId, ...}: Data the new SaleId. The products (and the
-- serial numbers of a line's SNList) leave the warehouse, the amount paid goes into the account and the rest is owed by the client.
api("addSale", function(p)
	local products = p.SaleDetail or {}
	if #products == 0 then return fail("请选择商品") end
	-- a lending turned into a sale (its lines carry LendId): its client and warehouse when the screen names none; no stock moves
	local lend = text(products[1].LendId) ~= "" and lendOf(products[1].LendId, products, "SaleCount") or nil
	if lend and text(p.ClientName) == "" then p.ClientName = (queryOne("select ClientName from CP_Client_Info where ClientId=?", { lend.CSId }) or {}).ClientName end
	if lend and text(p.WarehouseId) == "" then p.WarehouseId = lend.WarehouseId end
	local clientName = text(p.ClientName):match("^%s*(.-)%s*$")
	if clientName == "" then return fail("请选择客户") end
	if text(p.WarehouseId) == "" and not lend then return fail("请选择仓库") end
	for _, d in ipairs(products) do
		if text(d.ProductId) == "" then return fail("请选择商品") end
		if num(d.SaleCount) <= 0 then return fail("商品数量必须大于0") end
	end
	local total = num(p.TotalRealAmt)
	local paid = num(p.RealAmt)
	if paid > 0 and text(p.AccountId) == "" then return fail("请选择结算账户") end
	-- paid on a mobile account (1 Alipay, 2 WeChat): nothing is received until the pay answers paid, the sale stays owed
	if num(p.AccountType) == 1 or num(p.AccountType) == 2 then paid = 0 end
	if text(p.SaleOrderId) ~= "" and queryOne("select SaleId from CP_Sale_Order where SaleId=? and WriteBack<>0", { p.SaleOrderId }) then return fail("该销售订单已作废") end
	return transaction(function()
		local clientId = clientByName(clientName)
		local saleId = newId()
		local saleNo = text(p.SaleNo) ~= "" and p.SaleNo or nextBillNo(BillTypes.SALE)
		if queryOne("select SaleId from CP_Sale where SaleNo=? and IsDel=0", { saleNo }) then saleNo = nextBillNo(BillTypes.SALE) end
		local saleDate = text(p.SaleDate) ~= "" and p.SaleDate or now()
		local owe = round(total - paid)
		local sale = { SaleId = saleId, SaleNo = saleNo, SaleType = flag(p.IsRetail) == 1 and 0 or 1, ClientId = clientId,
			WarehouseId = p.WarehouseId, BranchId = text(p.BranchId), SaleDate = saleDate, SaleAmt = round(total),
			DisCountAmt = num(p.DiscountAmt), DiscountType = flag(p.IsDiscountRate) == 1 and 0 or 1, DiscountRate = text(p.Discount) ~= "" and num(p.Discount) or 100,
			OtherFee = num(p.OtherAmt), TaxAmt = num(p.TaxAmt), FAReceAmt = round(total), ReceAmt = round(paid), OweAmt = owe,
			AccountId = text(p.AccountId), AccountType = num(p.AccountType), ReceDate = text(p.ReceDate), Remark = text(p.SaleRemark),
			SaleUserId = text(p.SaleUser) ~= "" and p.SaleUser or (session.UserId or ""), OperatorId = session.UserId or "",
			SaleOrderId = text(p.SaleOrderId), IsRetailSale = flag(p.IsRetail), IsRealTimeIO = flag(p.IsOpenIO) == 1 and 0 or 1,
			IOState = flag(p.IsOpenIO) == 1 and 1 or 0, LinkMan = text(p.ClientLinkMan), LinkTel = text(p.ClientLinkPhone),
			Address = text(p.ClientAddress), WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "", SOBId = session.SOBId or "",
			CreateUserId = session.UserId or "", CreateDate = now() }
		insert("CP_Sale", "SaleId", sale)
		local rows, expanded = {}, {}
		for _, d in ipairs(products) do
			for _, line in ipairs(packageLines(d)) do expanded[#expanded + 1] = line end
		end
		savePackages(saleId, BusiTypes.SALE, products)
		for i, d in ipairs(expanded) do
			local row = { Id = newId(), SaleId = saleId, ProductId = d.ProductId, ProductUnit = text(d.ProductUnit),
				UnitRatio = num(d.UnitRatio) == 0 and 1 or num(d.UnitRatio), SaleCount = num(d.SaleCount), SalePrice = num(d.SalePrice),
				SaleAmt = text(d.SaleAmt) ~= "" and num(d.SaleAmt) or round(num(d.SaleCount) * num(d.SalePrice)),
				TaxRate = num(d.TaxRate), TaxAmt = num(d.TaxAmt), WarehouseId = p.WarehouseId, OrderDetailId = text(d.OrderDetailId),
				PTId = text(d.PTId), Remark = text(d.Remark), ShowOrder = i, ContactId = session.ContactId or "",
				SOBId = session.SOBId or "", CreateDate = now(), LendDetailId = lend and text(d.Id) or "" }
			insert("CP_Sale_Detail", "Id", row)
			saleSerials(sale, row, d.SNList)
			rows[#rows + 1] = row
		end
		if lend then turnLend(lend.LendId, products, "SaleCount") else moveSaleStock(sale, rows, -1) end
		local opts = { BusiDate = saleDate, BranchId = sale.BranchId, ConId = clientId, ConType = 1, OperatorId = sale.SaleUserId }
		if paid ~= 0 then addCapital(p.AccountId, paid, BusiTypes.SALE, saleId, saleNo, opts) end
		if owe ~= 0 then addClientDebt(clientId, owe, BusiTypes.SALE, saleId, saleNo, opts) end
		if sale.SaleOrderId ~= "" then turnOrderLines(sale.SaleOrderId, products, 1) end
		return { IsSuccess = true, Message = "保存成功", Data = saleId }
	end)
end)

-- The state columns the list and the detail show: ReturnState 0 none, 1 part, 2 all returned.
local saleColumns = "a.*, ifnull(a.ReceAmt,0) as RealPayAmt, a.DisCountAmt as FavAmt, a.FAReceAmt as ShouldPayAmt, " ..
	"ifnull(c.AccountName,'') as AccountName, a.SaleType as BillType, a.TradeNo as PayNo, 1 as SaleState, '' as TradeTime, " ..
	"case when ifnull(a.AccountType,0) not in (1,2) then 0 when ifnull(a.TradeNo,'')='' then -1 else 1 end as OrderStatus, " ..
	"ifnull((select case when sum(r.ReturnCount * r.UnitRatio) >= (select sum(SaleCount * UnitRatio) from CP_Sale_Detail where SaleId = a.SaleId) then 2 " ..
	"when sum(r.ReturnCount) > 0 then 1 else 0 end from CP_Sale_Return_Detail r inner join CP_Sale_Return t on r.ReturnId = t.ReturnId " ..
	"where t.SaleId = a.SaleId and t.WriteBack = 0 and t.IsDel = 0), 0) as ReturnState"

-- querySaleList {SearchKey, ClientName (a client id), IsReturn / WriteBack, IOState (a warehouse id), IsRealTimeIO (an in/out
-- state), StartDate, EndDate, CreateStartDate, CreateEndDate, BranchId, CreateUserId, OperatorUserId, CurPage, PageSize}: the
-- sales, newest first.
api("querySaleList", function(p)
	local where, args = { "a.IsDel=0" }, {}
	local key = text(p.SearchKey)
	if key ~= "" then
		where[#where + 1] = "(a.SaleNo like ? or a.ClientName like ? or a.Remark like ?)"
		for _ = 1, 3 do args[#args + 1] = "%" .. key .. "%" end
	end
	if text(p.ClientName) ~= "" then where[#where + 1] = "a.ClientId=?"; args[#args + 1] = p.ClientName end
	-- The sale list sends its write-back filter as IsReturn ("0" = all), its warehouse filter as IOState and its
	-- in/out state filter as IsRealTimeIO.
	local writeBack = text(p.WriteBack) ~= "" and text(p.WriteBack) or text(p.IsReturn)
	if writeBack ~= "" and writeBack ~= "0" then where[#where + 1] = "a.WriteBack=?"; args[#args + 1] = num(writeBack) end
	if text(p.IsSelect) == "1" then where[#where + 1] = "a.WriteBack=0" end
	if text(p.BranchId) ~= "" then where[#where + 1] = "(a.BranchId=? or ifnull(a.BranchId,'')='')"; args[#args + 1] = p.BranchId end
	if text(p.IOState) ~= "" then where[#where + 1] = "a.WarehouseId=?"; args[#args + 1] = p.IOState end
	if text(p.IsRealTimeIO) ~= "" then where[#where + 1] = "a.IOState=?"; args[#args + 1] = num(p.IsRealTimeIO) end
	if text(p.BillType) ~= "" then where[#where + 1] = "a.SaleType=?"; args[#args + 1] = num(p.BillType) end
	if text(p.CreateUserId) ~= "" then where[#where + 1] = "a.CreateUserId=?"; args[#args + 1] = p.CreateUserId end
	if text(p.OperatorUserId) ~= "" then where[#where + 1] = "a.SaleUserId=?"; args[#args + 1] = p.OperatorUserId end
	dateFilters(where, args, p, "SaleDate")
	local sql = "select " .. saleColumns .. " from v_cp_saleinfo a left join CP_Account c on a.AccountId = c.AccountId where " ..
		table.concat(where, " and ") .. " order by a.SaleDate desc, a.SaleNo desc"
	return ok(list(query(sql .. pageClause(p, args), args)))
end)

-- printNames(bill): what the print preview and the printed sale or sale order read: the goods total and the salesman.
local function printNames(bill)
	bill.AllAmt = bill.SaleAmt
	bill.OperateUserName = bill.SaleUserName
	bill.OperatorName = bill.SaleUserName
	return bill
end

local function saleDetail(saleId)
	local sale = queryOne("select " .. saleColumns .. ", ifnull(k.ClientCode,'') as ClientCode, a.LinkMan as ClientLink, " ..
		"a.LinkTel as ClientTel, a.Address as ReceAddress from v_cp_saleinfo a left join CP_Account c on a.AccountId = c.AccountId " ..
		"left join CP_Client_Info k on a.ClientId = k.ClientId where a.SaleId=?", { saleId })
	if sale == nil then refuse("销售单不存在") end
	local rows = lines("CP_Sale_Detail", "SaleId", saleId)
	for _, d in ipairs(rows) do
		local back = queryOne("select ifnull(sum(r.ReturnCount),0) as N from CP_Sale_Return_Detail r inner join CP_Sale_Return t " ..
			"on r.ReturnId = t.ReturnId where r.SaleDetailId=? and t.WriteBack=0 and t.IsDel=0", { d.Id })
		d.AlreadyReturnCount = num(back.N)
		d.NeedReturnCount = round(num(d.SaleCount) - num(back.N))
		d.NReturnCount = d.NeedReturnCount
		d.IONCount = 0
	end
	sale.SaleDetail = list(rows)
	sale.ReturnList = list(query("select ReturnId, ReturnNo, ReturnDate, ReturnAmt, WriteBack from CP_Sale_Return where SaleId=? and IsDel=0 order by ReturnDate",
		{ saleId }))
	sale.ReceiveAmt = clientDebt(sale.ClientId)
	-- the client's debt as the print preview and the printed sale read it (累计应收欠款)
	sale.AllDebt = sale.ReceiveAmt
	sale.IsOpenTaxRate = configValue("IsOpenSaleTaxRate", "0")
	return printNames(sale)
end

-- querySaleDetail {SaleId}: the sale with its lines (SaleDetail: each with AlreadyReturnCount and NeedReturnCount) and its
-- returns (ReturnList).
api("querySaleDetail", function(p)
	return ok(saleDetail(p.SaleId))
end)

-- querySaleProductByProductIdAndBillId {BillId, ProductId, BusiDetailId}: one line of a sale.
api("querySaleProductByProductIdAndBillId", function(p)
	for _, d in ipairs(lines("CP_Sale_Detail", "SaleId", p.BillId)) do
		if d.Id == p.BusiDetailId or (text(p.BusiDetailId) == "" and d.ProductId == p.ProductId) then return ok(d) end
	end
	return fail("商品不存在")
end)

-- removeSale {SaleId}: voids the sale: its products (and serial numbers) come back, the money paid leaves the account, the client's debt is
-- taken back and the sale's own debt rows are closed (WriteBack 1), so no picker or list of open bills offers it. A sale with live
-- returns, or voided already, is refused.
api("removeSale", function(p)
	local sale = queryOne("select * from CP_Sale where SaleId=? and IsDel=0", { p.SaleId })
	if sale == nil then return fail("销售单不存在") end
	if num(sale.WriteBack) ~= 0 then return fail("该销售单已作废") end
	if queryOne("select ReturnId from CP_Sale_Return where SaleId=? and WriteBack=0 and IsDel=0", { p.SaleId }) then
		return fail("该销售单已有退货，请先作废退货单")
	end
	return transaction(function()
		moveSaleStock(sale, query("select * from CP_Sale_Detail where SaleId=?", { p.SaleId }), 1)
		local opts = { BusiDate = sale.SaleDate, BranchId = sale.BranchId, ConId = sale.ClientId, ConType = 1, WriteBack = 2 }
		if num(sale.ReceAmt) ~= 0 then addCapital(sale.AccountId, -num(sale.ReceAmt), BusiTypes.SALE, sale.SaleId, sale.SaleNo, opts) end
		closeDebtRows("CP_Client_Receive", "ReceiveId", BusiTypes.SALE, sale.SaleId)
		if num(sale.OweAmt) ~= 0 then addClientDebt(sale.ClientId, -num(sale.OweAmt), BusiTypes.SALE, sale.SaleId, sale.SaleNo, opts) end
		for _, sn in ipairs(query("select Id, SerialId from CP_SerialNo_IO_Detail where BusiType=3 and BusiId=? and IsDel=0", { sale.SaleId })) do
			update("CP_Product_SerialNo", "SerialId", { SerialId = sn.SerialId, SerialState = 0, OutDate = "", ClientId = "" })
			update("CP_SerialNo_IO_Detail", "Id", { Id = sn.Id, IsDel = 1 })
		end
		update("CP_Sale", "SaleId", { SaleId = sale.SaleId, WriteBack = 1 })
		if text(sale.SaleOrderId) ~= "" then
			turnOrderLines(sale.SaleOrderId, query("select OrderDetailId, ProductId, SaleCount from CP_Sale_Detail where SaleId=?", { p.SaleId }), -1)
		end
		return { IsSuccess = true, Message = "作废成功", Data = sale.SaleId }
	end)
end)

-- updateSaleInfo {SaleId, AccountId, RealAmt, AccountType}: pays (part of) the rest of a sale later: the money goes into the
-- account and off the client's debt, written off the sale's own debt row as a receipt writes off a bill (its LeftAmt down, a
-- detail row of the pay's debt row, which keeps nothing open of its own).
api("updateSaleInfo", function(p)
	local sale = queryOne("select * from CP_Sale where SaleId=? and IsDel=0", { p.SaleId })
	if sale == nil then return fail("销售单不存在") end
	if num(sale.WriteBack) ~= 0 then return fail("该销售单已作废") end
	local amt = round(p.RealAmt)
	if amt <= 0 then return fail("实收金额必须大于0") end
	if text(p.AccountId) == "" then return fail("请选择结算账户") end
	-- a mobile account (1, 2) is only named here: its pay screen follows, and the sale stays owed till it answers paid
	if num(p.AccountType) == 1 or num(p.AccountType) == 2 then
		update("CP_Sale", "SaleId", { SaleId = sale.SaleId, AccountId = p.AccountId, AccountType = num(p.AccountType) })
		return { IsSuccess = true, Message = "保存成功", Data = sale.SaleId }
	end
	return transaction(function()
		local opts = { BranchId = sale.BranchId, ConId = sale.ClientId, ConType = 1 }
		addCapital(p.AccountId, amt, BusiTypes.SALE, sale.SaleId, sale.SaleNo, opts)
		local paid = addClientDebt(sale.ClientId, -amt, BusiTypes.SALE, sale.SaleId, sale.SaleNo, opts)
		local bill = queryOne("select * from CP_Client_Receive where BusiType=? and BusiId=? and AmtShouldReceive>0 and WriteBack=0 and IsDel=0", { BusiTypes.SALE, sale.SaleId })
		if bill then
			update("CP_Client_Receive", "ReceiveId", { ReceiveId = bill.ReceiveId, LeftAmt = round(num(bill.LeftAmt) - amt, 2) })
			update("CP_Client_Receive", "ReceiveId", { ReceiveId = paid, LeftAmt = 0 })
			insert("CP_Client_Receive_Detail", "DetailId", { DetailId = newId(), ReceiveId = paid, BillId = bill.ReceiveId, BusiType = bill.BusiType,
				BusiId = bill.BusiId, BusiNo = bill.BusiNo, WOAmt = amt, Remark = "", ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
		end
		update("CP_Sale", "SaleId", { SaleId = sale.SaleId, ReceAmt = round(num(sale.ReceAmt) + amt),
			OweAmt = round(num(sale.OweAmt) - amt), AccountId = p.AccountId, AccountType = num(p.AccountType) })
		return { IsSuccess = true, Message = "收款成功", Data = sale.SaleId }
	end)
end)

-- updateSalePayState {SaleId, TradeNo, TradeTime | ReceiveState}: the trade number of a mobile payment.
api("updateSalePayState", function(p)
	local sale = queryOne("select SaleId from CP_Sale where SaleId=?", { text(p.SaleId) })
	if sale == nil then return fail("销售单不存在") end
	if text(p.TradeNo) ~= "" then update("CP_Sale", "SaleId", { SaleId = sale.SaleId, TradeNo = p.TradeNo }) end
	return ok(sale.SaleId)
end)

-- checkCanPay {SaleId}: a live sale with a rest still owed can be paid.
api("checkCanPay", function(p)
	local sale = queryOne("select WriteBack, OweAmt from CP_Sale where SaleId=? and IsDel=0", { p.SaleId })
	if sale == nil then return fail("销售单不存在") end
	if num(sale.WriteBack) ~= 0 then return fail("该销售单已作废，不能继续支付") end
	if num(sale.OweAmt) <= 0 then return fail("该销售单已付清") end
	return ok(true)
end)

-- isSaleReturnAll {SaleId}: Data {IsReturnAll, SaleId}.
api("isSaleReturnAll", function(p)
	local rows = saleDetail(p.SaleId).SaleDetail
	local all = true
	for _, d in ipairs(rows) do
		if num(d.NeedReturnCount) > 0 then all = false end
	end
	return ok({ IsReturnAll = all, SaleId = p.SaleId })
end)

---------------------------------------------------------------------------------------------------- sale returns

local function moveReturnStock(ret, rows, sign)
	if num(ret.IsRealTimeIO) ~= 1 then return end
	for _, d in ipairs(rows) do
		changeStock(ret.WarehouseId, d.ProductId, sign * num(d.ReturnCount) * (num(d.UnitRatio) == 0 and 1 or num(d.UnitRatio)), sign > 0)
	end
end

-- addSaleReturn {ClientId, WarehouseId, SaleId, ReturnNo, ReturnDate, ReturnDetail [{ProductId, ProductUnit, UnitRatio,
-- ReturnCount, ReturnPrice, ReturnAmt, TaxRate, TaxAmt, BusiDetailId, ReturnRemark}], TotalAmt, OtherAmt, ShouldReturnAmt,
-- RealReturnAmt, AccountId, ReturnUser, IsOpenIO}: Data the new ReturnId. The products come back into the warehouse, the money
-- paid back leaves the account and the rest is taken off the client's debt. A return of a sale returns at most what is left.
api("addSaleReturn", function(p)
	local products = p.ReturnDetail or {}
	if #products == 0 then return fail("请选择退货商品") end
	if text(p.ClientId) == "" then return fail("请选择客户") end
	if text(p.WarehouseId) == "" then return fail("请选择仓库") end
	-- The return screen sends the client's name as ClientId: a name that is no client id is looked up (or made).
	if queryOne("select ClientId from CP_Client_Info where ClientId=?", { p.ClientId }) == nil then
		p.ClientId = clientByName(text(p.ClientId))
	end
	local left = {}
	if text(p.SaleId) ~= "" then
		local sale = queryOne("select WriteBack from CP_Sale where SaleId=? and IsDel=0", { p.SaleId })
		if sale == nil or num(sale.WriteBack) ~= 0 then return fail("原销售单不存在或已作废") end
		for _, d in ipairs(saleDetail(p.SaleId).SaleDetail) do left[d.Id] = num(d.NeedReturnCount) end
	end
	for _, d in ipairs(products) do
		if text(d.ProductId) == "" then return fail("请选择退货商品") end
		if num(d.ReturnCount) <= 0 then return fail("退货数量必须大于0") end
		local detailId = text(d.BusiDetailId) ~= "" and d.BusiDetailId or text(d.SaleDetailId)
		if left[detailId] and num(d.ReturnCount) > left[detailId] then return fail("退货数量不能大于可退数量") end
	end
	local should = text(p.ShouldReturnAmt) ~= "" and num(p.ShouldReturnAmt) or num(p.TotalAmt)
	local paid = num(p.RealReturnAmt)
	if paid > 0 and text(p.AccountId) == "" then return fail("请选择结算账户") end
	return transaction(function()
		local returnId = newId()
		local returnNo = text(p.ReturnNo) ~= "" and p.ReturnNo or nextBillNo(BillTypes.SALE_RETURN)
		if queryOne("select ReturnId from CP_Sale_Return where ReturnNo=? and IsDel=0", { returnNo }) then
			returnNo = nextBillNo(BillTypes.SALE_RETURN)
		end
		local date = text(p.ReturnDate) ~= "" and p.ReturnDate or now()
		local ret = { ReturnId = returnId, ReturnNo = returnNo, SaleId = text(p.SaleId), SaleType = num(p.SaleType), ClientId = p.ClientId,
			WarehouseId = p.WarehouseId, BranchId = text(p.BranchId), ReturnDate = date, ReturnAmt = round(should),
			OtherFee = num(p.OtherAmt), TaxAmt = num(p.TaxAmt), ShouldReturnAmt = round(should), RealReturnAmt = round(paid),
			OweAmt = round(should - paid), AccountId = text(p.AccountId), ReturnUser = text(p.ReturnUser) ~= "" and p.ReturnUser or (session.UserId or ""),
			Remark = text(p.Remark), IsRealTimeIO = flag(p.IsOpenIO) == 1 and 0 or 1, IOState = flag(p.IsOpenIO) == 1 and 1 or 0,
			WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "", SOBId = session.SOBId or "",
			CreateUserId = session.UserId or "", CreateDate = now() }
		insert("CP_Sale_Return", "ReturnId", ret)
		local rows = {}
		for i, d in ipairs(products) do
			local row = { Id = newId(), ReturnId = returnId, SaleDetailId = text(d.BusiDetailId) ~= "" and d.BusiDetailId or text(d.SaleDetailId),
				ProductId = d.ProductId, ProductUnit = text(d.ProductUnit), UnitRatio = num(d.UnitRatio) == 0 and 1 or num(d.UnitRatio),
				ReturnCount = num(d.ReturnCount), ReturnPrice = num(d.ReturnPrice),
				ReturnAmt = text(d.ReturnAmt) ~= "" and num(d.ReturnAmt) or round(num(d.ReturnCount) * num(d.ReturnPrice)),
				TaxRate = num(d.TaxRate), TaxAmt = num(d.TaxAmt), WarehouseId = p.WarehouseId, Remark = text(d.ReturnRemark),
				ShowOrder = i, ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() }
			insert("CP_Sale_Return_Detail", "Id", row)
			if ret.IsRealTimeIO == 1 then returnSerials(4, returnId, row, d.SNList, 0, date) end
			rows[#rows + 1] = row
		end
		moveReturnStock(ret, rows, 1)
		local opts = { BusiDate = date, BranchId = ret.BranchId, ConId = p.ClientId, ConType = 1 }
		if paid ~= 0 then addCapital(p.AccountId, -paid, BusiTypes.SALE_RETURN, returnId, returnNo, opts) end
		if ret.OweAmt ~= 0 then addClientDebt(p.ClientId, -ret.OweAmt, BusiTypes.SALE_RETURN, returnId, returnNo, opts) end
		return { IsSuccess = true, Message = "保存成功", Data = returnId }
	end)
end)

-- querySaleReturnList {SearchKey, ClientId, WriteBack, WarehouseId, IOState, StartDate, EndDate, ..., CurPage, PageSize}.
api("querySaleReturnList", function(p)
	local where, args = { "a.IsDel=0" }, {}
	local key = text(p.SearchKey)
	if key ~= "" then
		where[#where + 1] = "(a.ReturnNo like ? or c.ClientName like ?)"
		args[#args + 1] = "%" .. key .. "%"; args[#args + 1] = "%" .. key .. "%"
	end
	if text(p.ClientId) ~= "" then where[#where + 1] = "a.ClientId=?"; args[#args + 1] = p.ClientId end
	if text(p.WriteBack) ~= "" then where[#where + 1] = "a.WriteBack=?"; args[#args + 1] = num(p.WriteBack) end
	if text(p.WarehouseId) ~= "" then where[#where + 1] = "a.WarehouseId=?"; args[#args + 1] = p.WarehouseId end
	if text(p.IOState) ~= "" then where[#where + 1] = "a.IOState=?"; args[#args + 1] = num(p.IOState) end
	if text(p.Title) ~= "" then where[#where + 1] = "(a.BranchId=? or ifnull(a.BranchId,'')='')"; args[#args + 1] = p.Title end
	if text(p.CreateUserId) ~= "" then where[#where + 1] = "a.CreateUserId=?"; args[#args + 1] = p.CreateUserId end
	if text(p.OperatorUserId) ~= "" then where[#where + 1] = "a.ReturnUser=?"; args[#args + 1] = p.OperatorUserId end
	dateFilters(where, args, p, "ReturnDate")
	-- ReturnCount: how much of the return a separate in-stock bill has already put into stock (0 while it can be voided).
	local sql = "select a.*, (case when a.IsRealTimeIO = 0 and a.IOState = 0 then 1 else 0 end) as ReturnCount, c.ClientName, w.WarehouseSimpleName as WarehouseName, " ..
		"u.UserName as CreateUserName, (select sum(ReturnAmt) from CP_Sale_Return where IsDel=0 and WriteBack=0) as TotalAmt " ..
		"from CP_Sale_Return a left join CP_Client_Info c on a.ClientId = c.ClientId left join cp_warehouse w on a.WarehouseId = w.WarehouseId " ..
		"left join CP_Sys_User u on a.CreateUserId = u.UserId where " .. table.concat(where, " and ") .. " order by a.ReturnDate desc, a.ReturnNo desc"
	return ok(list(query(sql .. pageClause(p, args), args)))
end)

-- querySaleReturnDetail {ReturnId}: the return with its lines (SaleDetail: each also under the sale keys SaleCount, SalePrice and BuyAmt, its amount), its sale's number and its lines' total with tax (AfterTaxAmt).
api("querySaleReturnDetail", function(p)
	local ret = queryOne("select a.*, a.ReturnDate as SaleDate, a.ReturnAmt as SaleAmt, a.RealReturnAmt as RealPayAmt, " ..
		"a.ShouldReturnAmt as FAReceAmt, c.ClientName, ifnull(c.ClientCode,'') as ClientCode, w.WarehouseSimpleName as WarehouseName, " ..
		"ifnull(s.SaleNo,'') as SaleNo, ifnull(s.SaleType,a.SaleType) as SaleType, ifnull(k.AccountName,'') as AccountName, " ..
		"u.UserName as CreateUserName, ifnull(r.UserName,'') as ReturnUserName, '' as WarehouseBranchName, 0 as ReturnUserType " ..
		"from CP_Sale_Return a left join CP_Client_Info c on a.ClientId = c.ClientId left join cp_warehouse w on a.WarehouseId = w.WarehouseId " ..
		"left join CP_Sale s on a.SaleId = s.SaleId left join CP_Account k on a.AccountId = k.AccountId " ..
		"left join CP_Sys_User u on a.CreateUserId = u.UserId left join CP_Sys_User r on a.ReturnUser = r.UserId where a.ReturnId=?", { p.ReturnId })
	if ret == nil then return fail("退货单不存在") end
	local rows = lines("CP_Sale_Return_Detail", "ReturnId", p.ReturnId)
	for _, d in ipairs(rows) do
		d.SaleCount = d.ReturnCount
		d.SalePrice = d.ReturnPrice
		d.BuyAmt = d.ReturnAmt
		d.AfterTaxAmt = round(num(d.ReturnAmt) + num(d.TaxAmt))
		ret.AfterTaxAmt = round(num(ret.AfterTaxAmt) + d.AfterTaxAmt)
	end
	ret.SaleDetail = list(rows)
	ret.IsOpenTaxRate = configValue("IsOpenSaleTaxRate", "0")
	return ok(ret)
end)

-- removeSaleReturn {ReturnId}: voids the return: its products leave the warehouse again, the money paid back comes back
-- into the account, the client owes again what it took off; the return's own debt rows are closed (WriteBack 1).
api("removeSaleReturn", function(p)
	local ret = queryOne("select * from CP_Sale_Return where ReturnId=? and IsDel=0", { p.ReturnId })
	if ret == nil then return fail("退货单不存在") end
	if num(ret.WriteBack) ~= 0 then return fail("该退货单已作废") end
	return transaction(function()
		moveReturnStock(ret, query("select * from CP_Sale_Return_Detail where ReturnId=?", { p.ReturnId }), -1)
		local opts = { BusiDate = ret.ReturnDate, BranchId = ret.BranchId, ConId = ret.ClientId, ConType = 1, WriteBack = 2 }
		if num(ret.RealReturnAmt) ~= 0 then
			addCapital(ret.AccountId, num(ret.RealReturnAmt), BusiTypes.SALE_RETURN, ret.ReturnId, ret.ReturnNo, opts)
		end
		closeDebtRows("CP_Client_Receive", "ReceiveId", BusiTypes.SALE_RETURN, ret.ReturnId)
		if num(ret.OweAmt) ~= 0 then addClientDebt(ret.ClientId, num(ret.OweAmt), BusiTypes.SALE_RETURN, ret.ReturnId, ret.ReturnNo, opts) end
		unreturnSerials(4, ret.ReturnId)
		update("CP_Sale_Return", "ReturnId", { ReturnId = ret.ReturnId, WriteBack = 1 })
		return { IsSuccess = true, Message = "作废成功", Data = ret.ReturnId }
	end)
end)

---------------------------------------------------------------------------------------------------- sale orders

-- turnOrderLines(orderId, saleLines, sign): a sale made from the order (sign 1) or its void (-1) moves the lines' OutCount;
-- the order's SaleOrderState becomes 2 (part turned into sales), 3 (all) or back to 1.
function turnOrderLines(orderId, saleLines, sign)
	for _, d in ipairs(saleLines) do
		local line = nil
		if text(d.OrderDetailId) ~= "" then
			line = queryOne("select Id, OutCount from CP_Sale_Order_Detail where Id=?", { d.OrderDetailId })
		end
		if line == nil then
			line = queryOne("select Id, OutCount from CP_Sale_Order_Detail where SaleId=? and ProductId=? order by ShowOrder", { orderId, d.ProductId })
		end
		if line then
			update("CP_Sale_Order_Detail", "Id", { Id = line.Id, OutCount = round(num(line.OutCount) + sign * num(d.SaleCount)) })
		end
	end
	local sums = queryOne("select sum(SaleCount) as Ordered, sum(case when OutCount > SaleCount then SaleCount else OutCount end) as Done " ..
		"from CP_Sale_Order_Detail where SaleId=?", { orderId })
	local state = 1
	if num(sums.Done) >= num(sums.Ordered) and num(sums.Ordered) > 0 then state = 3 elseif num(sums.Done) > 0 then state = 2 end
	update("CP_Sale_Order", "SaleId", { SaleId = orderId, SaleOrderState = state, LastUpdateTime = now() })
end

-- The columns the order list and detail show: BillStatus 0 not turned, 1 part, 2 all turned into sales; TurnSaleState the same.
local orderColumns = "a.*, c.ClientName, ifnull(c.ClientCode,'') as ClientCode, u.UserName as SaleUserName, m.UserName as CreateUserName, " ..
	"b.BranchName, a.SaleDate as BusiDate, a.ShouldPayAmt as RealPayAmt, a.ShouldPayAmt as FAReceAmt, a.RateAmt as TaxAmt, a.FeeAmt as OtherFee, a.DiscountAmt as FavAmt, " ..
	"a.RateValue as DiscountRate, case when a.IsRetailSale=1 then 0 else 1 end as SaleType, a.SendDate as ReceDate, a.LinkMan as ClientLink, a.LinkTel as ClientTel, " ..
	"a.Address as ReceAddress, case a.SaleOrderState when 3 then 2 when 2 then 1 else 0 end as BillStatus, " ..
	"case a.SaleOrderState when 3 then 2 when 2 then 1 else 0 end as TurnSaleState, 0 as UserType, 0 as SaleUserType, " ..
	"0 as SaleUserDel, ifnull(u.BranchId,'') as SaleUserBranchId"
local orderFrom = " from CP_Sale_Order a left join CP_Client_Info c on a.ClientId = c.ClientId left join CP_Sys_User u on a.SaleUserId = u.UserId " ..
	"left join CP_Sys_User m on a.CreateUserId = m.UserId left join CP_Branch b on a.BranchId = b.BranchId"

-- addOrEditSaleOrder {SaleId (empty for a new order), BillNo, ClientId, SaleDate, SendDate, ProductList [{ProductId, ProductUnit,
-- UnitRatio, SaleCount, SalePrice, SaleAmt, TaxRate, TaxAmt}], SaleAmt, DiscountAmt, DiscountType, FeeAmt, RateAmt,
-- ShouldPayAmt, SaleOrderState, SaleUserId, Remark, LinkMan, LinkTel, Address, ...}: Data the order's SaleId.
api("addOrEditSaleOrder", function(p)
	local products = p.ProductList or {}
	if #products == 0 then return fail("请选择商品") end
	local client = text(p.ClientId):match("^%s*(.-)%s*$")
	if client == "" then return fail("请选择客户") end
	for _, d in ipairs(products) do
		if text(d.ProductId) == "" then return fail("请选择商品") end
		if num(d.SaleCount) <= 0 then return fail("商品数量必须大于0") end
	end
	return transaction(function()
		-- the order screen sends the client's name as ClientId
		local clientId = queryOne("select ClientId from CP_Client_Info where ClientId=?", { client }) and client or clientByName(client)
		local saleId = text(p.SaleId)
		local old = saleId ~= "" and queryOne("select * from CP_Sale_Order where SaleId=? and IsDel=0", { saleId }) or nil
		if old and (num(old.AuditState) ~= 0 or num(old.WriteBack) ~= 0) then refuse("已审核或已作废的订单不能修改") end
		-- The screen sends the rate (%) as DiscountAmt and the discount's money as RateValue; DiscountType 0 is a discount by rate.
		local row = { ClientId = clientId, BranchId = text(p.BranchId), SaleDate = text(p.SaleDate) ~= "" and p.SaleDate or now(),
			SendDate = text(p.SendDate), SaleAmt = num(p.SaleAmt), DiscountAmt = num(p.RateValue), DiscountType = flag(p.IsDiscountByRate) == 1 and 0 or 1,
			IsDiscountByRate = flag(p.IsDiscountByRate), RateValue = text(p.DiscountAmt) ~= "" and num(p.DiscountAmt) or 100, FeeAmt = num(p.FeeAmt), RateAmt = num(p.RateAmt),
			IsOpenTaxRate = flag(p.IsOpenTaxRate), ShouldPayAmt = text(p.ShouldPayAmt) ~= "" and num(p.ShouldPayAmt) or num(p.SaleAmt),
			IsRetailSale = flag(p.IsRetailSale), IsSyncToClient = flag(p.IsSyncToClient), LinkMan = text(p.LinkMan), LinkTel = text(p.LinkTel),
			Address = text(p.Address), SaleUserId = text(p.SaleUserId) ~= "" and p.SaleUserId or (session.UserId or ""),
			Remark = text(p.Remark), LastUpdateTime = now() }
		if old then
			row.SaleId = saleId
			update("CP_Sale_Order", "SaleId", row)
			exec("delete from CP_Sale_Order_Detail where SaleId=?", { saleId })
		else
			saleId = newId()
			row.SaleId = saleId
			row.SaleNo = text(p.BillNo) ~= "" and p.BillNo or nextBillNo(BillTypes.SALE_ORDER)
			if queryOne("select SaleId from CP_Sale_Order where SaleNo=? and IsDel=0", { row.SaleNo }) then row.SaleNo = nextBillNo(BillTypes.SALE_ORDER) end
			row.SaleOrderState = 1
			row.AuditState = flag(p.SaleOrderState)
			row.WriteBack, row.IsDel = 0, 0
			row.ContactId, row.SOBId, row.CreateUserId, row.CreateDate = session.ContactId or "", session.SOBId or "", session.UserId or "", now()
			insert("CP_Sale_Order", "SaleId", row)
		end
		for i, d in ipairs(products) do
			insert("CP_Sale_Order_Detail", "Id", { Id = newId(), SaleId = saleId, ProductId = d.ProductId, ProductUnit = text(d.ProductUnit),
				UnitRatio = num(d.UnitRatio) == 0 and 1 or num(d.UnitRatio), SaleCount = num(d.SaleCount), SalePrice = num(d.SalePrice),
				SaleAmt = text(d.SaleAmt) ~= "" and num(d.SaleAmt) or round(num(d.SaleCount) * num(d.SalePrice)), TaxRate = num(d.TaxRate),
				TaxAmt = num(d.TaxAmt), OutCount = 0, Remark = text(d.Remark), ShowOrder = i, ContactId = session.ContactId or "",
				SOBId = session.SOBId or "", CreateDate = now() })
		end
		return { IsSuccess = true, Message = "保存成功", Data = saleId }
	end)
end)

-- querySaleOrderList {Keyword, ClientId, BillStatus, AuditState, WriteBack, BranchId, SaleStartDate, SaleEndDate, ..., CurPage, PageSize}.
api("querySaleOrderList", function(p)
	local where, args = { "a.IsDel=0" }, {}
	local key = text(p.Keyword)
	if key ~= "" then
		where[#where + 1] = "(a.SaleNo like ? or c.ClientName like ?)"
		args[#args + 1] = "%" .. key .. "%"; args[#args + 1] = "%" .. key .. "%"
	end
	if text(p.ClientId) ~= "" then where[#where + 1] = "a.ClientId=?"; args[#args + 1] = p.ClientId end
	if text(p.AuditState) ~= "" then where[#where + 1] = "a.AuditState=?"; args[#args + 1] = num(p.AuditState) end
	if text(p.WriteBack) ~= "" and text(p.WriteBack) ~= "0" then where[#where + 1] = "a.WriteBack=?"; args[#args + 1] = num(p.WriteBack) end
	if text(p.BranchId) ~= "" then where[#where + 1] = "(a.BranchId=? or ifnull(a.BranchId,'')='')"; args[#args + 1] = p.BranchId end
	-- BillStatus: the sale type the 销售类型 row picks (BillTypeSelectActivity: 0 retail, 1 wholesale).
	if text(p.BillStatus) ~= "" then where[#where + 1] = "a.IsRetailSale=?"; args[#args + 1] = num(p.BillStatus) == 0 and 1 or 0 end
	if text(p.OperatorUser) ~= "" then where[#where + 1] = "a.CreateUserId=?"; args[#args + 1] = p.OperatorUser end
	if text(p.Reference) ~= "" then where[#where + 1] = "a.SaleUserId=?"; args[#args + 1] = p.Reference end
	dateFilters(where, args, p, "SaleDate")
	local sql = "select " .. orderColumns .. ", substr(a.SaleDate,1,10) as SaleDay" .. orderFrom .. " where " ..
		table.concat(where, " and ") .. " order by a.SaleDate desc, a.SaleNo desc"
	return ok(list(query(sql .. pageClause(p, args), args)))
end)

-- querySaleOrderDetail {SaleId}: the order with its lines (SaleDetail: each with NReturnCount, what is left to turn into sales).
api("querySaleOrderDetail", function(p)
	local order = queryOne("select " .. orderColumns .. orderFrom .. " where a.SaleId=?", { p.SaleId })
	if order == nil then return fail("销售订单不存在") end
	local rows = lines("CP_Sale_Order_Detail", "SaleId", p.SaleId)
	for _, d in ipairs(rows) do
		d.NReturnCount = round(num(d.SaleCount) - num(d.OutCount))
		d.OrderDetailId = d.Id
	end
	order.SaleDetail = list(rows)
	order.HasNoPaySale = false
	return ok(printNames(order))
end)

-- querySaleOrderProductDetail {SaleId, ProductId, BusiDetailId}: one line of an order.
api("querySaleOrderProductDetail", function(p)
	for _, d in ipairs(lines("CP_Sale_Order_Detail", "SaleId", p.SaleId)) do
		if d.Id == p.BusiDetailId or (text(p.BusiDetailId) == "" and d.ProductId == p.ProductId) then
			d.NReturnCount = round(num(d.SaleCount) - num(d.OutCount))
			return ok(d)
		end
	end
	return fail("商品不存在")
end)

-- queryRelateSale {SaleId}: the live sales made from the order.
api("queryRelateSale", function(p)
	return ok(list(query("select SaleId, SaleNo, SaleDate, SaleAmt from CP_Sale where SaleOrderId=? and WriteBack=0 and IsDel=0 order by SaleDate",
		{ p.SaleId })))
end)

-- updateSaleOrderAuditState {SaleId, AuditState}: audits (1) or takes the audit back (0); an order with sales keeps its audit.
api("updateSaleOrderAuditState", function(p)
	local order = queryOne("select AuditState, WriteBack, SaleOrderState from CP_Sale_Order where SaleId=? and IsDel=0", { p.SaleId })
	if order == nil then return fail("销售订单不存在") end
	if num(order.WriteBack) ~= 0 then return fail("该销售订单已作废") end
	local state = num(p.AuditState)
	if state == 0 and queryOne("select SaleId from CP_Sale where SaleOrderId=? and WriteBack=0 and IsDel=0", { p.SaleId }) then
		return fail("该销售订单已转销售，不能反审核")
	end
	update("CP_Sale_Order", "SaleId", { SaleId = p.SaleId, AuditState = state, LastUpdateTime = now() })
	return { IsSuccess = true, Message = state == 1 and "审核成功" or "反审核成功", Data = p.SaleId }
end)

-- removeSaleOrder {SaleId}: voids (closes) the order; one with live sales is refused.
api("removeSaleOrder", function(p)
	local order = queryOne("select WriteBack from CP_Sale_Order where SaleId=? and IsDel=0", { p.SaleId })
	if order == nil then return fail("销售订单不存在") end
	if num(order.WriteBack) ~= 0 then return fail("该销售订单已作废") end
	if queryOne("select SaleId from CP_Sale where SaleOrderId=? and WriteBack=0 and IsDel=0", { p.SaleId }) then
		return fail("该销售订单已转销售，作废销售单后才允许作废该销售订单")
	end
	update("CP_Sale_Order", "SaleId", { SaleId = p.SaleId, WriteBack = 1, LastUpdateTime = now() })
	return { IsSuccess = true, Message = "作废成功", Data = p.SaleId }
end)

---------------------------------------------------------------------------------------------------- pickers

-- unitsOf(productId): the product's units (UnitId, UnitName, UnitRatio, IsMainUnit, prices); its own unit when it has no unit list.
local function unitsOf(productId)
	local units = query("select pu.UnitValue as UnitId, ifnull(u.UnitName,'') as UnitName, pu.UnitRatio, pu.IsMain as IsMainUnit, " ..
		"ifnull(u.IsDecimal,0) as IsDecimal, ifnull(pu.SalePrice,0) as SalePrice, ifnull(pu.PFPrice,0) as PFPrice from CP_Product_Unit pu " ..
		"left join CP_UnitSetting u on u.UnitId=pu.UnitValue where pu.ProductId=? and ifnull(pu.IsDel,0)=0 order by pu.IsMain desc, pu.ShowOrder",
		{ productId })
	if #units > 0 then return units end
	return query("select p.ProductUnit as UnitId, ifnull(u.UnitName,'') as UnitName, 1 as UnitRatio, 1 as IsMainUnit, " ..
		"ifnull(u.IsDecimal,0) as IsDecimal, ifnull(p.SalePrice,0) as SalePrice, ifnull(p.PFPrice,0) as PFPrice from CP_Product_Info p " ..
		"left join CP_UnitSetting u on u.UnitId=p.ProductUnit where p.ProductId=?", { productId })
end

-- queryProductPackageList {SearchKey, WarehouseId, CurPage, PageSize}: the live packages (PTId, PTCode, PTName, PTPrice as SalePrice and
-- RefPrice) with their products (PackageDetail: ProductId, ProductName, ProductUnit, UnitName, PTCount, Price, CurStoreCount in the
-- warehouse, UnitList) and HasStoppedProduct 1 when one of them is stopped.
api("queryProductPackageList", function(p)
	local where, args = { "a.IsDel=0", "ifnull(a.IsStop,0)=0" }, {}
	local key = text(p.SearchKey)
	if key ~= "" then
		where[#where + 1] = "(a.PTName like ? or a.PTCode like ?)"
		args[#args + 1] = "%" .. key .. "%"; args[#args + 1] = "%" .. key .. "%"
	end
	local rows = query("select a.PTId, ifnull(a.PTCode,'') as PTCode, a.PTName, a.PTPrice, a.PTPrice as SalePrice, a.PTPrice as RefPrice, " ..
		"0 as LowSalePrice, '个' as PTUnit, ifnull(a.Remark,'') as PTRemark, 1 as PTState from CP_Product_PT a where " ..
		table.concat(where, " and ") .. " order by a.PTCode, a.CreateDate" .. pageClause(p, args), args)
	for _, r in ipairs(rows) do
		local products = query("select d.ProductId, p.ProductName, d.ProductUnit, ifnull(u.UnitName,'') as UnitName, d.PackageCount as PTCount, " ..
			"d.Price, ifnull(p.IsStop,0) as IsStop from CP_Product_PT_Detail d inner join CP_Product_Info p on p.ProductId=d.ProductId " ..
			"left join CP_UnitSetting u on u.UnitId=d.ProductUnit where d.PTId=? order by d.ShowOrder", { r.PTId })
		r.HasStoppedProduct = 0
		for _, m in ipairs(products) do
			if num(m.IsStop) == 1 then r.HasStoppedProduct = 1 end
			m.CurStoreCount = stockOf(m.ProductId, text(p.WarehouseId))
			m.UnitList = list(unitsOf(m.ProductId))
		end
		r.ProductCount = #products
		r.PackageDetail = list(products)
	end
	return ok(list(rows))
end)

-- queryUnitListForProductNearPrice {PriceType (1 sale, 5 sale order), ProductId, ContactName}: the product's units, each with
-- NearPrice, the price the client last paid in that unit on a live sale (or sale order), when there is one.
api("queryUnitListForProductNearPrice", function(p)
	local units = unitsOf(text(p.ProductId))
	local bill, lines = "CP_Sale", "CP_Sale_Detail"
	if text(p.PriceType) == "5" then bill, lines = "CP_Sale_Order", "CP_Sale_Order_Detail" end
	for _, u in ipairs(units) do
		local last = queryOne("select d.SalePrice from " .. lines .. " d inner join " .. bill .. " s on s.SaleId=d.SaleId " ..
			"inner join CP_Client_Info c on c.ClientId=s.ClientId where c.ClientName=? and d.ProductId=? and d.ProductUnit=? " ..
			"and s.WriteBack=0 and s.IsDel=0 order by s.SaleDate desc, s.CreateDate desc", { text(p.ContactName), text(p.ProductId), text(u.UnitId) })
		if last then u.NearPrice = last.SalePrice end
	end
	return ok(list(units))
end)

-- isUserHasWarehousePerm {UserId, WarehouseId}: Data true when the user (a bill's handler) may use the warehouse: an
-- administrator may use every one, another user those given to him (CP_User_Warehouse).
api("isUserHasWarehousePerm", function(p)
	if queryOne("select 1 as X from CP_Sys_User where UserId=? and IsAdmin=1", { text(p.UserId) }) then return ok(true) end
	return ok(queryOne("select 1 as X from CP_User_Warehouse where UserId=? and WarehouseId=?", { text(p.UserId), text(p.WarehouseId) }) ~= nil)
end)

-- queryAutoCompleteSaleReceAmtValue {ConfigCode}: Data {ConfigValue}, 1 when a sale's received amount fills itself in.
api("queryAutoCompleteSaleReceAmtValue", function(p)
	return ok({ ConfigCode = "AutoCompleteSaleReceAmt", ConfigValue = num(configValue("AutoCompleteSaleReceAmt", "1")) })
end)

-- lineSerials(busiType, state, detailId, p): the serial numbers a bill line (BusiType, BusiDetailId) moved that are still in
-- state (0 in stock, 1 out), narrowed by p.SearchKey and paged, for a return of that line to pick.
function lineSerials(busiType, state, detailId, p)
	local args = { busiType, text(detailId), state }
	local sql = "select n.SerialId, n.SerialNo, n.ProductId, n.WarehouseId, n.SerialState, ifnull(n.SerialRemark,'') as SerialRemark " ..
		"from CP_SerialNo_IO_Detail d join CP_Product_SerialNo n on n.SerialId=d.SerialId where d.BusiType=? and d.BusiDetailId=? " ..
		"and ifnull(d.IsDel,0)=0 and n.SerialState=? and ifnull(n.IsDel,0)=0"
	if text(p.SearchKey) ~= "" then
		sql = sql .. " and n.SerialNo like ?"
		args[#args + 1] = "%" .. p.SearchKey .. "%"
	end
	return ok(list(query(sql .. " order by n.SerialNo" .. pageClause(p, args), args)))
end

-- querySaleReturnSn {SaleDetailId, SearchKey, CurPage, PageSize}: the serial numbers the sale line took out (BusiType 3) that
-- are still out (SerialState 1), for its return to pick.
api("querySaleReturnSn", function(p)
	return lineSerials(3, 1, p.SaleDetailId, p)
end)

-- returnSerials(busiType, busiId, row, snList, state, date): the serial numbers a return line picks ([{SerialId}]) go to state
-- (1 out: a purchase return, BusiType 2; 0 back in stock: a sale return, BusiType 4) in the line's warehouse, each recorded on
-- CP_SerialNo_IO_Detail under the return. A number not in the other state is refused.
function returnSerials(busiType, busiId, row, snList, state, date)
	for _, sn in ipairs(type(snList) == "table" and snList or {}) do
		local id = text(type(sn) == "table" and sn.SerialId or sn)
		if id ~= "" then
			if queryOne("select SerialId from CP_Product_SerialNo where SerialId=? and SerialState=? and ifnull(IsDel,0)=0", { id, 1 - state }) == nil then
				refuse(state == 1 and "序列号已出库或不存在" or "序列号已在库或不存在")
			end
			update("CP_Product_SerialNo", "SerialId", { SerialId = id, SerialState = state, WarehouseId = row.WarehouseId, OutDate = state == 1 and date or "" })
			insert("CP_SerialNo_IO_Detail", "Id", { Id = newId(), SerialId = id, ProductId = row.ProductId, WarehouseId = row.WarehouseId,
				BusiType = busiType, BusiId = busiId, BusiDetailId = row.Id, SerialState = state, IsDel = 0, ContactId = session.ContactId or "",
				SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() })
		end
	end
end

-- unreturnSerials(busiType, busiId): the void of a return puts its serial numbers back in the state they had before it.
function unreturnSerials(busiType, busiId)
	for _, sn in ipairs(query("select Id, SerialId, SerialState from CP_SerialNo_IO_Detail where BusiType=? and BusiId=? and ifnull(IsDel,0)=0",
		{ busiType, busiId })) do
		update("CP_Product_SerialNo", "SerialId", { SerialId = sn.SerialId, SerialState = 1 - num(sn.SerialState) })
		update("CP_SerialNo_IO_Detail", "Id", { Id = sn.Id, IsDel = 1 })
	end
end
