-- Money: income and spending projects and records, transfers between accounts, the running account,
-- receipts and payments against open bills, and write-offs (clearance). Money moves go through
-- biz_ledger.lua's addCapital, debts through CP_Client_Receive / CP_Supplier_Payment.

-- like(v): the LIKE pattern of a search text.
local function like(v)
	return "%" .. v .. "%"
end

-- given(v): true when a filter value was sent.
local function given(v)
	return v ~= nil and tostring(v) ~= ""
end

-- userName(userId): the user's name, "" when unknown.
local function userName(userId)
	local u = queryOne("select UserName from CP_Sys_User where UserId=?", { userId or "" })
	return u and u.UserName or ""
end

-- dayNo(prefix, tableName, column): prefix + today + a 3-digit sequence above today's highest number in that column.
local function dayNo(prefix, tableName, column)
	local head = prefix .. os.date("%Y%m%d")
	local last = queryOne("select max(" .. column .. ") as No from " .. tableName .. " where " .. column .. " glob ?",
		{ head .. "[0-9][0-9][0-9]" })
	return head .. string.format("%03d", (tonumber(string.sub(last.No, #head + 1)) or 0) + 1)
end

-- money(v): a positive amount of the form, or a refusal naming the field.
local function money(v, label)
	local amt = tonumber(v)
	if amt == nil then refuse("请输入正确的" .. label) end
	if amt <= 0 then refuse(label .. "必须大于0") end
	return round(amt, 2)
end

-- ------------------------------------------------------------------ income and spending projects

-- queryProject {ProjectType 1 income / 2 spending, CurPage, PageSize}: the projects of that type, the system ones first.
api("queryProject", function(p)
	local args = { num(p.ProjectType) }
	return ok(json.array(query("select ProjectId, ProjectName, ProjectType, IsSys, OrderNo, ifnull(Remark,'') as Remark from CP_InComeAndPay_Project where IsDel=0 and ProjectType=? order by IsSys desc, OrderNo, CreateDate"
		.. pageClause(p, args), args)))
end)

-- detailProject {ProjectId}: the project; IsEdit 1 (name read-only) for a system project.
api("detailProject", function(p)
	local row = queryOne("select ProjectId, ProjectName, ProjectType, IsSys, ifnull(Remark,'') as Remark, IsSys as IsEdit from CP_InComeAndPay_Project where ProjectId=?",
		{ p.ProjectId or "" })
	if row == nil then return fail("收支项目不存在") end
	return ok(row)
end)

-- saveProject {ProjectId (empty = new), ProjectName, ProjectType, Remark}: names are unique within a type.
api("saveProject", function(p)
	local name = (p.ProjectName or ""):match("^%s*(.-)%s*$")
	if name == "" then return fail("请输入项目名称") end
	local projectType = num(p.ProjectType)
	if projectType ~= 1 and projectType ~= 2 then return fail("收支类型不正确") end
	local same = queryOne("select ProjectId from CP_InComeAndPay_Project where IsDel=0 and ProjectType=? and ProjectName=? and ProjectId<>?",
		{ projectType, name, p.ProjectId or "" })
	if same then return fail("项目名称“" .. name .. "”已存在") end
	if given(p.ProjectId) then
		local old = queryOne("select IsSys from CP_InComeAndPay_Project where ProjectId=? and IsDel=0", { p.ProjectId })
		if old == nil then return fail("收支项目不存在") end
		if num(old.IsSys) == 1 then return fail("系统项目不能修改") end
		update("CP_InComeAndPay_Project", "ProjectId", { ProjectId = p.ProjectId, ProjectName = name, Remark = p.Remark or "" })
		return { IsSuccess = true, Message = "修改收支项目成功", Data = { ProjectId = p.ProjectId } }
	end
	local id = newId()
	local order = queryOne("select ifnull(max(OrderNo),0) + 1 as N from CP_InComeAndPay_Project where ProjectType=?", { projectType })
	insert("CP_InComeAndPay_Project", "ProjectId", { ProjectId = id, ProjectName = name, ProjectType = projectType, IsSys = 0,
		OrderNo = order.N, AccountId = p.AccountId or "", Remark = p.Remark or "", IsDel = 0, ContactId = session.ContactId or "",
		SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() })
	return { IsSuccess = true, Message = "新增收支项目成功", Data = { ProjectId = id } }
end)

-- ------------------------------------------------------------------ income and spending records

local incomePaySelect = [[select a.Id, a.BillNo, a.BillNo as CapitalNo, date(a.BusiDate) as BusiDate, a.ProjectId, a.ProjectType,
	ifnull(p.ProjectName,'') as ProjectName, a.CapitalAmt, a.AccountId, ifnull(c.AccountName,'') as AccountName, a.BranchId,
	ifnull(b.BranchName,'') as BranchName, a.OperatorUserId, ifnull(o.UserName,'') as OperatorName, ifnull(o.UserName,'') as OperatorUserName,
	ifnull(a.Remark,'') as Remark, ifnull(a.Remark,'') as CapitalRemark, a.WriteBack, a.CreateDate, ifnull(u.UserName,'') as CreateUserName
	from CP_InComeAndPay a left join CP_InComeAndPay_Project p on a.ProjectId = p.ProjectId left join CP_Account c on a.AccountId = c.AccountId
	left join CP_Branch b on a.BranchId = b.BranchId left join CP_Sys_User o on a.OperatorUserId = o.UserId
	left join CP_Sys_User u on a.CreateUserId = u.UserId]]

-- queryIncomePayList {ProjectType, WriteBack ("1" voided only, "0" all), Remark, ProjectId, BranchId, AccountId, OperatorId, CreateUserId,
-- BusiStartDate, BusiEndDate, CreateStartDate, CreateEndDate, CurPage, PageSize}: the records, newest first; each row
-- carries TotalAmt, the sum of the live records the filters find.
api("queryIncomePayList", function(p)
	local where, args = { "a.IsDel=0", "a.WriteBack<>2", "a.ProjectType=?" }, { num(p.ProjectType) }
	local function add(cond, v)
		where[#where + 1] = cond
		args[#args + 1] = v
	end
	if given(p.WriteBack) and num(p.WriteBack) ~= 0 then add("a.WriteBack=?", num(p.WriteBack)) end
	if given(p.Remark) then add("a.Remark like ?", like(p.Remark)) end
	if given(p.ProjectId) then add("a.ProjectId=?", p.ProjectId) end
	if given(p.BranchId) then add("a.BranchId=?", p.BranchId) end
	if given(p.AccountId) then add("a.AccountId=?", p.AccountId) end
	if given(p.OperatorId) then add("a.OperatorUserId=?", p.OperatorId) end
	if given(p.CreateUserId) then add("a.CreateUserId=?", p.CreateUserId) end
	if given(p.BusiStartDate) then add("date(a.BusiDate)>=date(?)", p.BusiStartDate) end
	if given(p.BusiEndDate) then add("date(a.BusiDate)<=date(?)", p.BusiEndDate) end
	if given(p.CreateStartDate) then add("date(a.CreateDate)>=date(?)", p.CreateStartDate) end
	if given(p.CreateEndDate) then add("date(a.CreateDate)<=date(?)", p.CreateEndDate) end
	local cond = " where " .. table.concat(where, " and ")
	local total = queryOne("select ifnull(sum(a.CapitalAmt),0) as T from CP_InComeAndPay a" .. cond .. " and a.WriteBack=0", args)
	local listArgs = { table.unpack(args) }
	local rows = query(incomePaySelect .. cond .. " order by a.BusiDate desc, a.CreateDate desc" .. pageClause(p, listArgs), listArgs)
	for _, r in ipairs(rows) do r.TotalAmt = total.T end
	return ok(json.array(rows))
end)

-- detailIncomePay {CapitalId}: the record.
api("detailIncomePay", function(p)
	local row = queryOne(incomePaySelect .. " where a.Id=?", { p.CapitalId or "" })
	if row == nil then return fail("收支记录不存在") end
	return ok(row)
end)

-- saveIncomePay {ProjectId, ProjectType 1 income / 2 spending, Amt, AccountId, OperatorUserId, BusiDate, BranchId, BillNo,
-- Remark, CreateUserId}: the record, and its money into (income) or out of (spending) the account.
api("saveIncomePay", function(p)
	local projectType = num(p.ProjectType)
	local project = queryOne("select ProjectName from CP_InComeAndPay_Project where ProjectId=? and IsDel=0", { p.ProjectId or "" })
	if project == nil then return fail("请选择账目类型") end
	if not given(p.AccountId) then return fail(projectType == 1 and "请选择收入账户" or "请选择支出账户") end
	local amt = money(p.Amt, "金额")
	return transaction(function()
		local id = newId()
		local no = given(p.BillNo) and p.BillNo or nextBillNo(BillTypes.INCOME_PAY)
		local busiDate = given(p.BusiDate) and p.BusiDate or today()
		insert("CP_InComeAndPay", "Id", { Id = id, BillNo = no, ProjectId = p.ProjectId, ProjectType = projectType, CapitalAmt = amt,
			AccountId = p.AccountId, BusiDate = busiDate, BranchId = p.BranchId or "", OperatorUserId = p.OperatorUserId or "",
			Remark = p.Remark or "", WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "", SOBId = session.SOBId or "",
			CreateUserId = given(p.CreateUserId) and p.CreateUserId or session.UserId or "", CreateDate = now() })
		addCapital(p.AccountId, projectType == 1 and amt or -amt, BusiTypes.INCOME_PAY, id, no,
			{ ProjectId = p.ProjectId, ProjectType = projectType, BusiDate = busiDate, BranchId = p.BranchId, Remark = p.Remark })
		return { IsSuccess = true, Message = "保存成功", Data = { Id = id, BillNo = no } }
	end)
end)

-- ------------------------------------------------------------------ transfers between accounts

local tranSelect = [[select t.Id as TranId, t.TranNo, date(t.OutDate) as TranDate, t.OutAccountId, ifnull(oa.AccountName,'') as OutAccountName,
	t.InAccountId, ifnull(ia.AccountName,'') as InAccountName, t.TranAmt, t.FeeType, t.FeeAmt, date(t.OutDate) as OutDate, date(t.InDate) as InDate,
	t.TranUserId, ifnull(tu.UserName,'') as TranUserName, ifnull(t.Remark,'') as Remark, t.WriteBack, t.WriteBack as Status, t.BranchId,
	ifnull(b.BranchName,'') as BranchName, ifnull(ob.BranchName,'') as OutBranchName, ifnull(ib.BranchName,'') as InBranchName, t.SOBId,
	ifnull(cu.UserName,'') as CreateUserName, t.CreateDate
	from CP_Account_Tran t left join CP_Account oa on t.OutAccountId = oa.AccountId left join CP_Account ia on t.InAccountId = ia.AccountId
	left join CP_Branch b on t.BranchId = b.BranchId left join CP_Branch ob on oa.BranchId = ob.BranchId left join CP_Branch ib on ia.BranchId = ib.BranchId
	left join CP_Sys_User tu on t.TranUserId = tu.UserId left join CP_Sys_User cu on t.CreateUserId = cu.UserId]]

-- queryAccountTranList {Keyword, StartDate, EndDate, CurPage, PageSize}: the transfers (voided ones too, not their mirror rows).
api("queryAccountTranList", function(p)
	local where, args = { "t.IsDel=0", "t.WriteBack<>2" }, {}
	if given(p.Keyword) then
		where[#where + 1] = "(t.TranNo like ? or oa.AccountName like ? or ia.AccountName like ? or t.Remark like ?)"
		for _ = 1, 4 do args[#args + 1] = like(p.Keyword) end
	end
	if given(p.StartDate) then where[#where + 1] = "date(t.OutDate)>=date(?)" args[#args + 1] = p.StartDate end
	if given(p.EndDate) then where[#where + 1] = "date(t.OutDate)<=date(?)" args[#args + 1] = p.EndDate end
	return ok(json.array(query(tranSelect .. " where " .. table.concat(where, " and ") .. " order by t.OutDate desc, t.CreateDate desc"
		.. pageClause(p, args), args)))
end)

-- detailAccountTran {TranId}
api("detailAccountTran", function(p)
	local row = queryOne(tranSelect .. " where t.Id=?", { p.TranId or "" })
	if row == nil then return fail("转账记录不存在") end
	return ok(row)
end)

-- moveTransfer(t, sign, writeBack): the transfer's money: out of OutAccount, into InAccount, the fee out of the payer's
-- account (FeeType 1 the out account, else the in account); sign -1 takes it all back.
local function moveTransfer(t, sign, writeBack)
	local opts = { BusiDate = t.OutDate, BranchId = t.BranchId, WriteBack = writeBack }
	addCapital(t.OutAccountId, -sign * num(t.TranAmt), BusiTypes.TRANSFER, t.Id, t.TranNo,
		{ BusiDate = opts.BusiDate, BranchId = opts.BranchId, WriteBack = writeBack, ProjectType = sign > 0 and 2 or 1, Remark = "转出" })
	addCapital(t.InAccountId, sign * num(t.TranAmt), BusiTypes.TRANSFER, t.Id, t.TranNo,
		{ BusiDate = t.InDate, BranchId = opts.BranchId, WriteBack = writeBack, ProjectType = sign > 0 and 1 or 2, Remark = "转入" })
	if num(t.FeeAmt) ~= 0 then
		addCapital(num(t.FeeType) == 1 and t.OutAccountId or t.InAccountId, -sign * num(t.FeeAmt), BusiTypes.TRANSFER, t.Id, t.TranNo,
			{ BusiDate = opts.BusiDate, BranchId = opts.BranchId, WriteBack = writeBack, ProjectType = sign > 0 and 2 or 1, Remark = "转账手续费" })
	end
end

-- saveAccountTran {OutAccountId, InAccountId, TranAmt, FeeType, FeeAmt, OutDate, InDate, TranUserId, OperatorId, BranchId, Remark}
api("saveAccountTran", function(p)
	if not given(p.OutAccountId) then return fail("请选择转出账户") end
	if not given(p.InAccountId) then return fail("请选择转入账户") end
	if p.OutAccountId == p.InAccountId then return fail("转出账户和转入账户不能为同一账户！") end
	for _, id in ipairs({ p.OutAccountId, p.InAccountId }) do
		if queryOne("select AccountId from CP_Account where AccountId=? and IsDel=0", { id }) == nil then return fail("账户不存在") end
	end
	local amt = money(p.TranAmt, "金额")
	local fee = given(p.FeeAmt) and round(num(p.FeeAmt), 2) or 0
	if fee < 0 then return fail("手续费不能小于0") end
	return transaction(function()
		local t = { Id = newId(), TranNo = dayNo("ZZD", "CP_Account_Tran", "TranNo"), BranchId = p.BranchId or "",
			OutAccountId = p.OutAccountId, InAccountId = p.InAccountId, TranAmt = amt, FeeType = num(p.FeeType) == 2 and 2 or 1, FeeAmt = fee,
			OutDate = given(p.OutDate) and p.OutDate or today(), InDate = given(p.InDate) and p.InDate or today(),
			TranUserId = p.TranUserId or "", OperatorId = p.OperatorId or "", Remark = p.Remark or "", WriteBack = 0, IsDel = 0,
			ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() }
		insert("CP_Account_Tran", "Id", t)
		moveTransfer(t, 1, 0)
		return { IsSuccess = true, Message = "转账成功", Data = { TranId = t.Id, TranNo = t.TranNo } }
	end)
end)

-- removeAccountTran {TranId}: voids the transfer (WriteBack 1, a mirror row WriteBack 2) and takes its money back.
api("removeAccountTran", function(p)
	local t = queryOne("select * from CP_Account_Tran where Id=? and IsDel=0", { p.TranId or "" })
	if t == nil then return fail("转账记录不存在") end
	if num(t.WriteBack) ~= 0 then return fail("该转账已作废") end
	return transaction(function()
		local mirror = newId()
		update("CP_Account_Tran", "Id", { Id = t.Id, WriteBack = 1, WriteBackId = mirror })
		local m = {}
		for k, v in pairs(t) do m[k] = v end
		m.Id, m.WriteBack, m.WriteBackId, m.TranAmt, m.FeeAmt, m.CreateDate = mirror, 2, t.Id, -num(t.TranAmt), -num(t.FeeAmt), now()
		insert("CP_Account_Tran", "Id", m)
		moveTransfer(t, -1, 1)
		return { IsSuccess = true, Message = "作废成功" }
	end)
end)

-- ------------------------------------------------------------------ the running account

-- The running account screen's own kinds of business (RunningListActivity) for the ledger's BusiTypes:
-- 1 purchase, 2 purchase return, 3 sale, 4 sale return, 14 receipt, 15 payment, 16 income, 17 spending, 21 transfer, 0 opening.
local runningType = { [1] = 3, [2] = 4, [3] = 1, [4] = 2, [5] = 14, [6] = 15, [8] = 21, [9] = 0 }
-- Its 账目类型 filter (ProjectId: the code ReceivePaySelectActivity answers) as a condition on the ledger rows; 20 freight and 21
-- other transfer fees are never recorded.
local runningFilter = { ["0"] = "a.BusiType=9", ["1"] = "a.BusiType=3", ["2"] = "a.BusiType=4", ["3"] = "a.BusiType=1", ["4"] = "a.BusiType=2",
	["14"] = "a.BusiType=5", ["15"] = "a.BusiType=6", ["16"] = "a.BusiType=7 and a.ProjectType=1", ["17"] = "a.BusiType=7 and a.ProjectType=2",
	["18"] = "a.BusiType=8 and a.ProjectType=1", ["19"] = "a.BusiType=8 and a.ProjectType=2" }

-- queryFundsFlowList {InOutType "" all / 1 in / 2 out, WriteBack, SearchNo, StartDate, EndDate, SearchOperator, Operator,
-- BranchId, AccountId, ProjectId (账目类型), CurPage, PageSize}: Data {TotalInAmt, TotalOutAmt, List}, newest first.
api("queryFundsFlowList", function(p)
	local where, args = { "a.IsDel=0" }, {}
	local function add(cond, v)
		where[#where + 1] = cond
		args[#args + 1] = v
	end
	if given(p.InOutType) then add("a.ProjectType=?", num(p.InOutType)) end
	-- voided: the moves a void made (marked 1, or 2 by a sale's or sale return's void)
	if given(p.WriteBack) then add(num(p.WriteBack) == 0 and "a.WriteBack=?" or "a.WriteBack<>?", 0) end
	if given(p.SearchNo) then add("a.BusiNo like ?", like(p.SearchNo)) end
	if given(p.StartDate) then add("date(a.BusiDate)>=date(?)", p.StartDate) end
	if given(p.EndDate) then add("date(a.BusiDate)<=date(?)", p.EndDate) end
	if given(p.SearchOperator) then add("a.CreateUserId=?", p.SearchOperator) end
	if given(p.Operator) then add("a.CreateUserId=?", p.Operator) end
	if given(p.BranchId) then add("a.BranchId=?", p.BranchId) end
	if given(p.AccountId) then add("a.AccountId=?", p.AccountId) end
	if given(p.ProjectId) then where[#where + 1] = "(" .. (runningFilter[tostring(p.ProjectId)] or "0") .. ")" end
	local cond = " where " .. table.concat(where, " and ")
	local total = queryOne("select ifnull(sum(a.InAmt),0) as I, ifnull(sum(a.OutAmt),0) as O from V_CP_AccountAmtDetail a" .. cond, args)
	local listArgs = { table.unpack(args) }
	local rows = query([[select date(a.BusiDate) as BusiDate, a.BusiType, a.BusiId, a.BusiNo, a.BusiName, a.CSId, a.CSName,
		ifnull(a.InAmt,'') as InAmt, ifnull(a.OutAmt,'') as OutAmt, ifnull(a.InAmt, a.OutAmt) as BusiMoney, a.ProjectType, a.ProjectId,
		ifnull(p.ProjectName,'') as ProjectName, a.AccountId, ifnull(a.AccountName,'') as AccountName, ifnull(c.AccountType,0) as AccountType,
		ifnull(a.CapitalRemark,'') as Remark, a.WriteBack, a.BranchId, ifnull(b.BranchName,'') as BranchName, a.CreateDate,
		a.CreateUserId, a.CreateUserId as OperatorId, ifnull(u.UserName,'') as CreateUserName, ifnull(u.UserName,'') as OperatorName
		from V_CP_AccountAmtDetail a left join CP_InComeAndPay_Project p on a.ProjectId = p.ProjectId left join CP_Account c on a.AccountId = c.AccountId
		left join CP_Branch b on a.BranchId = b.BranchId left join CP_Sys_User u on a.CreateUserId = u.UserId]]
		.. cond .. " order by a.BusiDate desc, a.CreateDate desc" .. pageClause(p, listArgs), listArgs)
	for _, r in ipairs(rows) do
		local t = num(r.BusiType)
		if t == BusiTypes.INCOME_PAY then r.BusiType = num(r.ProjectType) == 1 and 16 or 17 else r.BusiType = runningType[t] or 0 end
	end
	return ok({ TotalInAmt = total.I, TotalOutAmt = total.O, List = json.array(rows) })
end)

-- queryFundsFlowBusiInfo {BusiType, BusiId, BusiNo, WriteBack}: the bill a running account row opens.
api("queryFundsFlowBusiInfo", function(p)
	return ok({ BusiType = p.BusiType or "", BusiId = p.BusiId or "", BusiNo = p.BusiNo or "", WriteBack = p.WriteBack or "0",
		HasWarehousePerm = true })
end)

-- ------------------------------------------------------------------ receipts and payments

-- A write-off (核销单) is kept as CP_Client_Receive / CP_Supplier_Payment rows of this BusiType, its bill number
-- (bill type 18) in ReceiveNo / PaymentNo; all its rows share BusiId (the WOId).
local CLEARANCE = 10

-- side(pay): the tables and columns of the client side (receipts) or the supplier side (payments).
local function side(pay)
	if pay then
		return { tab = "CP_Supplier_Payment", detail = "CP_Supplier_Payment_Detail", key = "PaymentId", no = "PaymentNo",
			who = "SupplierId", should = "AmtShouldPayment", cur = "AmtCurPayment", info = "CP_Supplier_Info",
			name = "SupplierName", code = "SupplierCode", bill = BillTypes.PAYMENT, busi = BusiTypes.PAYMENT, debt = supplierDebt,
			conType = 2, busiName = { [3] = "进货", [4] = "进货退货", [6] = "付款", [9] = "期初应付" } }
	end
	return { tab = "CP_Client_Receive", detail = "CP_Client_Receive_Detail", key = "ReceiveId", no = "ReceiveNo",
		who = "ClientId", should = "AmtShouldReceive", cur = "AmtCurReceive", info = "CP_Client_Info",
		name = "ClientName", code = "ClientCode", bill = BillTypes.RECEIPT, busi = BusiTypes.RECEIPT, debt = clientDebt,
		conType = 1, busiName = { [1] = "销售", [2] = "销售退货", [5] = "收款", [9] = "期初应收" } }
end

-- contactOf(s, id, name): the client's / supplier's row by id, else by its name.
local function contactOf(s, id, name)
	local row = given(id) and queryOne("select * from " .. s.info .. " where " .. s.who .. "=? and IsDel=0", { id }) or nil
	if row == nil and given(name) then
		row = queryOne("select * from " .. s.info .. " where " .. s.name .. "=? and IsDel=0", { name })
	end
	return row
end

-- A client's account period (账期, CP_AccountPeriod) of Period months runs from StartDate; the bills of each period fall due
-- on its settlement day: AccountDate for the first period, Period months later for each next one.

-- addMonths(day, n): the day n months after day ("yyyy-MM-dd"), on the month's last day when it is shorter; nil for no day.
local function addMonths(day, n)
	local y, m, d = string.match(day or "", "^(%d+)-(%d+)-(%d+)")
	if y == nil then return nil end
	local total = tonumber(y) * 12 + tonumber(m) - 1 + n
	local ny, nm = math.floor(total / 12), total % 12 + 1
	local days = { 31, (ny % 4 == 0 and (ny % 100 ~= 0 or ny % 400 == 0)) and 29 or 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }
	return string.format("%04d-%02d-%02d", ny, nm, math.min(tonumber(d), days[nm]))
end

-- accountPeriodDate(clientId): the last day of the client's latest period whose settlement day has passed (its bills up to
-- that day are overdue); nil when its account period is off or no settlement day has passed yet.
local function accountPeriodDate(clientId)
	local ap = queryOne("select * from CP_AccountPeriod where CSId=? and IsDel=0 and IsOpenAP=1", { clientId or "" })
	if ap == nil or addMonths(ap.StartDate, 0) == nil then return nil end
	local period, k = math.max(1, num(ap.Period)), -1
	while true do
		local due = addMonths(ap.AccountDate, (k + 1) * period)
		if due == nil or due >= today() then break end
		k = k + 1
	end
	if k < 0 then return nil end
	return queryOne("select date(?, '-1 day') as D", { addMonths(ap.StartDate, (k + 1) * period) }).D
end

-- overdueAmt(clientId, day): what the client still owes of its bills dated up to day, less what it paid without picking bills.
local function overdueAmt(clientId, day)
	if day == nil then return 0 end
	local r = queryOne("select ifnull(sum(case when AmtShouldReceive>0 and date(BusiDate)<=date(?) then LeftAmt else 0 end),0) as Due, "
		.. "ifnull(sum(case when AmtShouldReceive=0 then LeftAmt else 0 end),0) as Paid from CP_Client_Receive where ClientId=? and IsDel=0 "
		.. "and WriteBack=0 and LeftAmt>0", { day, clientId })
	return math.max(0, round(num(r.Due) - num(r.Paid), 2))
end

-- queryAccountPeriodDate {ContactId}: Data {accountperioddate}: the day up to which the client's bills are overdue ("" when none).
api("queryAccountPeriodDate", function(p)
	return ok({ accountperioddate = accountPeriodDate(p.ContactId) or "" })
end)

-- queryReceivePayList {ReceivePayType 1 clients / 2 suppliers, ShowNoOverDraft "1" also those owing nothing, CSId (a search
-- text), BranchId, AccountPeriodState ("0" clients not overdue / "1" overdue), CurPage, PageSize}: Data {list, total}: each
-- contact with what it owes now and (accountperiodstate 1) whether it owes overdue bills.
local function receivePayList(p)
	local pay = num(p.ReceivePayType) == 2
	local s = side(pay)
	local where, args = { "IsDel=0" }, {}
	if given(p.CSId) then
		where[#where + 1] = "(" .. s.who .. "=? or " .. s.name .. " like ? or " .. s.code .. " like ?)"
		args = { p.CSId, like(p.CSId), like(p.CSId) }
	end
	local rows, list, total = query("select * from " .. s.info .. " where " .. table.concat(where, " and ") .. " order by " .. s.code, args), {}, 0
	local key = pay and "payables" or "receivables"
	for _, c in ipairs(rows) do
		local owed = s.debt(c[s.who])
		local late = (not pay and overdueAmt(c[s.who], accountPeriodDate(c[s.who])) > 0) and 1 or 0
		if (owed ~= 0 or p.ShowNoOverDraft == "1") and (pay or not given(p.AccountPeriodState) or num(p.AccountPeriodState) == late) then
			local o = side(not pay)
			local rel = queryOne("select * from " .. o.info .. " where IsDel=0 and (" .. o.who .. "=? or RelateId=?)", { c.RelateId or "", c[s.who] })
			-- the offset: what the write-offs against the related contact took; the others count with what was received, so that
			-- what was added (net), received, let off and offset adds up to what it owes
			local offset, relDebt = 0, 0
			if rel then
				offset = num(queryOne("select ifnull(sum(" .. s.cur .. "),0) as Amt from " .. s.tab .. " where " .. s.who .. "=? and IsDel=0 and BusiType="
					.. CLEARANCE .. " and BusiId in (select BusiId from " .. o.tab .. " where " .. o.who .. "=? and IsDel=0 and BusiType=" .. CLEARANCE .. ")",
					{ c[s.who], rel[o.who] }).Amt)
				-- the related contact's debt before this offset (as this contact's own: initamt + added - received - discounts); a
				-- write-off takes as much from either side
				relDebt = round(o.debt(rel[o.who]) + offset, 2)
			end
			local paid = queryOne("select ifnull(sum(" .. s.cur .. "),0) as Cur, ifnull(sum(FavAmt),0) as Fav, ifnull(sum(" .. s.should .. "),0) as Added from "
				.. s.tab .. " where " .. s.who .. "=? and IsDel=0", { c[s.who] })
			paid.Cur = num(paid.Cur) - offset
			list[#list + 1] = { type = pay and 2 or 1, code = c[s.code], id = c[s.who], [key] = owed, tel = c.Tel, linkman = c.LinkMan,
				relatename = rel and rel[o.name] or "", relateid = rel and rel[o.who] or "", [pay and "receivables" or "payables"] = relDebt,
				typename = pay and "供应商" or "客户", name = c[s.name], accountperiodstate = late,
				branchid = c.BranchId, isshared = c.IsShared, offsetArrears = round(offset, 2), totalfavamt = paid.Fav,
				[pay and "totalpaymentamted" or "totalreceiveamted"] = paid.Cur, [pay and "totalpaymentamt" or "totalreceiveamt"] = paid.Added,
				initamt = c.InitAmt, pastamt = 0 }
			total = total + owed
		end
	end
	local page, size = tonumber(p.CurPage), tonumber(p.PageSize)
	if page and size then
		local paged = {}
		for i = (page - 1) * size + 1, math.min(#list, page * size) do paged[#paged + 1] = list[i] end
		list = paged
	end
	return ok({ list = json.array(list), total = { [key] = round(total, 2) } })
end
api("queryReceivePayList", receivePayList)

-- queryReceivePayReceiveAmt {CSId, CSName, Type 1 client / 2 supplier}: Data {isexist, receivables | payables, and, as the
-- contact lists read them, CSId, Type and Balance; for a client, ReceiveAmt, its debt as the sale screens read it (an
-- unknown client owes "0")}.
api("queryReceivePayReceiveAmt", function(p)
	local pay = num(p.Type) == 2
	local s = side(pay)
	local c = contactOf(s, p.CSId, p.CSName)
	if c == nil then return ok({ isexist = false, ReceiveAmt = not pay and "0" or nil }) end
	local debt = s.debt(c[s.who])
	return ok({ isexist = true, [pay and "payables" or "receivables"] = debt, csid = c[s.who], CSId = c[s.who], Type = p.Type, Balance = debt,
		ReceiveAmt = not pay and debt or nil })
end)

-- billRow(s, r): a debt or receipt row as the bill pickers and detail lists show it.
local function billRow(s, r)
	local t = num(r.BusiType)
	return { billid = r[s.key], billno = r.BusiNo ~= "" and r.BusiNo or r[s.no], businesscode = r[s.no] ~= "" and r[s.no] or r.BusiNo,
		billtype = t, busitypestr = s.busiName[t] or "", woamt = num(r.LeftAmt), nowoamt = num(r.LeftAmt), listkey = s.busiName[t] or "",
		summary = s.busiName[t] or "", displayinfo = string.sub(r.BusiDate or "", 1, 10), billversion = r.CreateDate,
		createuserid = r.CreateUserId, businessuserid = r.OperatorId, branchid = r.BranchId, businessdatestring = string.sub(r.BusiDate or "", 1, 10) }
end

-- debtBefore(s, d): what the bill of the detail row d (with its RowNo and the bill's BLeft) owed before the receipt or
-- write-off that took d: what it owes now and what the standing receipts and write-offs from d on took from it.
local function debtBefore(s, d)
	local took = queryOne("select ifnull(sum(x.WOAmt),0) as Took from " .. s.detail .. " x join " .. s.tab .. " h on h." .. s.key .. "=x." .. s.key
		.. " and h.WriteBack=0 where x.BillId=? and (x.CreateDate>? or (x.CreateDate=? and x.rowid>=?))", { d.BillId, d.CreateDate, d.CreateDate, d.RowNo })
	return round(num(d.BLeft) + num(took.Took), 2)
end

-- openBills(s, contactId, prepaid): the contact's bills with money left to write off: debts (sales, purchases, openings)
-- or, prepaid, its receipts / payments not yet used up; oldest first.
local function openBills(s, contactId, prepaid, searchKey)
	local cond = prepaid and "BusiType=" .. s.busi or s.should .. "<>0"
	local args = { contactId }
	local search = ""
	if given(searchKey) then
		search = " and (BusiNo like ? or " .. s.no .. " like ?)"
		args[#args + 1] = like(searchKey)
		args[#args + 1] = like(searchKey)
	end
	return query("select * from " .. s.tab .. " where " .. s.who .. "=? and IsDel=0 and WriteBack=0 and LeftAmt>0 and " .. cond .. search
		.. " order by BusiDate, CreateDate", args)
end

-- queryWriteOffBillList {BillType 1 receivables / 2 payables / 3 prepaid by a client / 4 prepaid to a supplier, ClientName,
-- SupplierName, SearchKey}: Data {IsExist, List}.
api("queryWriteOffBillList", function(p)
	local billType = num(p.BillType)
	local pay = billType == 2 or billType == 4
	local s = side(pay)
	local c = contactOf(s, nil, pay and p.SupplierName or p.ClientName)
	local list = {}
	if c then
		for _, r in ipairs(openBills(s, c[s.who], billType >= 3, p.SearchKey)) do list[#list + 1] = billRow(s, r) end
	end
	return ok({ IsExist = #list > 0, List = json.array(list) })
end)

-- writeOff(s, headerId, bills, field): each picked bill's amount (bill[field]) comes off its LeftAmt and is recorded as a
-- detail row of headerId; answers the sum.
local function writeOff(s, headerId, bills, field, remark)
	local sum = 0
	for _, b in ipairs(bills or {}) do
		local amt = round(num(b[field]), 2)
		local bill = queryOne("select * from " .. s.tab .. " where " .. s.key .. "=? and IsDel=0 and WriteBack=0", { b.billid or "" })
		if bill == nil then refuse("单据" .. (b.billno or "") .. "不存在或已作废") end
		if amt <= 0 then refuse("本次核销金额必须大于0") end
		if amt > round(num(bill.LeftAmt), 2) then refuse("本次核销金额不能大于未核销金额") end
		update(s.tab, s.key, { [s.key] = bill[s.key], LeftAmt = round(num(bill.LeftAmt) - amt, 2) })
		insert(s.detail, "DetailId", { DetailId = newId(), [s.key] = headerId, BillId = bill[s.key], BusiType = bill.BusiType,
			BusiId = bill.BusiId, BusiNo = bill.BusiNo ~= "" and bill.BusiNo or bill[s.no], WOAmt = amt, Remark = remark or "",
			ContactId = session.ContactId or "", SOBId = session.SOBId or "", CreateDate = now() })
		sum = sum + amt
	end
	return round(sum, 2)
end

-- saveReceivePay {BusinessType 1 receipt / 2 payment, ContactId, ContactName, PayAmt, FavAmt, AccountId, UserId (handler),
-- BusiDate, BranchId, Remark, BillList (picked bills, nowoamt each)}: the money into / out of the account, the contact's
-- debt down by PayAmt + FavAmt, the picked bills written off; what they do not take stays as prepaid (LeftAmt).
api("saveReceivePay", function(p)
	local pay = num(p.BusinessType) == 2
	local s = side(pay)
	local c = contactOf(s, p.ContactId, p.ContactName)
	if c == nil then return fail(pay and "请输入/选择供应商" or "请输入/选择客户") end
	if not given(p.AccountId) then return fail(pay and "请选择付款账户" or "请选择收款账户") end
	local amt = tonumber(p.PayAmt)
	if amt == nil then return fail(pay and "请输入本次实付金额" or "请输入本次实收金额") end
	local fav = round(num(p.FavAmt), 2)
	amt = round(amt, 2)
	if amt == 0 and fav == 0 then return fail("金额不能为0") end
	return transaction(function()
		local id, no = newId(), given(p.ReceiveNo) and p.ReceiveNo or nextBillNo(s.bill)
		local busiDate = given(p.BusiDate) and p.BusiDate or today()
		local row = { [s.key] = id, [s.no] = no, [s.who] = c[s.who], BusiType = s.busi, BusiId = id, BusiNo = no, BusiDate = busiDate,
			[s.should] = 0, [s.cur] = amt, FavAmt = fav, LeftAmt = 0, AccountId = p.AccountId, BranchId = p.BranchId or "",
			OperatorId = p.UserId or "", Remark = p.Remark or "", WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "",
			SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() }
		insert(s.tab, s.key, row)
		local used = writeOff(s, id, p.BillList, "nowoamt")
		if used > amt + fav then refuse("核销金额不能大于合计金额") end
		update(s.tab, s.key, { [s.key] = id, LeftAmt = round(amt + fav - used, 2) })
		addCapital(p.AccountId, pay and -amt or amt, s.busi, id, no, { ConId = c[s.who], ConType = s.conType, BusiDate = busiDate,
			BranchId = p.BranchId, Remark = p.Remark })
		return { IsSuccess = true, Message = "保存成功", Data = { [pay and "paymentid" or "receiveid"] = id, billno = no } }
	end)
end)

-- detailReceivePay {BusinessId, BusinessType 1 receipt / 2 payment}: Data {detail, BillDetail: the bills it wrote off and a
-- summary row (detailtype 1: thiswoamt written off, nowoamt kept as prepaid)}.
api("detailReceivePay", function(p)
	local pay = num(p.BusinessType) == 2
	local s = side(pay)
	local r = queryOne("select r.*, ifnull(i." .. s.name .. ",'') as CName, ifnull(a.AccountName,'') as AName, ifnull(b.BranchName,'') as BName, "
		.. "ifnull(o.UserName,'') as OName, ifnull(u.UserName,'') as UName from " .. s.tab .. " r left join " .. s.info .. " i on r." .. s.who
		.. "=i." .. s.who .. " left join CP_Account a on r.AccountId=a.AccountId left join CP_Branch b on r.BranchId=b.BranchId "
		.. "left join CP_Sys_User o on r.OperatorId=o.UserId left join CP_Sys_User u on r.CreateUserId=u.UserId where r." .. s.key .. "=?",
		{ p.BusinessId or "" })
	if r == nil then return fail(pay and "付款单不存在" or "收款单不存在") end
	local detail = { [pay and "suppliername" or "clientname"] = r.CName, accountname = r.AName, payment = r[s.cur], favamt = r.FavAmt,
		businesscode = r[s.no], detailremark = r.Remark, businessusername = r.OName, createusername = r.UName,
		createdatestring = r.CreateDate, writeback = r.WriteBack, businessdatestring = string.sub(r.BusiDate or "", 1, 10),
		branchname = r.BName, branchid = r.BranchId, [pay and "amtpayment" or "amtReceivables"] = s.debt(r[s.who]) }
	local bills, used = {}, 0
	for _, d in ipairs(query("select d.rowid as RowNo, d.*, b.LeftAmt as BLeft, b.BusiType as BType from " .. s.detail .. " d left join " .. s.tab
		.. " b on d.BillId=b." .. s.key .. " where d." .. s.key .. "=?", { r[s.key] })) do
		local before = debtBefore(s, d)
		bills[#bills + 1] = { billno = d.BusiNo, businesscode = d.BusiNo, busitypestr = s.busiName[num(d.BType)] or "", woamt = before,
			nowoamt = d.WOAmt, thiswoamt = d.WOAmt, leftamt = round(before - num(d.WOAmt), 2), detailtype = 2 }
		used = used + num(d.WOAmt)
	end
	bills[#bills + 1] = { detailtype = 1, thiswoamt = round(used, 2), nowoamt = round(num(r[s.cur]) + num(r.FavAmt) - used, 2) }
	return ok({ detail = detail, BillDetail = bills })
end)

-- queryReceivePayAdd {ReceivePayType 1 client / 2 supplier, ContactId (none: every client's / supplier's), BillType 2 receipts or payments / 3 discounts / else (1,
-- the overdue list's "") the bills that added debt, Keyword, WriteBack, IsAccountPeriod, AccountPeriodDate}: Data {list, total}. The list rows serve both the
-- bills-behind-a-debt list (business*) and the overdue list (Bill*): BusinessType in that screen's codes (2 sale, 3 sale
-- return, 4 receipt, 5 purchase, 6 purchase return, 7 payment). IsAccountPeriod 1 with a client's AccountPeriodDate: its overdue
-- bills, total.currentarrears what is overdue of them.
local addedType = { [1] = 2, [2] = 3, [3] = 5, [4] = 6, [5] = 4, [6] = 7 }
api("queryReceivePayAdd", function(p)
	local pay = num(p.ReceivePayType) == 2
	local s = side(pay)
	local billType = num(p.BillType)
	local where, args = { "r.IsDel=0", "r.WriteBack<>2" }, {}
	if given(p.ContactId) then where[#where + 1] = "r." .. s.who .. "=?" args[#args + 1] = p.ContactId end
	if billType == 2 then where[#where + 1] = "r.BusiType=" .. s.busi
	elseif billType == 3 then where[#where + 1] = "r.FavAmt<>0"
	else where[#where + 1] = "r." .. s.should .. "<>0" end
	if given(p.WriteBack) and num(p.WriteBack) ~= 0 then where[#where + 1] = "r.WriteBack=?" args[#args + 1] = num(p.WriteBack) end
	if given(p.Keyword) then where[#where + 1] = "(r.BusiNo like ? or r.Remark like ?)" args[#args + 1] = like(p.Keyword) args[#args + 1] = like(p.Keyword) end
	if given(p.AccountPeriodDate) then where[#where + 1] = "date(r.BusiDate)<=date(?)" args[#args + 1] = p.AccountPeriodDate end
	local overdue = tostring(p.IsAccountPeriod) == "1" and given(p.AccountPeriodDate) and given(p.ContactId) and not pay
	if overdue then where[#where + 1] = "r.LeftAmt>0 and r.WriteBack=0 and r." .. s.should .. ">0" end
	if not given(p.BillType) then where[#where + 1] = "r.WriteBack=0 and r.LeftAmt<>0" end -- the overdue lists: what each live bill still owes
	if given(p.BusiStartDate) then where[#where + 1] = "date(r.BusiDate)>=date(?)" args[#args + 1] = p.BusiStartDate end
	if given(p.BusiEndDate) then where[#where + 1] = "date(r.BusiDate)<=date(?)" args[#args + 1] = p.BusiEndDate end
	local rows = query("select r.*, cast(julianday('now') - julianday(date(r.BusiDate)) as integer) as Days from " .. s.tab .. " r where "
		.. table.concat(where, " and ") .. " order by r.BusiDate desc, r.CreateDate desc" .. pageClause(p, args), args)
	local list = {}
	for _, r in ipairs(rows) do
		local t = num(r.BusiType)
		local no = r.BusiNo ~= "" and r.BusiNo or r[s.no]
		local shouldAmt = num(r[s.should])
		list[#list + 1] = { businesscode = no, businessdatestring = string.sub(r.BusiDate or "", 1, 10), businessid = r.BusiId,
			businessname = s.busiName[t] or "", businesstype = addedType[t] or t, favamt = r.FavAmt, payment = r[s.cur],
			receivables = shouldAmt ~= 0 and shouldAmt or r[s.cur], writeback = r.WriteBack, businessuserid = r.OperatorId,
			branchid = r.BranchId,
			BillTypeName = s.busiName[t] or "", BillNo = no, BillDate = string.sub(r.BusiDate or "", 1, 10), BillAmt = shouldAmt,
			ReceivedAmt = round(shouldAmt - num(r.LeftAmt), 2), ArrearsAmt = r.LeftAmt, OverdueDays = r.Days, BillType = addedType[t] or t,
			BillId = r.BusiId, WriteBack = r.WriteBack, CreateUserId = r.CreateUserId, BranchId = r.BranchId }
	end
	local contacts = given(p.ContactId) and { { Id = p.ContactId } } or query("select " .. s.who .. " as Id from " .. s.info .. " where IsDel=0")
	local arrears, left = 0, 0
	for _, c in ipairs(contacts) do
		arrears = arrears + s.debt(c.Id)
		left = left + num(queryOne("select ifnull(sum(LeftAmt),0) as L from " .. s.tab .. " where " .. s.who .. "=? and IsDel=0 and WriteBack=0 and "
			.. s.should .. "<>0", { c.Id }).L)
	end
	if overdue then arrears = overdueAmt(p.ContactId, p.AccountPeriodDate) end
	return ok({ list = json.array(list), total = { currentarrears = round(arrears, 2), overduearrears = round(left, 2) }, supplieroffset = 0 })
end)

-- detailReceivePayAmt: one contact's debt in a period, as the contacts list shows it ({list, total}).
api("detailReceivePayAmt", function(p)
	local q = {}
	for k, v in pairs(p) do q[k] = v end
	q.CSId = p.ContactId
	q.ShowNoOverDraft = "1"
	return receivePayList(q)
end)

-- ------------------------------------------------------------------ write-offs (clearance)

local clearanceName = { [1] = "预收冲应收", [2] = "预付冲应付", [3] = "应收冲应付" }

-- clearanceHeaders(woId): the write-off's client and supplier header rows (either may be nil) and its type (1 client only,
-- 2 supplier only, 3 both).
local function clearanceHeaders(woId)
	local c = queryOne("select * from CP_Client_Receive where BusiId=? and BusiType=? and WriteBack<>2 and IsDel=0", { woId, CLEARANCE })
	local s = queryOne("select * from CP_Supplier_Payment where BusiId=? and BusiType=? and WriteBack<>2 and IsDel=0", { woId, CLEARANCE })
	return c, s, (c and s) and 3 or (c and 1 or 2)
end

-- saveClearance {Type 1 预收冲应收 / 2 预付冲应付 / 3 应收冲应付, ClientName, SupplierName, OperatorId, WODate, BranchId, Remark,
-- BillList: JSON text of the picked bills, each with billid, nowoamt and billside 1 / 2}: both sides' bills are written off by
-- the same total; for 3 the client's receivables and the supplier's payables both go down by it.
api("saveClearance", function(p)
	local woType = num(p.Type)
	if clearanceName[woType] == nil then return fail("核销类型不正确") end
	local cs, ss = side(false), side(true)
	local client = woType ~= 2 and contactOf(cs, nil, p.ClientName) or nil
	local supplier = woType ~= 1 and contactOf(ss, nil, p.SupplierName) or nil
	if woType ~= 2 and client == nil then return fail("请输入/选择客户") end
	if woType ~= 1 and supplier == nil then return fail("请输入/选择供应商") end
	local bills = type(p.BillList) == "string" and json.decode(p.BillList ~= "" and p.BillList or "[]") or (p.BillList or {})
	local one, two = {}, {}
	for _, b in ipairs(bills) do
		if tostring(b.billside) == "2" then two[#two + 1] = b else one[#one + 1] = b end
	end
	if #one == 0 or #two == 0 then return fail("请选择要核销的单据") end
	return transaction(function()
		local woId = newId()
		local no = nextBillNo(BillTypes.CLEARANCE)
		local other = dayNo("HXD", "CP_Supplier_Payment", "PaymentNo")
		if other > no then no = other end
		local woDate = given(p.WODate) and p.WODate or today()
		local function header(s, contact, amt)
			local row = { [s.key] = newId(), [s.no] = no, [s.who] = contact[s.who], BusiType = CLEARANCE, BusiId = woId, BusiNo = no,
				BusiDate = woDate, [s.should] = 0, [s.cur] = amt, FavAmt = 0, LeftAmt = 0, BranchId = p.BranchId or "",
				OperatorId = p.OperatorId or "", Remark = p.Remark or "", WriteBack = 0, IsDel = 0, ContactId = session.ContactId or "",
				SOBId = session.SOBId or "", CreateUserId = session.UserId or "", CreateDate = now() }
			insert(s.tab, s.key, row)
			return row[s.key]
		end
		local sumOne, sumTwo
		if woType == 1 then
			local h = header(cs, client, 0)
			sumOne, sumTwo = writeOff(cs, h, one, "nowoamt", "one"), writeOff(cs, h, two, "nowoamt", "two")
		elseif woType == 2 then
			local h = header(ss, supplier, 0)
			sumOne, sumTwo = writeOff(ss, h, one, "nowoamt", "one"), writeOff(ss, h, two, "nowoamt", "two")
		else
			local hc, hs = header(cs, client, 0), header(ss, supplier, 0)
			sumOne, sumTwo = writeOff(cs, hc, one, "nowoamt", "one"), writeOff(ss, hs, two, "nowoamt", "two")
			update(cs.tab, cs.key, { [cs.key] = hc, [cs.cur] = sumOne })
			update(ss.tab, ss.key, { [ss.key] = hs, [ss.cur] = sumTwo })
		end
		if sumOne ~= sumTwo then refuse("核销金额合计必须相等") end
		return { IsSuccess = true, Message = "保存成功", Data = { WOId = woId, BillNo = no } }
	end)
end)

-- clearanceDetails(s, header, sideNo): the bills one side ("one" / "two", kept in the detail Remark) of a write-off took.
local function clearanceDetails(s, header, sideNo)
	local rows = {}
	if header == nil then return rows end
	for _, d in ipairs(query("select d.rowid as RowNo, d.*, b.BusiType as BType, b.LeftAmt as BLeft from " .. s.detail .. " d left join " .. s.tab .. " b on d.BillId=b."
		.. s.key .. " where d." .. s.key .. "=? and d.Remark=?", { header[s.key], sideNo })) do
		local before = debtBefore(s, d)
		rows[#rows + 1] = { billno = d.BusiNo, businesscode = d.BusiNo, busitypestr = s.busiName[num(d.BType)] or "", woamt = before,
			nowoamt = d.WOAmt, thiswoamt = d.WOAmt, leftamt = round(before - num(d.WOAmt), 2), detailtype = 2, billid = d.BillId }
	end
	return rows
end

-- clearanceRow(woId): the write-off as its list and detail show it.
local function clearanceRow(woId)
	local c, s, woType = clearanceHeaders(woId)
	local h = c or s
	if h == nil then return nil end
	local cs, ss = side(false), side(true)
	local one = clearanceDetails(woType == 2 and ss or cs, woType == 2 and s or c, "one")
	local two = clearanceDetails(woType == 1 and cs or ss, woType == 1 and c or s, "two")
	local amt = 0
	for _, r in ipairs(two) do amt = amt + num(r.nowoamt) end
	local names = queryOne("select ifnull((select ClientName from CP_Client_Info where ClientId=?),'') as C, ifnull((select SupplierName from CP_Supplier_Info where SupplierId=?),'') as S, "
		.. "ifnull((select BranchName from CP_Branch where BranchId=?),'') as B, ifnull((select UserName from CP_Sys_User where UserId=?),'') as O, "
		.. "ifnull((select UserName from CP_Sys_User where UserId=?),'') as U",
		{ c and c.ClientId or "", s and s.SupplierId or "", h.BranchId or "", h.OperatorId or "", h.CreateUserId or "" })
	return { businessid = woId, businesscode = h.BusiNo, relatename = names.C ~= "" and names.C or names.S, saleamt = round(amt, 2),
		businessname = clearanceName[woType], billtype = woType, writeback = h.WriteBack,
		businessdatestring = string.sub(h.BusiDate or "", 1, 10), createdatestring = string.sub(h.CreateDate or "", 1, 10),
		createusername = names.U, businessusername = names.O, detailremark = h.Remark, clientname = names.C, suppliername = names.S,
		branchname = names.B, createuserid = h.CreateUserId, businessuserid = h.OperatorId, branchid = h.BranchId,
		billlistone = json.array(one), billlisttwo = json.array(two) }
end

-- queryClearanceList {SearchText, WriteBack, BusiStartDate, BusiEndDate, CSId, CurPage, PageSize}: Data {List}, newest first.
api("queryClearanceList", function(p)
	local where, args = { "BusiType=?", "WriteBack<>2", "IsDel=0" }, { CLEARANCE }
	if given(p.SearchText) then where[#where + 1] = "BusiNo like ?" args[#args + 1] = like(p.SearchText) end
	if given(p.WriteBack) and num(p.WriteBack) ~= 0 then where[#where + 1] = "WriteBack=?" args[#args + 1] = num(p.WriteBack) end
	if given(p.BusiStartDate) then where[#where + 1] = "date(BusiDate)>=date(?)" args[#args + 1] = p.BusiStartDate end
	if given(p.BusiEndDate) then where[#where + 1] = "date(BusiDate)<=date(?)" args[#args + 1] = p.BusiEndDate end
	local cond = table.concat(where, " and ")
	local cargs, all = {}, {}
	if given(p.CSId) then cond = cond .. " and Who=?" end
	local sql = "select BusiId, max(CreateDate) as CreateDate from (select BusiId, CreateDate, ClientId as Who, BusiType, WriteBack, IsDel, BusiNo, BusiDate from CP_Client_Receive "
		.. "union all select BusiId, CreateDate, SupplierId as Who, BusiType, WriteBack, IsDel, BusiNo, BusiDate from CP_Supplier_Payment) where " .. cond
		.. " group by BusiId order by CreateDate desc"
	for _, v in ipairs(args) do all[#all + 1] = v end
	if given(p.CSId) then all[#all + 1] = p.CSId end
	local list = {}
	for _, r in ipairs(query(sql .. pageClause(p, all), all)) do
		local row = clearanceRow(r.BusiId)
		if row then
			row.billlistone, row.billlisttwo = nil, nil
			list[#list + 1] = row
		end
	end
	return ok({ List = json.array(list) })
end)

-- detailClearance {WOId}: Data {detail}.
api("detailClearance", function(p)
	local row = clearanceRow(p.WOId or "")
	if row == nil then return fail("核销单不存在") end
	return ok({ detail = row })
end)

-- removeClearance {WOId}: voids the write-off: its bills get back what it took; for 应收冲应付 the debts come back.
api("removeClearance", function(p)
	local c, s = clearanceHeaders(p.WOId or "")
	if c == nil and s == nil then return fail("核销单不存在") end
	if num((c or s).WriteBack) ~= 0 then return fail("该核销单已作废") end
	return transaction(function()
		for _, pair in ipairs({ { side(false), c }, { side(true), s } }) do
			local sd, h = pair[1], pair[2]
			if h then
				for _, d in ipairs(query("select * from " .. sd.detail .. " where " .. sd.key .. "=?", { h[sd.key] })) do
					local b = queryOne("select LeftAmt from " .. sd.tab .. " where " .. sd.key .. "=?", { d.BillId })
					if b then update(sd.tab, sd.key, { [sd.key] = d.BillId, LeftAmt = round(num(b.LeftAmt) + num(d.WOAmt), 2) }) end
				end
				local mirror = newId()
				update(sd.tab, sd.key, { [sd.key] = h[sd.key], WriteBack = 1, WriteBackId = mirror })
				local m = {}
				for k, v in pairs(h) do m[k] = v end
				m[sd.key], m.WriteBack, m.WriteBackId, m[sd.cur], m.CreateDate = mirror, 2, h[sd.key], -num(h[sd.cur]), now()
				insert(sd.tab, sd.key, m)
			end
		end
		return { IsSuccess = true, Message = "作废成功" }
	end)
end)

-- ------------------------------------------------------------------ handlers (经手人)

-- queryUserDropDownList {SearchKey, BranchId, ShowLock, CurPage, PageSize}: the account's users to pick as a bill's handler
-- (UserId, UserName, BranchId, BranchName): those of the branch (or of no branch) when one is given, locked ones only with
-- ShowLock; a search text matches the name or the phone.
api("queryUserDropDownList", function(p)
	local where, args = { "ifnull(u.isDel,'0')<>'1'" }, {}
	if tostring(p.ShowLock) ~= "true" and tostring(p.ShowLock) ~= "1" then where[#where + 1] = "ifnull(u.UserState,1)<>0" end
	if given(p.BranchId) then
		where[#where + 1] = "ifnull(u.BranchId,'') in (?,'')"
		args[#args + 1] = p.BranchId
	end
	if given(p.SearchKey) then
		where[#where + 1] = "(u.UserName like ? or u.UserPhone like ?)"
		args[#args + 1] = like(p.SearchKey)
		args[#args + 1] = like(p.SearchKey)
	end
	return ok(json.array(query("select u.UserId, ifnull(u.UserName,'') as UserName, ifnull(u.BranchId,'') as BranchId, ifnull(b.BranchName,'') as BranchName "
		.. "from CP_Sys_User u left join CP_Branch b on b.BranchId = u.BranchId where " .. table.concat(where, " and ")
		.. " order by u.IsAdmin desc, u.CreateDate" .. pageClause(p, args), args)))
end)

-- getLastMoneyRecord {CompanyId}: the main screen's 最近新增 hints: Data {SaleAmt (the latest sale), BuyAmt (the latest
-- purchase), FundsFlow {BusiName, LastAmt} (the latest money in or out)}, each only when there is one.
api("getLastMoneyRecord", function(p)
	local data = {}
	local sale = queryOne("select SaleAmt from CP_Sale where IsDel=0 and WriteBack=0 order by CreateDate desc limit 1")
	if sale then data.SaleAmt = sale.SaleAmt end
	local buy = queryOne("select BuyAmt from CP_Buy where IsDel=0 and WriteBack=0 order by CreateDate desc limit 1")
	if buy then data.BuyAmt = buy.BuyAmt end
	local flow = queryOne("select BusiName, ifnull(InAmt, OutAmt) as LastAmt from V_CP_AccountAmtDetail where IsDel=0 and WriteBack=0 " ..
		"order by CreateDate desc limit 1")
	if flow then data.FundsFlow = flow end
	return ok(data)
end)

-- queryReceivePayState: Data {IsOverDue}: whether a client with its account period on owes overdue bills.
api("queryReceivePayState", function(p)
	for _, a in ipairs(query("select CSId from CP_AccountPeriod where IsDel = 0 and IsOpenAP = 1 and CSType = 1", {})) do
		if overdueAmt(a.CSId, accountPeriodDate(a.CSId)) > 0 then return ok({ IsOverDue = true }) end
	end
	return ok({ IsOverDue = false })
end)
