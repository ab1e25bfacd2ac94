-- Transfers' line detail and serial numbers, and the serial numbers entered for products coming in (SNAddActivity).
-- The transfers themselves (addTransfer, queryTransferList, queryTransferDetail, removeTransfer) are in biz_stock.lua.

-- querySnExist {ProductId, SnList [{SerialNo}]}: Data {SnExist 1 when one of the serial numbers is already kept for the
-- product (any product's without ProductId), else 0; SnExistListMessage: those numbers}.
api("querySnExist", function(p)
	local found = {}
	for _, sn in ipairs(type(p.SnList) == "table" and p.SnList or {}) do
		local serialNo = type(sn) == "table" and sn.SerialNo or sn
		local args = { serialNo or "" }
		local sql = "select SerialNo from CP_Product_SerialNo where lower(SerialNo)=lower(?) and ifnull(IsDel,0)=0"
		if p.ProductId and p.ProductId ~= "" then
			sql = sql .. " and ProductId=?"
			args[#args + 1] = p.ProductId
		end
		local row = serialNo and serialNo ~= "" and queryOne(sql, args)
		if row then found[#found + 1] = row.SerialNo end
	end
	return ok({ SnExist = #found > 0 and 1 or 0, SnExistListMessage = table.concat(found, ",") })
end)

-- queryTransferDetailProductDetail {TranId, BusiDetailId}: one line of a transfer with its product, unit and the
-- number of its serial numbers (SNCount).
api("queryTransferDetailProductDetail", function(p)
	local line = queryOne("select d.Id, d.TranId, d.ProductId, d.TranCount, d.ProductUnit, p.ProductName, ifnull(p.ProductCode,'') as ProductCode, " ..
		"ifnull(p.ProductForm,'') as ProductForm, ifnull(p.ProductImg,'') as ProductImg, ifnull(p.SNManage,0) as SNManage, " ..
		"ifnull(u.UnitName,'') as UnitName, ifnull(u.IsDecimal,'1') as IsDecimal, " ..
		"(select count(distinct s.SerialId) from CP_SerialNo_IO_Detail s where s.BusiDetailId=d.Id and ifnull(s.IsDel,0)=0) as SNCount " ..
		"from cp_transfer_detail d left join CP_Product_Info p on p.ProductId=d.ProductId left join CP_UnitSetting u on u.UnitId=d.ProductUnit " ..
		"where d.TranId=? and d.Id=?", { p.TranId or "", p.BusiDetailId or "" })
	if line == nil then refuse("调拨商品不存在") end
	line.IsOpenIO = configValue("IsOpenIO", "0")
	return ok(line)
end)

-- queryTransferDetailProductDetailSNList {BusiDetailId, SnType ("1" out of the warehouse, "2" into it, else each once), SearchKey,
-- CurPage, PageSize}: the serial numbers the transfer line moved, each with its state now (SerialState 0 in stock).
api("queryTransferDetailProductDetailSNList", function(p)
	local args = { p.BusiDetailId or "" }
	local sql = "select s.SerialId, n.SerialNo, ifnull(n.SerialState,0) as SerialState " ..
		"from CP_SerialNo_IO_Detail s join CP_Product_SerialNo n on n.SerialId=s.SerialId where s.BusiDetailId=? and ifnull(s.IsDel,0)=0"
	local kind = tostring(p.SnType or "")
	if kind == "1" or kind == "2" then
		sql = sql .. " and s.SerialState=?"
		args[#args + 1] = kind == "1" and 1 or 0
	else
		sql = sql .. " and s.BusiType<>6"
	end
	if p.SearchKey and p.SearchKey ~= "" then
		sql = sql .. " and n.SerialNo like ?"
		args[#args + 1] = "%" .. p.SearchKey .. "%"
	end
	return ok(json.array(query(sql .. " order by n.SerialNo" .. pageClause(p, args), args)))
end)

-- A borrowing turned into a purchase (addBuy) or a sale (addSale): the bill carries the borrowing's LendId and each line
-- the Id of the borrowing's line it takes. lendOf checks that the borrowing stands and that no line takes more than is
-- still out; turnLend takes the lines' counts off what is still out (NReturnCount) and closes the borrowing (LendState 1)
-- when nothing is left out. The goods moved when they were lent, so the bill moves no stock.
function lendOf(lendId, lines, countKey)
	local lend = queryOne("select LendId, CSId, ifnull(WarehouseId, '') as WarehouseId from cp_lend where LendId=? and WriteBack=0 and IsDel=0", { lendId })
	if lend == nil then refuse("借入借出单不存在或已作废") end
	for _, line in ipairs(lines) do
		local d = queryOne("select NReturnCount from cp_Lend_detail where Id=? and LendId=?", { tostring(line.Id or ""), lendId })
		if d == nil then refuse("请选择借入借出单的商品") end
		if num(line[countKey]) > num(d.NReturnCount) then refuse("转换数量不能超过未归还数量") end
	end
	return lend
end

function turnLend(lendId, lines, countKey)
	for _, line in ipairs(lines) do
		local d = queryOne("select Id, NReturnCount from cp_Lend_detail where Id=?", { tostring(line.Id) })
		update("cp_Lend_detail", "Id", { Id = d.Id, NReturnCount = round(num(d.NReturnCount) - num(line[countKey])) })
	end
	local left = queryOne("select sum(NReturnCount) as N from cp_Lend_detail where LendId=?", { lendId })
	if num(left.N) <= 0 then update("cp_lend", "LendId", { LendId = lendId, LendState = 1 }) end
end
