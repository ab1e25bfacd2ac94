-- Shared business rules of the account's ledgers: stock counts, money, client and supplier debts, and
-- bill numbers. Every module's Lua functions use these; each writes through insert/update so sync sees it.

-- The kinds of business on CP_Capital_Detail, CP_Client_Receive and CP_Supplier_Payment (BusiType).
BusiTypes = { SALE = 1, SALE_RETURN = 2, BUY = 3, BUY_RETURN = 4, RECEIPT = 5, PAYMENT = 6, INCOME_PAY = 7,
	TRANSFER = 8, OPENING = 9 }

-- The bill types of queryBillNoByType (BillType / SetType); their formats are the CP_BillNo_Setting rows.
BillTypes = { CLIENT = 1, SUPPLIER = 2, SALE = 3, SALE_RETURN = 4, PAYMENT = 5, RECEIPT = 6, STOCK_TAKING = 7,
	BUY = 8, BUY_RETURN = 9, INCOME_PAY = 11, IO_IN = 12, IO_OUT = 13, BORROW_IN = 14, BORROW_IN_RETURN = 15,
	BORROW_OUT_RETURN = 17, CLEARANCE = 18, PRODUCT = 19, TRANSFER = 20, BORROW_OUT = 21, BUY_ORDER = 24,
	SALE_ORDER = 25 }

-- round(v, digits): v rounded to digits decimals (4 when not given), so sums of counts and amounts stay exact.
function round(v, digits)
	local m = 10 ^ (digits or 4)
	v = num(v) * m
	if v < 0 then return -math.floor(-v + 0.5) / m end
	return math.floor(v + 0.5) / m
end

-- configValue(code, default): the account's setting cp_sys_config.ConfigValue of code, or default when not set.
function configValue(code, default)
	local row = queryOne("select ConfigValue from cp_sys_config where ConfigCode=?", { code })
	if row == nil or row.ConfigValue == "" then return default end
	return row.ConfigValue
end

-- stockOf(productId, warehouseId): the product's count in that warehouse, or its total (CurStockCount) without one.
function stockOf(productId, warehouseId)
	if warehouseId == nil or warehouseId == "" then
		local p = queryOne("select CurStockCount from CP_Product_Info where ProductId=?", { productId })
		return p and num(p.CurStockCount) or 0
	end
	local row = queryOne("select StockCount from CP_WarehouseProductStockCount where WarehouseId=? and ProductId=?",
		{ warehouseId, productId })
	return row and num(row.StockCount) or 0
end

-- changeStock(warehouseId, productId, qty, force): adds qty (negative = out) to the warehouse's count and to the
-- product's CurStockCount; refuses "<name>库存不足" below 0 unless IsAllowNegativeInventory is 1 or force; answers the new count.
function changeStock(warehouseId, productId, qty, force)
	qty = num(qty)
	local row = queryOne("select Id, StockCount from CP_WarehouseProductStockCount where WarehouseId=? and ProductId=?",
		{ warehouseId, productId })
	local count = round((row and num(row.StockCount) or 0) + qty)
	if qty < 0 and count < 0 and not force and configValue("IsAllowNegativeInventory", "0") ~= "1" then
		local p = queryOne("select ProductName from CP_Product_Info where ProductId=?", { productId })
		refuse((p and p.ProductName or "") .. "库存不足")
	end
	if row then
		update("CP_WarehouseProductStockCount", "Id", { Id = row.Id, StockCount = count })
	else
		insert("CP_WarehouseProductStockCount", "Id", { Id = newId(), WarehouseId = warehouseId, ProductId = productId,
			StockCount = count, ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
	end
	local p = queryOne("select CurStockCount from CP_Product_Info where ProductId=?", { productId })
	if p then
		update("CP_Product_Info", "ProductId", { ProductId = productId, CurStockCount = round(num(p.CurStockCount) + qty) })
	end
	return count
end

-- keepCost(productId, qty, amt): called before qty at the cost amt comes into stock (both negative when it leaves
-- again): the product's CostPrice becomes the moving average of the stock held and what comes in.
function keepCost(productId, qty, amt)
	local p = queryOne("select CurStockCount, CostPrice from CP_Product_Info where ProductId=?", { productId })
	if p == nil or (num(qty) == 0 and num(amt) == 0) then return end
	local held = math.max(num(p.CurStockCount), 0)
	if held + num(qty) <= 0 then return end
	update("CP_Product_Info", "ProductId", { ProductId = productId,
		CostPrice = round((held * num(p.CostPrice) + num(amt)) / (held + num(qty))) })
end

-- keepBuyCost(detailId, count): keepCost for count (in the line's unit; negative when it leaves again) of the purchase
-- line detailId at its price, as a waiting purchase's goods come in by an in record; any other bill's line is left alone.
function keepBuyCost(detailId, count)
	local line = queryOne("select ProductId, UnitRatio, BuyPrice from CP_Buy_Detail where Id=?", { detailId or "" })
	if line == nil then return end
	keepCost(line.ProductId, num(count) * (num(line.UnitRatio) > 0 and num(line.UnitRatio) or 1), round(num(count) * num(line.BuyPrice), 2))
end

-- The direction of money of each BusiType: 1 in (CP_Capital_Detail.ProjectType 1), 2 out; others go by the sign.
local moneyDirection = { [1] = 1, [2] = 2, [3] = 2, [4] = 1, [5] = 1, [6] = 2, [9] = 1 }
-- The system income/spending project of each BusiType (seed rows of CP_InComeAndPay_Project).
local moneyProject = { [1] = "ba2f2056-e6da-491f-86d0-e99a705533c4", [2] = "5d0b6e8a-3c1f-4f57-9a52-2f6d1c0e7b31",
	[3] = "68cc2b98-6915-46b6-8c46-600f724de85c", [4] = "8f3c2a71-6b4e-4d0a-b1f5-7e9d2c4a6b10",
	[5] = "e3a79099-056c-4f72-a993-d8304765cd4c", [6] = "e1ce4375-8a29-488f-aa4e-e986acb6de2c" }

-- addCapital(accountId, amount, busiType, busiId, busiNo, opts): amount (> 0 into the account, < 0 out of it) goes on
-- CP_Capital_Detail and onto CP_Account.CurAmt; opts: ProjectId, ProjectType, ConId, ConType, BusiDate, BranchId,
-- Remark, WriteBack. A void passes the negated amount with the bill's busiType. Answers the CapitalId (nil for 0).
function addCapital(accountId, amount, busiType, busiId, busiNo, opts)
	opts = opts or {}
	amount = round(amount)
	if amount == 0 then return nil end
	busiType = tonumber(busiType)
	local projectType = tonumber(opts.ProjectType) or moneyDirection[busiType] or (amount > 0 and 1 or 2)
	local id = newId()
	insert("CP_Capital_Detail", "CapitalId", { CapitalId = id, AccountId = accountId or "",
		ProjectId = opts.ProjectId or moneyProject[busiType] or "", ProjectType = projectType, BusiType = busiType,
		BusiId = busiId or "", BusiNo = busiNo or "", BusiDate = opts.BusiDate or now(), ConId = opts.ConId or "",
		ConType = opts.ConType or 0, CapitalAmt = projectType == 1 and amount or -amount, CapitalRemark = opts.Remark or "",
		BranchId = opts.BranchId or "", WriteBack = opts.WriteBack or 0, IsDel = 0, ContactId = session.ContactId or "",
		SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() })
	if accountId and accountId ~= "" then
		local account = queryOne("select CurAmt from CP_Account where AccountId=?", { accountId })
		if account == nil then refuse("收付款账户不存在") end
		update("CP_Account", "AccountId", { AccountId = accountId, CurAmt = round(num(account.CurAmt) + amount) })
	end
	return id
end

-- accountBalance(accountId): the account's money now (CP_Account.CurAmt, which starts at its InitAmt).
function accountBalance(accountId)
	local account = queryOne("select CurAmt from CP_Account where AccountId=?", { accountId })
	return account and num(account.CurAmt) or 0
end

-- debtRow(keyName, dueColumn, amount, busiType, busiId, busiNo, opts): the columns both kinds of debt row share.
local function debtRow(keyName, due, amount, busiType, busiId, busiNo, opts)
	opts = opts or {}
	local row = { BusiType = tonumber(busiType), BusiId = busiId or "", BusiNo = busiNo or "", BusiDate = opts.BusiDate or now(),
		FavAmt = 0, LeftAmt = round(amount), AccountId = opts.AccountId or "", BranchId = opts.BranchId or "",
		OperatorId = opts.OperatorId or "", Remark = opts.Remark or "", WriteBack = opts.WriteBack or 0, IsDel = 0,
		ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() }
	row[keyName] = newId()
	row[due] = opts.DueDate or ""
	return row
end

-- addClientDebt(clientId, amount, busiType, busiId, busiNo, opts): records what a bill leaves the client owing (a sale's
-- unpaid rest; < 0 for a return's or a void's credit) as a CP_Client_Receive row; opts: BusiDate, DueDate, BranchId,
-- OperatorId, Remark, WriteBack. Answers the ReceiveId.
function addClientDebt(clientId, amount, busiType, busiId, busiNo, opts)
	local row = debtRow("ReceiveId", "ReceDate", amount, busiType, busiId, busiNo, opts)
	row.ClientId = clientId
	row.AmtShouldReceive = round(amount)
	row.AmtCurReceive = 0
	insert("CP_Client_Receive", "ReceiveId", row)
	return row.ReceiveId
end

-- addSupplierDebt(supplierId, amount, busiType, busiId, busiNo, opts): the same for what the account owes a supplier
-- (CP_Supplier_Payment.AmtShouldPayment). Answers the PaymentId.
function addSupplierDebt(supplierId, amount, busiType, busiId, busiNo, opts)
	local row = debtRow("PaymentId", "PayDate", amount, busiType, busiId, busiNo, opts)
	row.SupplierId = supplierId
	row.AmtShouldPayment = round(amount)
	row.AmtCurPayment = 0
	insert("CP_Supplier_Payment", "PaymentId", row)
	return row.PaymentId
end

-- closeDebtRows(tab, key, busiType, busiId): a voided bill's own open debt rows (tab CP_Client_Receive / CP_Supplier_Payment,
-- key its id column) are closed (WriteBack 1), so no picker or list of open bills offers them.
function closeDebtRows(tab, key, busiType, busiId)
	for _, r in ipairs(query("select " .. key .. " from " .. tab .. " where BusiType=? and BusiId=? and WriteBack=0 and IsDel=0", { busiType, busiId })) do
		update(tab, key, { [key] = r[key], WriteBack = 1 })
	end
end

-- clientDebt(clientId): what the client owes now: its InitAmt plus every CP_Client_Receive row's AmtShouldReceive
-- less AmtCurReceive and FavAmt (voids' mirror rows net out).
function clientDebt(clientId)
	local row = queryOne("select ifnull((select InitAmt from CP_Client_Info where ClientId=?),0) + ifnull(sum(AmtShouldReceive - AmtCurReceive - ifnull(FavAmt,0)),0) as Amt from CP_Client_Receive where ClientId=? and IsDel=0",
		{ clientId, clientId })
	return round(row.Amt)
end

-- supplierDebt(supplierId): what the account owes the supplier now, the same way over CP_Supplier_Payment.
function supplierDebt(supplierId)
	local row = queryOne("select ifnull((select InitAmt from CP_Supplier_Info where SupplierId=?),0) + ifnull(sum(AmtShouldPayment - AmtCurPayment - ifnull(FavAmt,0)),0) as Amt from CP_Supplier_Payment where SupplierId=? and IsDel=0",
		{ supplierId, supplierId })
	return round(row.Amt)
end

-- nextBillNo(billType): the next free number of that bill type: Prefix + today in DateFormat + one above the highest
-- sequence of such numbers in the setting's BillTable.BillColumn (e.g. XSD20261217001). Taking it stores nothing.
function nextBillNo(billType)
	local set = queryOne("select Prefix, DateFormat, SerialLength, BillTable, BillColumn from CP_BillNo_Setting where SetType=? and IsDel=0",
		{ tostring(billType) })
	if set == nil then refuse("没有单号设置：" .. tostring(billType)) end
	local head = set.Prefix .. (set.DateFormat ~= "" and os.date(set.DateFormat) or "")
	local length = tonumber(set.SerialLength) or 3
	local seq = 0
	if set.BillTable:match("^[%w_]+$") and set.BillColumn:match("^[%w_]+$") then
		local last = queryOne("select max(" .. set.BillColumn .. ") as No from " .. set.BillTable .. " where " .. set.BillColumn .. " glob ?",
			{ head .. string.rep("[0-9]", length) })
		seq = tonumber(string.sub(last.No, #head + 1)) or 0
	end
	return head .. string.format("%0" .. length .. "d", seq + 1)
end

-- queryBillNoByType {BillType or SetType}: Data {BillNo}, and ProductCode too for a product's code.
api("queryBillNoByType", function(p)
	local billType = tonumber(p.BillType) or tonumber(p.SetType)
	local no = nextBillNo(billType)
	local data = { BillNo = no }
	if billType == BillTypes.PRODUCT then data.ProductCode = no end
	return ok(data)
end)
