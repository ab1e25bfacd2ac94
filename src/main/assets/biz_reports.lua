-- Reports: purchases, sales, stock state and running, profit, the business state report and the employees'
-- sales, worked out from the account's bills. Only live bills count (IsDel 0, WriteBack 0: a voided bill is
-- marked WriteBack 1). Dates are compared by their leading part, so "2026", "2026-12" and "2026-12-17" all
-- work as a StartDate or EndDate.

local function text(v)
	if v == nil or v == json.null then return "" end
	return tostring(v)
end

local function list(rows)
	return json.array(rows or {})
end

-- period(column, p, where, args): keeps the rows whose date column lies between p.StartDate and p.EndDate
-- (either may be empty); refuses a range that ends before it starts.
local function period(column, p, where, args)
	local s, e = text(p.StartDate), text(p.EndDate)
	if s ~= "" and e ~= "" and #s == #e and s > e then refuse("开始日期不能晚于结束日期") end
	if s ~= "" then
		where[#where + 1] = "substr(" .. column .. ",1," .. #s .. ")>=?"
		args[#args + 1] = s
	end
	if e ~= "" then
		where[#where + 1] = "substr(" .. column .. ",1," .. #e .. ")<=?"
		args[#args + 1] = e
	end
end

-- scope(alias, p, where, args): the branch and warehouse filters of the report screens; a bill of no branch (a warehouse of
-- no store) counts for every branch.
local function scope(alias, p, where, args)
	if text(p.BranchId) ~= "" then
		where[#where + 1] = "ifnull(" .. alias .. ".BranchId,'') in (?,'')"
		args[#args + 1] = p.BranchId
	end
	if text(p.WarehouseId) ~= "" then
		where[#where + 1] = alias .. ".WarehouseId=?"
		args[#args + 1] = p.WarehouseId
	end
end

-- like(columns, keyword, where, args): the keyword in any of the columns.
local function like(columns, keyword, where, args)
	keyword = text(keyword):match("^%s*(.-)%s*$")
	if keyword == "" then return end
	local parts = {}
	for _, c in ipairs(columns) do
		parts[#parts + 1] = "ifnull(" .. c .. ",'') like ?"
		args[#args + 1] = "%" .. keyword .. "%"
	end
	where[#where + 1] = "(" .. table.concat(parts, " or ") .. ")"
end

local function whereClause(where)
	if #where == 0 then return "" end
	return " where " .. table.concat(where, " and ")
end

local function page(rows, p)
	local pageNo, size = tonumber(p.CurPage), tonumber(p.PageSize)
	if not pageNo or not size then return list(rows) end
	local out = {}
	for i = (pageNo - 1) * size + 1, math.min(#rows, pageNo * size) do out[#out + 1] = rows[i] end
	return list(out)
end

local function withArg(args, value)
	local out = {}
	for i, a in ipairs(args) do out[i] = a end
	out[#out + 1] = value
	return out
end

-- fraction(part, total): part's share of total as a fraction (0.25 for a quarter), as the profit rows show it.
local function fraction(part, total)
	if num(total) == 0 then return "0" end
	return tostring(round(num(part) / num(total), 4))
end

-- share(part, total): the same as a percentage number (25 for a quarter).
local function share(part, total)
	if num(total) == 0 then return "0" end
	return tostring(round(num(part) * 100 / num(total), 2))
end

-- The lines of live sales (BillType 0) and sale returns (BillType 1); Sign is 1 for a sale and -1 for a return,
-- BaseCount the count in the product's main unit and Cost the cost of one main unit.
local saleLines = [[select 0 as BillType, 1 as Sign, a.SaleId as BillId, a.SaleNo as BillNo, a.SaleDate as BillTime,
	a.ClientId, a.SaleUserId as UserId, a.CreateUserId, a.OperatorId, a.BranchId, a.WarehouseId, a.WriteBack, a.Remark,
	a.DisCountAmt as DiscountAmt, d.ProductId, d.ProductUnit as UnitName, d.SaleCount as Count, d.SaleCount * d.UnitRatio as BaseCount,
	d.SalePrice as Price, d.SaleAmt as Amt, d.TaxAmt, d.CostPrice
	from CP_Sale a inner join CP_Sale_Detail d on d.SaleId = a.SaleId where a.IsDel = 0 and a.WriteBack = 0
	union all
	select 1, -1, a.ReturnId, a.ReturnNo, a.ReturnDate, a.ClientId, a.ReturnUser, a.CreateUserId, a.ReturnUser, a.BranchId,
	a.WarehouseId, a.WriteBack, a.Remark, 0, d.ProductId, d.ProductUnit, d.ReturnCount, d.ReturnCount * d.UnitRatio,
	d.ReturnPrice, d.ReturnAmt, d.TaxAmt, 0
	from CP_Sale_Return a inner join CP_Sale_Return_Detail d on d.ReturnId = a.ReturnId where a.IsDel = 0 and a.WriteBack = 0]]

-- The lines of live purchases (BillType 1) and purchase returns (BillType 2), the same way.
local buyLines = [[select 1 as BillType, 1 as Sign, a.BuyId as BillId, a.BuyNo as BillNo, a.BuyDate as BillTime, a.SupplierId,
	a.BuyUserId as UserId, a.OperatorId, a.BranchId, a.WarehouseId, a.WriteBack, a.Remark, d.ProductId, d.ProductUnit as UnitName,
	d.BuyCount as Count, d.BuyCount * d.UnitRatio as BaseCount, d.BuyPrice as Price, d.BuyAmt as Amt, d.TaxAmt
	from CP_Buy a inner join CP_Buy_Detail d on d.BuyId = a.BuyId where a.IsDel = 0 and a.WriteBack = 0
	union all
	select 2, -1, a.ReturnId, a.ReturnNo, a.ReturnDate, a.SupplierId, a.ReturnUser, a.ReturnUser, a.BranchId, a.WarehouseId,
	a.WriteBack, a.Remark, d.ProductId, d.ProductUnit, d.ReturnCount, d.ReturnCount * d.UnitRatio, d.ReturnPrice, d.ReturnAmt, d.TaxAmt
	from CP_Buy_Return a inner join CP_Buy_Return_Detail d on d.ReturnId = a.ReturnId where a.IsDel = 0 and a.WriteBack = 0]]

-- The cost of one main unit of a sold line: the line's own cost, else the product's cost, else its buying price.
local unitCost = "coalesce(nullif(l.CostPrice,0), nullif(p.CostPrice,0), p.BuyPrice, 0)"
local saleProfit = "l.Sign * (l.Amt - l.BaseCount * " .. unitCost .. ")"

local productColumns = "p.ProductId, ifnull(p.ProductCode,'') as ProductCode, ifnull(p.ProductName,'') as ProductName, " ..
	"ifnull(p.ProductForm,'') as ProductForm, ifnull(p.ProductImg,'') as ProductImg, ifnull(p.PropertyText,'') as PropertyText, " ..
	"ifnull(p.BarCode,'') as BarCode, ifnull((select UnitName from CP_UnitSetting where UnitId = p.ProductUnit), ifnull(p.ProductUnit,'')) as UnitName, " ..
	"ifnull((select IsDecimal from CP_UnitSetting where UnitId = p.ProductUnit), 0) as IsDecimal"

-- ---------------------------------------------------------------- 进货报表

-- queryProductBuyReport {StartDate, EndDate, BranchId, WarehouseId}: Data {BuyObj {buytotal, buyamt}, and when anything
-- was bought, ProductObj {productname, buyamt} and SupplierObj {suppliername, buyamt}, the largest of each}.
api("queryProductBuyReport", function(p)
	local where, args = { "l.Sign = 1" }, {}
	period("l.BillTime", p, where, args)
	scope("l", p, where, args)
	local from = " from (" .. buyLines .. ") l left join CP_Product_Info p on p.ProductId = l.ProductId " ..
		"left join CP_Supplier_Info s on s.SupplierId = l.SupplierId" .. whereClause(where)
	local total = queryOne("select ifnull(sum(l.BaseCount),0) as Cnt, ifnull(sum(l.Amt),0) as Amt" .. from, args)
	local data = { BuyObj = { buytotal = round(total.Cnt), buyamt = round(total.Amt) } }
	local product = queryOne("select p.ProductName, sum(l.Amt) as Amt" .. from .. " group by l.ProductId order by Amt desc limit 1", args)
	if product then
		local supplier = queryOne("select s.SupplierName, sum(l.Amt) as Amt" .. from .. " group by l.SupplierId order by Amt desc limit 1", args)
		data.ProductObj = { productname = text(product.ProductName), buyamt = round(product.Amt) }
		data.SupplierObj = { suppliername = text(supplier.SupplierName), buyamt = round(supplier.Amt) }
	end
	return ok(data)
end)

-- queryBuyReportListData {ClassId, BranchId, WarehouseId, StartDate, EndDate, Keyword, CurPage, PageSize, ReportType}:
-- ReportType "1" Data {ProductList} by product, "0" Data {SupplierList} by supplier (ClassId: product / supplier class).
api("queryBuyReportListData", function(p)
	local where, args = {}, {}
	period("l.BillTime", p, where, args)
	scope("l", p, where, args)
	local sums = "sum(case when l.Sign = 1 then l.BaseCount else 0 end) as BuyCount, sum(case when l.Sign = 1 then l.Amt else 0 end) as BuyAmt, " ..
		"sum(case when l.Sign = -1 then l.BaseCount else 0 end) as ReturnCount, sum(case when l.Sign = -1 then l.Amt else 0 end) as ReturnAmt, " ..
		"sum(l.Sign * l.TaxAmt) as TaxAmt"
	if text(p.ReportType) == "0" then
		if text(p.ClassId) ~= "" then where[#where + 1] = "s.ClassId=?"; args[#args + 1] = p.ClassId end
		like({ "s.SupplierName", "s.SupplierCode" }, p.Keyword, where, args)
		local rows = query("select l.SupplierId, ifnull(s.SupplierName,'') as SupplierName, " .. sums .. " from (" .. buyLines ..
			") l left join CP_Supplier_Info s on s.SupplierId = l.SupplierId" .. whereClause(where) ..
			" group by l.SupplierId order by BuyAmt desc", args)
		for _, r in ipairs(rows) do
			r.TotalBuyCount = round(r.BuyCount)
			r.BuyAverage = r.BuyCount ~= 0 and round(r.BuyAmt / r.BuyCount, 2) or 0
			r.TotalAmt = round(r.BuyAmt - r.ReturnAmt)
			r.UnitName = ""
		end
		return ok({ SupplierList = page(rows, p) })
	end
	if text(p.ClassId) ~= "" then where[#where + 1] = "p.ClassId=?"; args[#args + 1] = p.ClassId end
	like({ "p.ProductName", "p.ProductCode", "p.ProductForm", "p.PropertyText" }, p.Keyword, where, args)
	local rows = query("select " .. productColumns .. ", '' as UnitId, " .. sums .. " from (" .. buyLines ..
		") l left join CP_Product_Info p on p.ProductId = l.ProductId" .. whereClause(where) ..
		" group by l.ProductId order by BuyAmt desc", args)
	for _, r in ipairs(rows) do
		r.BuyAverage = r.BuyCount ~= 0 and round(r.BuyAmt / r.BuyCount, 2) or 0
		r.TotalAmt = round(r.BuyAmt - r.ReturnAmt)
	end
	return ok({ ProductList = page(rows, p) })
end)

-- queryProductBuyDetailReport {DetailType, ProductId, SupplierId, BranchId, WarehouseId, StartDate, EndDate, CurPage, PageSize}:
-- Data {BillList}: DetailType "1" the product's purchase and return lines, "0" the supplier's bills (one row each).
api("queryProductBuyDetailReport", function(p)
	local where, args = {}, {}
	local bySupplier = text(p.DetailType) == "0"
	if bySupplier then
		if text(p.SupplierId) == "" then return fail("请选择供应商") end
		where[#where + 1] = "l.SupplierId=?"; args[#args + 1] = p.SupplierId
	else
		if text(p.ProductId) == "" then return fail("请选择商品") end
		where[#where + 1] = "l.ProductId=?"; args[#args + 1] = p.ProductId
	end
	period("l.BillTime", p, where, args)
	scope("l", p, where, args)
	local sql = "select l.BillId, l.BillNo, l.BillType, l.WriteBack, substr(l.BillTime,1,10) as BillDate, l.BillTime, " ..
		(bySupplier and "sum(l.Amt) as Amt, sum(l.BaseCount) as Count, 0 as Price, " or "l.Amt, l.Count, l.Price, ") ..
		"ifnull(u.UserName,'') as OperatorName, ifnull(b.BranchName,'') as BranchName, ifnull(w.WarehouseName,'') as WarehouseName " ..
		"from (" .. buyLines .. ") l left join CP_Sys_User u on u.UserId = l.OperatorId left join CP_Branch b on b.BranchId = l.BranchId " ..
		"left join cp_warehouse w on w.WarehouseId = l.WarehouseId" .. whereClause(where) ..
		(bySupplier and " group by l.BillType, l.BillId" or "") .. " order by l.BillTime desc"
	return ok({ BillList = page(query(sql, args), p) })
end)

-- ---------------------------------------------------------------- 销售报表

local function saleFrom(p, where, args)
	period("l.BillTime", p, where, args)
	scope("l", p, where, args)
	return " from (" .. saleLines .. ") l left join CP_Product_Info p on p.ProductId = l.ProductId " ..
		"left join CP_Client_Info c on c.ClientId = l.ClientId" .. whereClause(where)
end

-- queryProductSaleReport {StartDate, EndDate, BranchId, WarehouseId}: Data {SaleObj {salesitems (the sale bills), salesmoney, salesgrossprofit,
-- productname, productsalesmoney, clientname, clientsalesmoney}} (the best product and client by sales; empty names when none).
api("queryProductSaleReport", function(p)
	local where, args = {}, {}
	local from = saleFrom(p, where, args)
	local total = queryOne("select count(distinct case when l.Sign = 1 then l.BillId end) as Cnt, ifnull(sum(l.Sign * l.Amt),0) as Amt, ifnull(sum(" ..
		saleProfit .. "),0) as Profit" .. from, args)
	local obj = { salesitems = round(total.Cnt), salesmoney = round(total.Amt), salesgrossprofit = round(total.Profit),
		productname = "", productsalesmoney = 0, clientname = "", clientsalesmoney = 0 }
	local product = queryOne("select p.ProductName, sum(l.Sign * l.Amt) as Amt" .. from .. " group by l.ProductId order by Amt desc limit 1", args)
	local client = queryOne("select c.ClientName, sum(l.Sign * l.Amt) as Amt" .. from .. " group by l.ClientId order by Amt desc limit 1", args)
	if product then
		obj.productname, obj.productsalesmoney = text(product.ProductName), round(product.Amt)
		obj.clientname, obj.clientsalesmoney = text(client.ClientName), round(client.Amt)
	end
	return ok({ SaleObj = obj })
end)

-- queryProductSaleListReport {ClassId, BranchId, WarehouseId, StartDate, EndDate, Keyword, CurPage, PageSize, ReportType}:
-- Data {DataList}: ReportType "0" by product (ClassId a product class), "1" by client (ClassId a client class).
api("queryProductSaleListReport", function(p)
	local where, args = {}, {}
	local byClient = text(p.ReportType) == "1"
	if text(p.ClassId) ~= "" then where[#where + 1] = (byClient and "c" or "p") .. ".ClassId=?"; args[#args + 1] = p.ClassId end
	if byClient then
		like({ "c.ClientName", "c.ClientCode" }, p.Keyword, where, args)
	else
		like({ "p.ProductName", "p.ProductCode", "p.ProductForm", "p.PropertyText" }, p.Keyword, where, args)
	end
	local sums = "sum(case when l.Sign = 1 then l.BaseCount else 0 end) as SaleCount, sum(case when l.Sign = 1 then l.Amt else 0 end) as SaleAmt, " ..
		"sum(case when l.Sign = -1 then l.BaseCount else 0 end) as ReturnCount, sum(case when l.Sign = -1 then l.Amt else 0 end) as ReturnAmt, " ..
		"sum(l.Sign * l.TaxAmt) as TaxAmt, sum(" .. saleProfit .. ") as SaleProfit"
	local from = saleFrom(p, where, args)
	local rows
	if byClient then
		rows = query("select l.ClientId, ifnull(c.ClientName,'') as ClientName, " .. sums .. from .. " group by l.ClientId order by SaleAmt desc", args)
	else
		rows = query("select " .. productColumns .. ", '' as WarehouseName, '' as BranchName, " .. sums .. from ..
			" group by l.ProductId order by SaleAmt desc", args)
	end
	for _, r in ipairs(rows) do
		r.ClientSaleCount = round(r.SaleCount - r.ReturnCount)
		r.SaleAverage = r.SaleCount ~= 0 and round(r.SaleAmt / r.SaleCount, 2) or 0
		r.SaleProfit = round(r.SaleProfit)
		r.SaleProfitRate = share(r.SaleProfit, r.SaleAmt - r.ReturnAmt)
		if byClient then r.UnitName = "" end
	end
	return ok({ DataList = page(rows, p) })
end)

-- queryProductSaleDetailReport {DetailType, ProductId, ClientId, Keyword, BranchId, WarehouseId, StartDate, EndDate, CurPage,
-- PageSize}: Data {BillList}, the sale and return lines of a product (DetailType "0") or of a client ("1").
api("queryProductSaleDetailReport", function(p)
	local where, args = {}, {}
	if text(p.DetailType) == "1" then
		if text(p.ClientId) == "" then return fail("请选择客户") end
		where[#where + 1] = "l.ClientId=?"; args[#args + 1] = p.ClientId
	else
		if text(p.ProductId) == "" then return fail("请选择商品") end
		where[#where + 1] = "l.ProductId=?"; args[#args + 1] = p.ProductId
	end
	like({ "l.BillNo", "c.ClientName", "p.ProductName" }, p.Keyword, where, args)
	local from = saleFrom(p, where, args)
	local rows = query("select l.BillId, l.BillNo, l.BillType, l.WriteBack, substr(l.BillTime,1,10) as BillDate, l.BillTime, " ..
		"ifnull(c.ClientName,'') as ClientName, ifnull(p.ProductName,'') as ProductName, " ..
		"ifnull((select UnitName from CP_UnitSetting where UnitId = l.UnitName), ifnull(l.UnitName,'')) as UnitName, l.Count, " ..
		"l.Price, l.Amt, " .. saleProfit .. " as Profit, ifnull(l.Remark,'') as Remark, ifnull(l.CreateUserId,'') as CreateUserId, " ..
		"ifnull(l.OperatorId,'') as OperatorId" .. from .. " order by l.BillTime desc", args)
	for _, r in ipairs(rows) do r.Profit = round(r.Profit) end
	return ok({ BillList = page(rows, p) })
end)

-- The days (or months) a chart shows for StartDate: 7 days up to a day, the days of a month, the months of a year.
local function chartPoints(startDate)
	local points = {}
	local y, m, d = startDate:match("^(%d%d%d%d)%-?(%d*)%-?(%d*)")
	if not y then return points end
	y, m, d = tonumber(y), tonumber(m), tonumber(d)
	if d then
		local t = os.time({ year = y, month = m, day = d, hour = 12 })
		for i = 6, 0, -1 do points[#points + 1] = os.date("%Y-%m-%d", t - i * 86400) end
	elseif m then
		local days = os.date("*t", os.time({ year = m == 12 and y + 1 or y, month = m == 12 and 1 or m + 1, day = 0, hour = 12 })).day
		for i = 1, days do points[#points + 1] = string.format("%04d-%02d-%02d", y, m, i) end
	else
		for i = 1, 12 do points[#points + 1] = string.format("%04d-%02d", y, i) end
	end
	return points
end

-- salesBy(points, p, extra, extraArgs): {datestring, saleamt} for each point, from the live sale lines.
local function salesBy(points, p, extra, extraArgs)
	local out = {}
	for _, point in ipairs(points) do
		local where, args = { "substr(l.BillTime,1," .. #point .. ")=?" }, { point }
		for _, w in ipairs(extra or {}) do where[#where + 1] = w end
		for _, a in ipairs(extraArgs or {}) do args[#args + 1] = a end
		scope("l", { BranchId = p.BranchId }, where, args)
		local row = queryOne("select ifnull(sum(l.Sign * l.Amt),0) as Amt from (" .. saleLines .. ") l" .. whereClause(where), args)
		out[#out + 1] = { datestring = point, saleamt = round(row.Amt) }
	end
	return list(out)
end

-- queryProductSaleChartReport {ProductId, StartDate, EndDate, BranchId, WarehouseId}: Data {DataList {datestring, saleamt}}, the
-- product's sales on each day of the period (at most the last 31 days of it; the last 7 days up to EndDate without a StartDate).
api("queryProductSaleChartReport", function(p)
	if text(p.ProductId) == "" then return fail("请选择商品") end
	local last = text(p.EndDate) ~= "" and text(p.EndDate):sub(1, 10) or today()
	local points = chartPoints(last)
	if text(p.StartDate) ~= "" and #text(p.StartDate) >= 10 then
		points = {}
		local y, m, d = last:match("^(%d+)-(%d+)-(%d+)")
		local t = os.time({ year = tonumber(y), month = tonumber(m), day = tonumber(d), hour = 12 })
		for i = 30, 0, -1 do
			local day = os.date("%Y-%m-%d", t - i * 86400)
			if day >= text(p.StartDate):sub(1, 10) then points[#points + 1] = day end
		end
	end
	return ok({ DataList = salesBy(points, p, { "l.ProductId=?" }, { p.ProductId }) })
end)

-- ---------------------------------------------------------------- 员工业绩

-- The sales of each employee (the sale's salesman) in the period: UserId, EmployeeName, BranchName, SaleAmt (sales), ReturnAmt,
-- SaleCount (net count), SaleProfit, DiscountAmt.
local function employeeRows(p)
	local where, args = {}, {}
	local from = saleFrom(p, where, args)
	local rows = query("select ifnull(l.UserId,'') as UserId, sum(case when l.Sign = 1 then l.Amt else 0 end) as SaleAmt, " ..
		"sum(case when l.Sign = -1 then l.Amt else 0 end) as ReturnAmt, sum(l.Sign * l.BaseCount) as SaleCount, sum(" .. saleProfit ..
		") as SaleProfit" .. from .. " group by l.UserId order by SaleAmt desc", args)
	for _, r in ipairs(rows) do
		local user = queryOne("select UserName, BranchId from CP_Sys_User where UserId=?", { r.UserId })
		r.EmployeeName = user and text(user.UserName) or r.UserId
		local branch = user and queryOne("select BranchName from CP_Branch where BranchId=?", { user.BranchId })
		r.BranchName = branch and text(branch.BranchName) or ""
		local dwhere, dargs = { "IsDel=0", "WriteBack=0", "SaleUserId=?" }, { r.UserId }
		period("SaleDate", p, dwhere, dargs)
		scope("CP_Sale", { BranchId = p.BranchId }, dwhere, dargs)
		r.DiscountAmt = round(queryOne("select ifnull(sum(DisCountAmt),0) as Amt from CP_Sale" .. whereClause(dwhere), dargs).Amt)
		r.SaleAmt, r.ReturnAmt = round(r.SaleAmt), round(r.ReturnAmt)
		r.SaleCount, r.SaleProfit = round(r.SaleCount), round(r.SaleProfit)
		r.UserType = "0"
	end
	return rows
end

-- queryEmployeePerformanceReportData {StartDate, EndDate, Keyword, BranchId, CurPage, PageSize}: Data {StaffList (each with its
-- Percent of all sales), ShowPercent, SaleAmt, SaleCount, SalePro, TopList (the best five {saleamt, employename})}.
api("queryEmployeePerformanceReportData", function(p)
	local rows = employeeRows(p)
	local amt, cnt, pro, top = 0, 0, 0, {}
	for _, r in ipairs(rows) do amt, cnt, pro = amt + r.SaleAmt, cnt + r.SaleCount, pro + r.SaleProfit end
	local keyword = text(p.Keyword)
	local staff = {}
	for i, r in ipairs(rows) do
		r.Percent = share(r.SaleAmt, amt)
		if i <= 5 then top[#top + 1] = { saleamt = r.SaleAmt, employename = r.EmployeeName } end
		if keyword == "" or r.EmployeeName:find(keyword, 1, true) then staff[#staff + 1] = r end
	end
	return ok({ StaffList = page(staff, p), ShowPercent = true, SaleAmt = round(amt), SaleCount = round(cnt), SalePro = round(pro),
		TopList = list(top) })
end)

-- queryEmployeePerformanceDetailReport {EmployeeId, StartDate, EndDate, Keyword, BranchId, CurPage, PageSize}: Data {BillList}, the
-- employee's sale and return bills (one row each: its client, count and amount).
api("queryEmployeePerformanceDetailReport", function(p)
	if text(p.EmployeeId) == "" then return fail("请选择员工") end
	local where, args = { "ifnull(l.UserId,'')=?" }, { p.EmployeeId }
	like({ "l.BillNo", "c.ClientName" }, p.Keyword, where, args)
	local from = saleFrom(p, where, args)
	local rows = query("select l.BillId, l.BillNo, l.BillType, l.WriteBack, substr(l.BillTime,1,10) as BillDate, l.BillTime, " ..
		"ifnull(c.ClientName,'') as ClientName, sum(l.Amt) as Amt, sum(l.BaseCount) as Count, '' as UnitName" .. from ..
		" group by l.BillType, l.BillId order by l.BillTime desc", args)
	return ok({ BillList = page(rows, p) })
end)

-- ---------------------------------------------------------------- 库存

-- Every stock movement the ledger records (each changeStock of a bill), oldest first: {Id, BillTime, RefBillType (1 进货 2 进货退货
-- 3 销售 4 销售退货 5 盘点 7 调拨 8 借入 9 借出 10 借入归还 11 借出归还; an in/out record carries its bill's type), OperateType (its
-- name), RelatedId, RelatedNo, ProductId, WarehouseId, BranchId, Qty (signed, main unit), OperatorId, WriteBack, Remark, OperateFlag
-- (1 an in record, 2 an out record, else 0), InfoId (the in/out record's id)}. A bill whose goods wait for in/out records
-- (IsRealTimeIO 0) moves nothing itself; a finished count (TakingStatus 2 or 3) moves the difference.
local movementSql = [[select * from (
	select d.Id, a.BuyDate as BillTime, 1 as RefBillType, '进货单' as OperateType, a.BuyId as RelatedId, a.BuyNo as RelatedNo, d.ProductId,
		a.WarehouseId, a.BranchId, d.BuyCount * d.UnitRatio as Qty, a.OperatorId, a.WriteBack, a.Remark, 0 as OperateFlag, '' as InfoId
		from CP_Buy a inner join CP_Buy_Detail d on d.BuyId = a.BuyId where a.IsDel = 0 and a.WriteBack = 0 and a.IsRealTimeIO = 1
	union all select d.Id, a.ReturnDate, 2, '进货退货单', a.ReturnId, a.ReturnNo, d.ProductId, a.WarehouseId, a.BranchId,
		-d.ReturnCount * d.UnitRatio, a.ReturnUser, a.WriteBack, a.Remark, 0, ''
		from CP_Buy_Return a inner join CP_Buy_Return_Detail d on d.ReturnId = a.ReturnId where a.IsDel = 0 and a.WriteBack = 0 and a.IsRealTimeIO = 1
	union all select d.Id, a.SaleDate, 3, '销售单', a.SaleId, a.SaleNo, d.ProductId, a.WarehouseId, a.BranchId,
		-d.SaleCount * d.UnitRatio, a.OperatorId, a.WriteBack, a.Remark, 0, ''
		from CP_Sale a inner join CP_Sale_Detail d on d.SaleId = a.SaleId where a.IsDel = 0 and a.WriteBack = 0 and a.IsRealTimeIO = 1
	union all select d.Id, a.ReturnDate, 4, '销售退货单', a.ReturnId, a.ReturnNo, d.ProductId, a.WarehouseId, a.BranchId,
		d.ReturnCount * d.UnitRatio, a.ReturnUser, a.WriteBack, a.Remark, 0, ''
		from CP_Sale_Return a inner join CP_Sale_Return_Detail d on d.ReturnId = a.ReturnId where a.IsDel = 0 and a.WriteBack = 0 and a.IsRealTimeIO = 1
	union all select d.Id, a.IODate, case a.BusiType when 3 then 1 when 4 then 2 when 1 then 3 else 4 end,
		case a.IOType when 0 then '入库单' else '出库单' end, a.BusiId, a.IONo, d.ProductId, a.WarehouseId, a.BranchId,
		case a.IOType when 0 then d.IOCount else -d.IOCount end, a.HandlerId, a.WriteBack, a.Remark, a.IOType + 1, a.IOId
		from CP_Warehouse_IO a inner join CP_Warehouse_IO_Detail d on d.IOId = a.IOId where a.IsDel = 0 and a.WriteBack = 0
	union all select d.TakId, a.TakingDate, 5, '盘点单', a.TakBillId, a.TakBillNo, d.ProductId, a.WarehouseId, a.BranchId,
		d.TakRealCount - d.TakSaveCount, a.OperatorId, a.WriteBack, a.BillRemark, 0, ''
		from CP_Inv_TakBill a inner join CP_Inv_Taking d on d.TakBillId = a.TakBillId where a.IsDel = 0 and a.WriteBack = 0 and a.TakingStatus <> 1
	union all select d.Id || '-out', a.TranDate, 7, '调拨单', a.TranId, a.TranNo, d.ProductId, a.OutWareHouseId, a.BranchId,
		-d.TranCount * d.UnitRatio, a.OperatorId, a.WriteBack, a.Remark, 0, ''
		from cp_transfer a inner join cp_transfer_detail d on d.TranId = a.TranId where a.IsDel = 0 and a.WriteBack = 0
	union all select d.Id || '-in', a.TranDate, 7, '调拨单', a.TranId, a.TranNo, d.ProductId, a.InWareHouseId, a.BranchId,
		d.TranCount * d.UnitRatio, a.OperatorId, a.WriteBack, a.Remark, 0, ''
		from cp_transfer a inner join cp_transfer_detail d on d.TranId = a.TranId where a.IsDel = 0 and a.WriteBack = 0
	union all select d.Id, a.LendDate, case a.LendType when 1 then 8 else 9 end, case a.LendType when 1 then '借入单' else '借出单' end,
		a.LendId, a.LendNo, d.ProductId, ifnull(nullif(d.WarehouseId,''), a.WarehouseId), a.BranchId,
		case a.LendType when 1 then d.LendCount else -d.LendCount end, a.LendUser, a.WriteBack, a.LendRemark, 0, ''
		from cp_lend a inner join cp_Lend_detail d on d.LendId = a.LendId where a.IsDel = 0 and a.WriteBack = 0 and ifnull(d.IsDel,0) = 0
	union all select d.Id, a.ReturnDate, case a.LendType when 1 then 10 else 11 end, case a.LendType when 1 then '借入归还单' else '借出归还单' end,
		a.ReturnId, a.ReturnNo, d.ProductId, ifnull(nullif(a.WarehouseId,''), l.WarehouseId), l.BranchId,
		case a.LendType when 1 then -d.ReturnCount else d.ReturnCount end, a.ReturnUser, a.WriteBack, a.ReturnRemark, 0, ''
		from cp_Lend_return a inner join cp_Lend_return_detail d on d.ReturnId = a.ReturnId left join cp_lend l on l.LendId = a.LendId
		where a.IsDel = 0 and a.WriteBack = 0 and ifnull(d.IsDel,0) = 0
	) m order by m.BillTime, m.Id]]

-- The opening stock of each product in each warehouse (期初), keyed "productId|warehouseId".
local function openingStock()
	local opening = {}
	for _, r in ipairs(query("select ProductId, WarehouseId, sum(InitCount) as Cnt from cp_productInitStock group by ProductId, WarehouseId")) do
		opening[r.ProductId .. "|" .. r.WarehouseId] = num(r.Cnt)
	end
	return opening
end

-- queryStockRunning {ProductId, Keyword, BranchId, WarehouseId, StartDate, EndDate, CurPage, PageSize}: Data {BillList}, the stock
-- running newest first; each row's StockCount is the product's stock in that warehouse after it.
api("queryStockRunning", function(p)
	local balance = openingStock()
	local rows = {}
	local keyword = text(p.Keyword):match("^%s*(.-)%s*$")
	local names = {}
	for _, m in ipairs(query(movementSql)) do
		local key = m.ProductId .. "|" .. m.WarehouseId
		balance[key] = round((balance[key] or 0) + num(m.Qty))
		local keep = (text(p.ProductId) == "" or m.ProductId == p.ProductId)
			and (text(p.WarehouseId) == "" or m.WarehouseId == p.WarehouseId)
			and (text(p.BranchId) == "" or text(m.BranchId) == p.BranchId or text(m.BranchId) == "")
			and (text(p.StartDate) == "" or m.BillTime:sub(1, #p.StartDate) >= p.StartDate)
			and (text(p.EndDate) == "" or m.BillTime:sub(1, #p.EndDate) <= p.EndDate)
		if keep then
			if names[m.ProductId] == nil then
				local product = queryOne("select ProductName from CP_Product_Info where ProductId=?", { m.ProductId })
				names[m.ProductId] = product and text(product.ProductName) or ""
			end
			if keyword == "" or m.RelatedNo:find(keyword, 1, true) or names[m.ProductId]:find(keyword, 1, true) then
				local w = queryOne("select ifnull(w.WarehouseName,'') as WarehouseName, ifnull(b.BranchName,'') as BranchName from cp_warehouse w " ..
					"left join CP_Branch b on b.BranchId = w.BranchId where w.WarehouseId=?", { m.WarehouseId }) or {}
				table.insert(rows, 1, { Id = m.Id, BillDate = m.BillTime:sub(1, 10), RefBillType = m.RefBillType, OperateType = m.OperateType,
					RelatedId = m.RelatedId, RelatedNo = m.RelatedNo, RelatedBillInfoId = text(m.InfoId) ~= "" and m.InfoId or m.RelatedId,
					OperateFlag = num(m.OperateFlag),
					InCount = num(m.Qty) > 0 and round(m.Qty) or 0, OutCount = num(m.Qty) < 0 and round(-m.Qty) or 0, StockCount = balance[key],
					WarehouseName = w.WarehouseName or "", BranchName = w.BranchName or "", OperatorId = text(m.OperatorId), OwnerId = "",
					SOBId = session.SOBId or "", WriteBack = m.WriteBack, Remark = (names[m.ProductId] .. " " .. text(m.Remark)):match("^%s*(.-)%s*$") })
			end
		end
	end
	return ok({ BillList = page(rows, p) })
end)

-- queryStockStateData {ClassId, Keyword, StartDate, EndDate, BranchId, WarehouseId, CurPage, PageSize}: Data {TotalAmt, ProductList}:
-- each product's stock now (in the warehouse or branch when one is picked), its cost and amount, its stock at the start of the
-- period and what came in and went out in it.
api("queryStockStateData", function(p)
	local where, args = { "p.IsDel=0" }, {}
	if text(p.ClassId) ~= "" then where[#where + 1] = "p.ClassId=?"; args[#args + 1] = p.ClassId end
	like({ "p.ProductName", "p.ProductCode", "p.ProductForm", "p.BarCode" }, p.Keyword, where, args)
	local products = query("select " .. productColumns .. ", p.CurStockCount, coalesce(nullif(p.CostPrice,0), p.BuyPrice, 0) as CostPrice " ..
		"from CP_Product_Info p" .. whereClause(where) .. " order by p.ProductName", args)
	local byWarehouse = text(p.WarehouseId) ~= "" or text(p.BranchId) ~= ""
	local wwhere, wargs = {}, {}
	scope("w", p, wwhere, wargs)
	local moves = {}
	for _, m in ipairs(query(movementSql)) do
		local w = queryOne("select BranchId from cp_warehouse where WarehouseId=?", { m.WarehouseId })
		local inScope = (text(p.WarehouseId) == "" or m.WarehouseId == p.WarehouseId)
			and (text(p.BranchId) == "" or (w and (text(w.BranchId) == p.BranchId or text(w.BranchId) == "")))
		if inScope then
			local mv = moves[m.ProductId] or { In = 0, Out = 0, After = 0 }
			local inPeriod = (text(p.StartDate) == "" or m.BillTime:sub(1, #p.StartDate) >= p.StartDate)
				and (text(p.EndDate) == "" or m.BillTime:sub(1, #p.EndDate) <= p.EndDate)
			if inPeriod then
				if num(m.Qty) > 0 then mv.In = mv.In + num(m.Qty) else mv.Out = mv.Out - num(m.Qty) end
			end
			if text(p.StartDate) ~= "" and m.BillTime:sub(1, #p.StartDate) >= p.StartDate then mv.After = mv.After + num(m.Qty) end
			moves[m.ProductId] = mv
		end
	end
	local rows, total = {}, 0
	for _, r in ipairs(products) do
		local stock = num(r.CurStockCount)
		if byWarehouse then
			local s = queryOne("select ifnull(sum(c.StockCount),0) as Cnt from CP_WarehouseProductStockCount c inner join cp_warehouse w " ..
				"on w.WarehouseId = c.WarehouseId" .. whereClause(wwhere) .. (#wwhere > 0 and " and " or " where ") .. "c.ProductId=?",
				withArg(wargs, r.ProductId))
			stock = num(s.Cnt)
		end
		local mv = moves[r.ProductId] or { In = 0, Out = 0, After = 0 }
		r.StockCount = round(stock)
		r.StockAmt = round(stock * num(r.CostPrice), 2)
		r.CostPrice = round(r.CostPrice, 2)
		r.InStockCount, r.OutStockCount = round(mv.In), round(mv.Out)
		r.InitStockCount = round(stock - mv.After)
		r.WaitInCount, r.WaitOutCount, r.AvailableStock = 0, 0, r.StockCount
		r.CurStockCount = nil
		total = total + r.StockAmt
		rows[#rows + 1] = r
	end
	return ok({ TotalAmt = round(total, 2), ProductList = page(rows, p) })
end)

-- ---------------------------------------------------------------- 利润与经营状况

-- The period's profit: InAmt (销售毛利 and 其他收入), OutAmt (日常支出), ProfitAmt, DataList {busitype, businame, busiamt,
-- saleProportions}: income items have busitype up to 7, spending items above it.
local function profitOf(p)
	local where, args = {}, {}
	local from = saleFrom({ StartDate = p.StartDate, EndDate = p.EndDate, BranchId = p.BranchId }, where, args)
	local sale = queryOne("select ifnull(sum(l.Sign * l.Amt),0) as Amt, ifnull(sum(" .. saleProfit .. "),0) as Profit" .. from, args)
	local function money(projectType)
		local w, a = { "IsDel=0", "WriteBack=0", "ProjectType=?" }, { projectType }
		period("BusiDate", p, w, a)
		scope("CP_InComeAndPay", { BranchId = p.BranchId }, w, a)
		return round(queryOne("select ifnull(sum(CapitalAmt),0) as Amt from CP_InComeAndPay" .. whereClause(w), a).Amt)
	end
	local gross, income, spending = round(sale.Profit), money(1), money(2)
	local items = {
		{ busitype = 1, businame = "销售毛利", busiamt = gross },
		{ busitype = 2, businame = "其他收入", busiamt = income },
		{ busitype = 9, businame = "日常支出", busiamt = spending } }
	for _, item in ipairs(items) do item.saleProportions = fraction(item.busiamt, sale.Amt) end
	local inAmt = round(gross + income)
	return { InAmt = inAmt, OutAmt = spending, ProfitAmt = round(inAmt - spending), SaleAmt = round(sale.Amt), DataList = list(items) }
end

-- queryProfitReportData {BranchId, StartDate, EndDate}: Data {ProfitAmt, InAmt, OutAmt, DataList}.
api("queryProfitReportData", function(p)
	local profit = profitOf(p)
	profit.SaleAmt = nil
	return ok(profit)
end)

-- queryBusiStateData {ReportType, BranchId, StartDate, EndDate}: the business state report's pages. ReportType 1: {PointList
-- {datestring, saleamt}} (7 days up to a day, a month's days or a year's months); 7: {SaleAmt, SaleProfit, SaleCount (the
-- sale bills)}; 2: {AccountAmt, InAmt, OutAmt}; 4: {AllAccountTotalAmt, ShowPercent, AccountList {accountname, accountamt,
-- percent}} (the five largest accounts); 5: {SaleList {clientname, saleamt}} (the ten best clients); 6: {TopList {employename,
-- saleamt}}.
api("queryBusiStateData", function(p)
	local reportType = tonumber(p.ReportType)
	if reportType == 1 then
		return ok({ PointList = salesBy(chartPoints(text(p.StartDate)), p) })
	elseif reportType == 7 then
		local where, args = {}, {}
		local total = queryOne("select ifnull(sum(l.Sign * l.Amt),0) as Amt, ifnull(sum(" .. saleProfit .. "),0) as Profit, " ..
			"count(distinct case when l.Sign = 1 then l.BillId end) as Cnt" .. saleFrom(p, where, args), args)
		return ok({ SaleAmt = round(total.Amt), SaleProfit = round(total.Profit), SaleCount = round(total.Cnt) })
	elseif reportType == 2 then
		local profit = profitOf(p)
		return ok({ AccountAmt = profit.ProfitAmt, InAmt = profit.InAmt, OutAmt = profit.OutAmt })
	elseif reportType == 4 then
		local where, args = { "IsDel=0" }, {}
		if text(p.BranchId) ~= "" then where[#where + 1] = "ifnull(BranchId,'')=?"; args[#args + 1] = p.BranchId end
		local accounts = query("select AccountName, CurAmt from CP_Account" .. whereClause(where) .. " order by CurAmt desc", args)
		local total, rows = 0, {}
		for _, a in ipairs(accounts) do total = total + num(a.CurAmt) end
		for i = 1, math.min(5, #accounts) do
			rows[i] = { accountname = text(accounts[i].AccountName), accountamt = round(accounts[i].CurAmt), percent = fraction(accounts[i].CurAmt, total) }
		end
		return ok({ AllAccountTotalAmt = round(total), ShowPercent = true, AccountList = list(rows) })
	elseif reportType == 5 then
		local where, args = {}, {}
		local rows = query("select ifnull(c.ClientName,'') as clientname, sum(l.Sign * l.Amt) as saleamt" .. saleFrom(p, where, args) ..
			" group by l.ClientId order by saleamt desc limit 10", args)
		for _, r in ipairs(rows) do r.saleamt = round(r.saleamt) end
		return ok({ SaleList = list(rows) })
	elseif reportType == 6 then
		local top = {}
		for i, r in ipairs(employeeRows(p)) do
			if i <= 5 then top[#top + 1] = { employename = r.EmployeeName, saleamt = r.SaleAmt } end
		end
		return ok({ TopList = list(top) })
	end
	return fail("未知的报表类型")
end)

-- queryReportUrl {UserId, SOBId, ServerUrl}: {IsSuccess, serviceResult {IsSuccess, Url}}, the address of the server's report pages for
-- this user and account set (the screen appends the page it shows).
api("queryReportUrl", function(p)
	if text(p.UserId) == "" then return fail("请先登录") end
	local url = text(p.ServerUrl) .. "MobileReport/Index.htm?UserId=" .. text(p.UserId) .. "&SOBId=" .. text(p.SOBId)
	return { IsSuccess = true, serviceResult = { IsSuccess = true, Url = url } }
end)

-- querySaleForMain {}: today's figures of the main screen: Data {SalesMoney (what the sales charge, their whole-bill
-- discounts taken off, less returns), SalesGrossProfit (less the same discounts), SalesItems (the number of today's sales)}.
api("querySaleForMain", function(p)
	local where, args = {}, {}
	local day = { StartDate = today(), EndDate = today() }
	local from = saleFrom(day, where, args)
	local total = queryOne("select ifnull(sum(l.Sign * l.Amt),0) as Amt, ifnull(sum(" .. saleProfit .. "),0) as Profit, " ..
		"count(distinct case when l.BillType = 0 then l.BillId end) as Cnt" .. from, args)
	local dwhere, dargs = { "IsDel=0", "WriteBack=0" }, {}
	period("SaleDate", day, dwhere, dargs)
	local discount = num(queryOne("select ifnull(sum(DisCountAmt),0) as Amt from CP_Sale" .. whereClause(dwhere), dargs).Amt)
	return ok({ SalesMoney = round(total.Amt - discount, 2), SalesGrossProfit = round(total.Profit - discount, 2), SalesItems = num(total.Cnt) })
end)
