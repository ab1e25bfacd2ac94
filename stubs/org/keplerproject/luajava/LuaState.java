// Stand-in for luajava (the C Lua binding; not served), on the served luaj-jse 3.0.1: a Lua
// state with the C API's value stack. Each call works on the stack as its lua_* namesake does;
// positive indices count from the bottom of the running frame (1 is the first), negative ones from
// the top (-1 is the top), and LUA_GLOBALSINDEX names the globals table.
package org.keplerproject.luajava;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class LuaState {

	public static final int LUA_GLOBALSINDEX = -10002;
	public static final int LUA_MULTRET = -1;
	/** pcall / LdoString results: 0 is success. */
	public static final int LUA_ERRRUN = 2;
	public static final int LUA_ERRSYNTAX = 3;

	private final Globals globals = new Globals();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	/** Where the running frame starts: 0, or the first slot of a JavaFunction being called. */
	private int base = 0;

	LuaState() {
		// A bare state can already load chunks, as lua_newstate's can.
		LoadState.install(globals);
		LuaC.install(globals);
	}

	/** Opens the standard libraries (those of luaj's JsePlatform.standardGlobals()). */
	public void openLibs() {
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new JseIoLib());
		globals.load(new JseOsLib());
		globals.load(new LuajavaLib());
		// luajava's Lua 5.1 calls the searchers table package.loaders; luaj (5.2) calls it
		// package.searchers. As 5.2 does for 5.1 code, both names are the same table.
		LuaValue pkg = globals.get("package");
		pkg.set("loaders", pkg.get("searchers"));
	}

	/** Gives the scripts SQLite: loads the library LuaSqlite (a luaj library in this package). */
	public void openSqlite() {
		globals.load(new LuaSqlite());
	}

	/** Runs the chunk; its results stay on the stack, or its error message on failure. */
	public int LdoString(String str) {
		LuaValue chunk;
		try {
			chunk = globals.load(str, "LdoString");
		} catch (LuaError e) {
			push(message(e));
			return LUA_ERRSYNTAX;
		}
		push(chunk);
		return pcall(0, LUA_MULTRET, 0);
	}

	/** Loads the chunk without running it: pushes it as a function, or its error message on failure. */
	public int LloadBuffer(byte[] buff, String name) {
		try {
			push(globals.load(new java.io.ByteArrayInputStream(buff), name, "bt", globals));
			return 0;
		} catch (LuaError e) {
			push(message(e));
			return LUA_ERRSYNTAX;
		}
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int n) {
		truncate(stack.size() - n);
	}

	public void pushString(String str) {
		push(str == null ? LuaValue.NIL : LuaValue.valueOf(str));
	}

	/** Pushes the object the luaj way (CoerceJavaToLua): Lua can call its public methods. */
	public void pushJavaObject(Object obj) {
		push(CoerceJavaToLua.coerce(obj));
	}

	public void pushJavaFunction(final JavaFunction function) throws LuaException {
		push(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				return callJava(this, function, args);
			}
		});
	}

	/** The string at idx, or a number's text; null for any other value. */
	public String toString(int idx) {
		LuaValue v = value(idx);
		return v.isstring() ? v.tojstring() : null;
	}

	/** The length of the string or table at idx (its border for a table), 0 for other values. */
	public int objLen(int idx) {
		LuaValue v = value(idx);
		return v.istable() || v.isstring() ? v.rawlen() : 0;
	}

	/** Pushes t[k] for the table t at idx. */
	public void getField(int idx, String k) {
		push(value(idx).get(k));
	}

	/** t[k] = the top value, for the table t at idx; pops the value. */
	public void setField(int idx, String k) {
		LuaValue t = value(idx);
		t.set(k, value(-1));
		pop(1);
	}

	/** t[n] = the top value without metamethods, for the table t at idx; pops the value. */
	public void rawSetI(int idx, int n) {
		LuaValue t = value(idx);
		t.rawset(n, value(-1));
		pop(1);
	}

	public void getGlobal(String name) {
		getField(LUA_GLOBALSINDEX, name);
	}

	public void setGlobal(String name) {
		setField(LUA_GLOBALSINDEX, name);
	}

	/** Replaces the top n values by their concatenation (n = 0 pushes the empty string). */
	public void concat(int n) {
		LuaValue result = LuaValue.EMPTYSTRING;
		if (n > 0) {
			result = value(-n);
			for (int i = n - 1; i > 0; i--) {
				result = result.concat(value(-i));
			}
		}
		pop(n);
		push(result);
	}

	/**
	 * Calls the function below the top nArgs values with them, popping both, and pushes nResults
	 * results (all of them for LUA_MULTRET). Lua errors go on to the Java caller.
	 */
	public void call(int nArgs, int nResults) {
		int fnSlot = stack.size() - nArgs - 1;
		LuaValue fn = stack.get(fnSlot);
		Varargs args = LuaValue.varargsOf(stack.subList(fnSlot + 1, stack.size()).toArray(new LuaValue[nArgs]));
		truncate(fnSlot);
		Varargs results = fn.invoke(args);
		int n = nResults == LUA_MULTRET ? results.narg() : nResults;
		for (int i = 1; i <= n; i++) {
			push(results.arg(i));
		}
	}

	/**
	 * As call, but an error returns LUA_ERRRUN with the error message pushed in place of the
	 * results, passed first through the message handler at errFunc unless that is 0.
	 */
	public int pcall(int nArgs, int nResults, int errFunc) {
		LuaValue handler = errFunc == 0 ? null : value(errFunc);
		int fnSlot = stack.size() - nArgs - 1;
		try {
			call(nArgs, nResults);
			return 0;
		} catch (RuntimeException e) {
			truncate(fnSlot);
			LuaValue msg = message(e);
			push(handler == null ? msg : handler.call(msg));
			return LUA_ERRRUN;
		}
	}

	/** Runs a JavaFunction called from Lua in a frame of its own holding itself and its arguments. */
	private Varargs callJava(LuaValue self, JavaFunction function, Varargs args) {
		int savedBase = base;
		int frame = stack.size();
		base = frame;
		push(self);
		for (int i = 1; i <= args.narg(); i++) {
			push(args.arg(i));
		}
		try {
			int n = function.execute();
			return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
		} catch (LuaException e) {
			throw new LuaError(e.getMessage());
		} finally {
			truncate(frame);
			base = savedBase;
		}
	}

	private static LuaValue message(RuntimeException e) {
		if (e instanceof LuaError && ((LuaError) e).getMessageObject() != null) {
			return ((LuaError) e).getMessageObject();
		}
		return LuaValue.valueOf(String.valueOf(e.getMessage() != null ? e.getMessage() : e));
	}

	private void push(LuaValue v) {
		stack.add(v);
	}

	private void truncate(int size) {
		while (stack.size() > size) {
			stack.remove(stack.size() - 1);
		}
	}

	/** The value at idx; nil past the top. */
	private LuaValue value(int idx) {
		if (idx == LUA_GLOBALSINDEX) {
			return globals;
		}
		int slot = idx > 0 ? base + idx - 1 : stack.size() + idx;
		return slot >= base && slot < stack.size() ? stack.get(slot) : LuaValue.NIL;
	}
}
