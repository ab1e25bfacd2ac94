-- Shared parts of the business script: the account database, answers, and the change record
-- (CP_Data_Version_M) that data sync uploads, as DBHelper.exeSQL keeps it.
session = {}
db = nil

-- api(name, fn): the global function name(text) decodes its parameters, runs fn(params) and
-- answers with the JSON text of fn's table; an error becomes {IsSuccess=false, Message=...}.
function api(name, fn)
	_G[name] = function(text)
		local params = {}
		if text and text ~= "" then params = json.decode(text) end
		local done, result = pcall(fn, params)
		if not done then
			if type(result) == "table" then result = result.Message end
			return json.encode({ IsSuccess = false, Message = tostring(result) })
		end
		return json.encode(result)
	end
end

function ok(data)
	return { IsSuccess = true, Data = data }
end

function fail(message)
	return { IsSuccess = false, Message = message }
end

-- refuse(message): ends the running api function with that message.
function refuse(message)
	error({ Message = message }, 0)
end

function query(sql, args)
	return db:query(sql, args or {})
end

function queryOne(sql, args)
	return query(sql, args)[1]
end

function exec(sql, args)
	db:exec(sql, args or {})
end

function newId()
	return luajava.bindClass("java.util.UUID"):randomUUID():toString()
end

function now()
	return os.date("%Y-%m-%d %H:%M:%S")
end

function today()
	return os.date("%Y-%m-%d")
end

function num(v)
	return tonumber(v) or 0
end

-- " limit ?,?" with its two values for 1-based CurPage and PageSize, or "" without paging.
function pageClause(params, args)
	local page, size = tonumber(params.CurPage), tonumber(params.PageSize)
	if not page or not size then return "" end
	args[#args + 1] = (page - 1) * size
	args[#args + 1] = size
	return " limit ?,?"
end

-- Records a change of one row, as DBHelper.exeSQL does, so that sync uploads it.
function track(tableName, keyName, keyValue)
	local row = queryOne("select Id, Version from CP_Data_Version_M where lower(KeyName)=? and lower(KeyValue)=? and lower(TableName)=?",
		{ string.lower(keyName), string.lower(keyValue), string.lower(tableName) })
	if row then
		exec("update CP_Data_Version_M set Version=? where Id=?", { num(row.Version) + 1, row.Id })
	else
		exec("insert into CP_Data_Version_M(Id,TableName,KeyName,KeyValue,Version) values(?,?,?,?,1)",
			{ newId(), string.lower(tableName), string.lower(keyName), string.lower(keyValue) })
	end
	luajava.bindClass("com.obbedor.app.core.db.DBHelper").hasOffLineData = true
end

-- insert(table, keyName, row): writes the row (a table of column = value) and records it.
function insert(tableName, keyName, row)
	local cols, marks, args = {}, {}, {}
	for k, v in pairs(row) do
		cols[#cols + 1] = k
		marks[#marks + 1] = "?"
		args[#args + 1] = v
	end
	exec("insert into " .. tableName .. "(" .. table.concat(cols, ",") .. ") values(" .. table.concat(marks, ",") .. ")", args)
	track(tableName, keyName, row[keyName])
end

-- update(table, keyName, row): sets the row's other columns where keyName = row[keyName].
function update(tableName, keyName, row)
	local sets, args = {}, {}
	for k, v in pairs(row) do
		if k ~= keyName then
			sets[#sets + 1] = k .. "=?"
			args[#args + 1] = v
		end
	end
	args[#args + 1] = row[keyName]
	exec("update " .. tableName .. " set " .. table.concat(sets, ",") .. " where " .. keyName .. "=?", args)
	track(tableName, keyName, row[keyName])
end

-- Runs fn inside one transaction: all of its writes stay, or none.
function transaction(fn)
	db:begin()
	local done, result = pcall(fn)
	if done then
		db:commit()
		return result
	end
	db:rollback()
	error(result, 0)
end

function luaInitForAndroid(text)
	session = json.decode(text)
	if db then db:close() end
	db = sqlite.open(session.DBPath)
end

api("insertLog", function(p)
	insert("CP_UserOperateLog", "LogId", {
		LogId = newId(), MoudleId = p.MoudleId or "", OperateDesc = p.OperateDesc or "",
		BusiId = p.BusiId or "", BusiNo = p.BusiNo or "", BusiName = p.BusiName or "",
		UserId = session.UserId or "", SOBId = session.SOBId or "", ClientType = session.ClientType or "",
		IP = session.IP or "", CreateDate = now()
	})
	return ok(nil)
end)
