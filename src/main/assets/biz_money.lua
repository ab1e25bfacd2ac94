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
	return ok(query("select ProjectId, ProjectName, ProjectType, IsSys, OrderNo, ifnull(Remark,'') as Remark from CP_InComeAndPay_Project where IsDel=0 and ProjectType=? order by IsSys desc, OrderNo, CreateDate"
		.. pageClause(p, args), args))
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

-- queryIncomePayList {ProjectType, WriteBack ("0" live only), Remark, ProjectId, BranchId, AccountId, OperatorId, CreateUserId,
-- BusiStartDate, BusiEndDate, CreateStartDate, CreateEndDate, CurPage, PageSize}: the records, newest first; each row
-- carries TotalAmt, the sum of the live records the filters find.
api("queryIncomePayList", function(p)
	local where, args = { "a.IsDel=0", "a.WriteBack<>2", "a.ProjectType=?" }, { num(p.ProjectType) }
	local function add(cond, v)
		where[#where + 1] = cond
		args[#args + 1] = v
	end
	if given(p.WriteBack) then add("a.WriteBack=?", num(p.WriteBack)) end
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
	return ok(rows)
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
	return ok(query(tranSelect .. " where " .. table.concat(where, " and ") .. " order by t.OutDate desc, t.CreateDate desc"
		.. pageClause(p, args), args))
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
