-- Scanning: the product of a scanned bar code, product code or serial number, and the serial numbers a
-- scan may take into a bill. (Whether a serial number is already kept, querySnExist, is in biz_transfer.lua.)

local function text(v)
	if v == nil or v == json.null then return "" end
	return (tostring(v):gsub("^%s+", ""):gsub("%s+$", ""))
end

-- A scanned product's columns: its main unit (UnitId, UnitName, UnitRatio 1, IsMain 1), prices and lowest sale price.
local SCAN_COLUMNS = [[select p.ProductId, p.ProductName, p.ProductCode, ifnull(p.ProductForm, '') as ProductForm,
	ifnull(p.ProductModel, '') as ProductModel, p.ProductUnit, p.ProductUnit as UnitId, ifnull(u.UnitName, '') as UnitName,
	ifnull(u.UnitName, '') as ProductUnitName, 1 as UnitRatio, ifnull(u.IsDecimal, 0) as IsDecimal, ifnull(p.BarCode, '') as BarCode,
	ifnull(p.BuyPrice, 0) as BuyPrice, ifnull(p.SalePrice, 0) as SalePrice, ifnull(p.PFPrice, 0) as PFPrice,
	ifnull(p.SalePrice * p.LowSalePricePer / 100, 0) as LowerPrice, 1 as IsMain,
	ifnull(p.TaxRate, 0) as TaxRate, ifnull(p.SNManage, 0) as SNManage, ifnull(p.ProductImg, '') as ProductImg,
	ifnull(p.PropertyText, '') as PropertyText from CP_Product_Info p left join CP_UnitSetting u on u.UnitId = p.ProductUnit
	where p.IsDel = 0 and ifnull(p.IsStop, 0) = 0]]

-- The serial numbers equal to code that are in stock (SerialState 0), in the warehouse when one is given.
local function serialsOf(code, warehouseId)
	local args = { code }
	local sql = [[select SerialId, SerialNo, ProductId from CP_Product_SerialNo where IsDel = 0 and SerialState = 0
		and SerialNo = ?]]
	if warehouseId ~= "" then
		sql = sql .. " and WarehouseId = ?"
		args[#args + 1] = warehouseId
	end
	return query(sql .. " order by ProductId", args)
end

-- queryProductByCode {ProductCode, WarehouseId, BillType, SaleType, ContactName, BranchId}: the products whose
-- code or bar code is the scanned code (a unit's bar code: that unit's IsMain, the unit as curUnitId, curUnitName,
-- curUnitRatio, curBarCode, and its prices), else those holding it as an in-stock
-- serial number. Data {HasData, IsSn, ProductList: the products, each with CurStoreCount (in the warehouse, also as
-- TakSaveCount, the book count a stock count shows) and
-- SNList (the serial numbers of the code), and the first product's fields}.
api("queryProductByCode", function(p)
	local code = text(p.ProductCode)
	local warehouseId = text(p.WarehouseId)
	local list = json.array({})
	local isSn = false
	if code ~= "" then
		for _, row in ipairs(query(SCAN_COLUMNS .. " and (p.ProductCode = ? or p.BarCode = ?) order by p.ProductCode",
			{ code, code })) do
			list[#list + 1] = row
		end
		if #list == 0 then
			for _, row in ipairs(query(SCAN_COLUMNS .. [[ and exists (select 1 from CP_Product_Unit pu where pu.ProductId = p.ProductId
				and pu.IsDel = 0 and pu.BarCode = ?) order by p.ProductCode]], { code })) do
				local unit = queryOne([[select pu.UnitValue as curUnitId, ifnull(us.UnitName, '') as curUnitName, pu.UnitRatio as
					curUnitRatio, pu.BarCode as curBarCode, ifnull(pu.IsMain, 0) as IsMain, pu.BuyPrice, pu.SalePrice, pu.PFPrice, pu.LowerPrice from CP_Product_Unit pu
					left join CP_UnitSetting us on us.UnitId = pu.UnitValue where pu.ProductId = ? and pu.IsDel = 0 and pu.BarCode = ?]],
					{ row.ProductId, code })
				for k, v in pairs(unit) do
					if v ~= "" then row[k] = v end
				end
				list[#list + 1] = row
			end
		end
		if #list == 0 then
			local byProduct = {}
			for _, serial in ipairs(serialsOf(code, warehouseId)) do
				local row = byProduct[serial.ProductId]
				if not row then
					row = queryOne(SCAN_COLUMNS .. " and p.ProductId = ?", { serial.ProductId })
					if row then
						row.SNList = json.array({})
						byProduct[serial.ProductId] = row
						list[#list + 1] = row
					end
				end
				if row then
					row.SNList[#row.SNList + 1] = { SerialId = serial.SerialId, SerialNo = serial.SerialNo, ProductId = serial.ProductId }
				end
			end
			isSn = #list > 0
		end
	end
	for _, row in ipairs(list) do
		row.CurStoreCount = stockOf(row.ProductId, warehouseId)
		row.TakSaveCount = row.CurStoreCount
		row.SNList = row.SNList or json.array({})
	end
	local data = {}
	if #list > 0 then
		for k, v in pairs(list[1]) do data[k] = v end
	end
	data.HasData = #list > 0
	data.IsSn = isSn
	data.ProductList = list
	return ok(data)
end)

-- queryProductCanSelectSNList {SearchKey (or Keyword), ExactMatch, ProductId, WarehouseId, SelectedSnList (taken on
-- other lines: [{SerialId}] or ids), CurPage, PageSize}: the in-stock serial numbers a bill may take, oldest first.
api("queryProductCanSelectSNList", function(p)
	local key = text(p.SearchKey ~= nil and p.SearchKey or p.Keyword)
	local args = {}
	local sql = [[select SerialId, SerialNo, ProductId, WarehouseId, SerialState, ifnull(SerialRemark, '') as SerialRemark,
		ifnull(InDate, '') as InDate from CP_Product_SerialNo where IsDel = 0 and SerialState = 0]]
	if text(p.ProductId) ~= "" then
		sql = sql .. " and ProductId = ?"
		args[#args + 1] = text(p.ProductId)
	end
	if text(p.WarehouseId) ~= "" then
		sql = sql .. " and WarehouseId = ?"
		args[#args + 1] = text(p.WarehouseId)
	end
	if key ~= "" then
		local exact = p.ExactMatch == true or tostring(p.ExactMatch) == "1"
		sql = sql .. (exact and " and SerialNo = ?" or " and SerialNo like ?")
		args[#args + 1] = exact and key or "%" .. key .. "%"
	end
	for _, item in ipairs(type(p.SelectedSnList) == "table" and p.SelectedSnList or {}) do
		local id = text(type(item) == "table" and item.SerialId or item)
		if id ~= "" then
			sql = sql .. " and SerialId <> ?"
			args[#args + 1] = id
		end
	end
	sql = sql .. " order by InDate, SerialNo"
	return ok(json.array(query(sql .. pageClause(p, args), args)))
end)
