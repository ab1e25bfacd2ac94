-- JSON text <-> Lua values, for the business script. Objects and arrays become tables; an
-- empty table encodes as {} unless it is json.array(); json.null stands for JSON null.
json = {}
json.null = setmetatable({}, { __tostring = function() return "null" end })
local arraymark = {}

function json.array(t)
	return setmetatable(t or {}, arraymark)
end

local escapes = { ['"'] = '\\"', ['\\'] = '\\\\', ['\b'] = '\\b', ['\f'] = '\\f',
	['\n'] = '\\n', ['\r'] = '\\r', ['\t'] = '\\t' }

local function isarray(t)
	if getmetatable(t) == arraymark then return true end
	local n = 0
	for k in pairs(t) do
		if type(k) ~= "number" then return false end
		n = n + 1
	end
	return n > 0 and n == #t
end

local encode
encode = function(v, out)
	local kind = type(v)
	if v == nil or v == json.null then
		out[#out + 1] = "null"
	elseif kind == "boolean" then
		out[#out + 1] = tostring(v)
	elseif kind == "number" then
		if v ~= v or v == math.huge or v == -math.huge then
			out[#out + 1] = "null"
		elseif math.floor(v) == v and math.abs(v) < 1e15 then
			out[#out + 1] = string.format("%d", v)
		else
			out[#out + 1] = string.format("%.14g", v)
		end
	elseif kind == "string" then
		out[#out + 1] = '"' .. v:gsub('[%c"\\]', function(c)
			return escapes[c] or string.format("\\u%04x", c:byte())
		end) .. '"'
	elseif kind == "table" then
		if isarray(v) then
			out[#out + 1] = "["
			for i = 1, #v do
				if i > 1 then out[#out + 1] = "," end
				encode(v[i], out)
			end
			out[#out + 1] = "]"
		else
			out[#out + 1] = "{"
			local first = true
			for k, item in pairs(v) do
				if not first then out[#out + 1] = "," end
				first = false
				encode(tostring(k), out)
				out[#out + 1] = ":"
				encode(item, out)
			end
			out[#out + 1] = "}"
		end
	else
		error("json: cannot encode " .. kind)
	end
end

function json.encode(v)
	local out = {}
	encode(v, out)
	return table.concat(out)
end

local function utf8char(code)
	if code < 0x80 then return string.char(code) end
	if code < 0x800 then
		return string.char(0xC0 + math.floor(code / 0x40), 0x80 + code % 0x40)
	end
	if code < 0x10000 then
		return string.char(0xE0 + math.floor(code / 0x1000), 0x80 + math.floor(code / 0x40) % 0x40, 0x80 + code % 0x40)
	end
	return string.char(0xF0 + math.floor(code / 0x40000), 0x80 + math.floor(code / 0x1000) % 0x40,
		0x80 + math.floor(code / 0x40) % 0x40, 0x80 + code % 0x40)
end

local decodevalue

local function skip(s, i)
	return s:find("[^ \t\r\n]", i) or #s + 1
end

local function decodestring(s, i)
	local out, j = {}, i + 1
	while true do
		local c = s:sub(j, j)
		if c == "" then error("json: unterminated string") end
		if c == '"' then return table.concat(out), j + 1 end
		if c == "\\" then
			local e = s:sub(j + 1, j + 1)
			local map = { b = "\b", f = "\f", n = "\n", r = "\r", t = "\t" }
			if e == "u" then
				local code = tonumber(s:sub(j + 2, j + 5), 16)
				j = j + 6
				if code >= 0xD800 and code <= 0xDBFF and s:sub(j, j + 1) == "\\u" then
					local low = tonumber(s:sub(j + 2, j + 5), 16)
					code = 0x10000 + (code - 0xD800) * 0x400 + (low - 0xDC00)
					j = j + 6
				end
				out[#out + 1] = utf8char(code)
			else
				out[#out + 1] = map[e] or e
				j = j + 2
			end
		else
			local k = s:find('["\\]', j) or #s + 1
			out[#out + 1] = s:sub(j, k - 1)
			j = k
		end
	end
end

decodevalue = function(s, i)
	i = skip(s, i)
	local c = s:sub(i, i)
	if c == "{" then
		local t = {}
		i = skip(s, i + 1)
		if s:sub(i, i) == "}" then return t, i + 1 end
		while true do
			local k
			k, i = decodestring(s, skip(s, i))
			i = skip(s, i)
			if s:sub(i, i) ~= ":" then error("json: ':' expected at " .. i) end
			t[k], i = decodevalue(s, i + 1)
			i = skip(s, i)
			c = s:sub(i, i)
			if c == "}" then return t, i + 1 end
			if c ~= "," then error("json: ',' expected at " .. i) end
			i = i + 1
		end
	elseif c == "[" then
		local t = json.array({})
		i = skip(s, i + 1)
		if s:sub(i, i) == "]" then return t, i + 1 end
		while true do
			t[#t + 1], i = decodevalue(s, i)
			i = skip(s, i)
			c = s:sub(i, i)
			if c == "]" then return t, i + 1 end
			if c ~= "," then error("json: ',' expected at " .. i) end
			i = i + 1
		end
	elseif c == '"' then
		return decodestring(s, i)
	elseif s:sub(i, i + 3) == "true" then
		return true, i + 4
	elseif s:sub(i, i + 4) == "false" then
		return false, i + 5
	elseif s:sub(i, i + 3) == "null" then
		return json.null, i + 4
	else
		local num = s:match("^-?%d+%.?%d*[eE]?[-+]?%d*", i)
		if not num or num == "" then error("json: unexpected '" .. c .. "' at " .. i) end
		return tonumber(num), i + #num
	end
end

function json.decode(s)
	local v = decodevalue(s, 1)
	return v
end
