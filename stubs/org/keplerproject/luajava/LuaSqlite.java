// Stand-in part of luajava: the SQLite library that LuaState.openSqlite gives the scripts, on
// Android's own SQLiteDatabase. In Lua: local db = sqlite.open(path); db:query(sql, {args...})
// returns an array of rows (column name -> value, NULL as ""); db:exec(sql, {args...});
// db:begin(), db:commit(), db:rollback(), db:close(). A failing statement raises a Lua error.
package org.keplerproject.luajava;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaSqlite extends TwoArgFunction {

	public LuaValue call(LuaValue modname, LuaValue env) {
		LuaTable lib = new LuaTable();
		lib.set("open", new OneArgFunction() {
			public LuaValue call(LuaValue path) {
				return wrap(SQLiteDatabase.openDatabase(path.checkjstring(), null,
						SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY));
			}
		});
		env.set("sqlite", lib);
		return lib;
	}

	static LuaTable wrap(final SQLiteDatabase db) {
		LuaTable t = new LuaTable();
		t.set("query", new VarArgFunction() {
			public Varargs invoke(Varargs a) {
				Cursor c = null;
				try {
					c = db.rawQuery(a.checkjstring(2), strings(a.arg(3)));
					LuaTable rows = new LuaTable();
					int n = 0;
					while (c.moveToNext()) {
						LuaTable row = new LuaTable();
						for (int i = 0; i < c.getColumnCount(); i++) {
							row.set(c.getColumnName(i), value(c, i));
						}
						rows.set(++n, row);
					}
					return rows;
				} catch (RuntimeException e) {
					throw new LuaError(e.getMessage());
				} finally {
					if (c != null) c.close();
				}
			}
		});
		t.set("exec", new VarArgFunction() {
			public Varargs invoke(Varargs a) {
				try {
					db.execSQL(a.checkjstring(2), objects(a.arg(3)));
					return LuaValue.TRUE;
				} catch (RuntimeException e) {
					throw new LuaError(e.getMessage());
				}
			}
		});
		t.set("begin", new OneArgFunction() {
			public LuaValue call(LuaValue self) {
				db.beginTransaction();
				return NONE;
			}
		});
		t.set("commit", new OneArgFunction() {
			public LuaValue call(LuaValue self) {
				db.setTransactionSuccessful();
				db.endTransaction();
				return NONE;
			}
		});
		t.set("rollback", new OneArgFunction() {
			public LuaValue call(LuaValue self) {
				db.endTransaction();
				return NONE;
			}
		});
		t.set("close", new OneArgFunction() {
			public LuaValue call(LuaValue self) {
				db.close();
				return NONE;
			}
		});
		return t;
	}

	static LuaValue value(Cursor c, int i) {
		switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				return LuaValue.valueOf(c.getLong(i));
			case Cursor.FIELD_TYPE_FLOAT:
				return LuaValue.valueOf(c.getDouble(i));
			case Cursor.FIELD_TYPE_NULL:
				return LuaValue.valueOf("");
			default:
				return LuaValue.valueOf(c.getString(i));
		}
	}

	static String[] strings(LuaValue args) {
		if (!args.istable()) return new String[0];
		String[] s = new String[args.length()];
		for (int i = 0; i < s.length; i++) s[i] = args.get(i + 1).tojstring();
		return s;
	}

	static Object[] objects(LuaValue args) {
		if (!args.istable()) return new Object[0];
		Object[] o = new Object[args.length()];
		for (int i = 0; i < o.length; i++) {
			LuaValue v = args.get(i + 1);
			// Text of whole numbers binds as an integer, so a phone number or code kept in a text
			// column reads back as written (not "5551.0"); digits with a leading zero stay text.
			String s = v.type() == LuaValue.TSTRING ? v.tojstring() : null;
			o[i] = v.isnil() ? null : v.isinttype() ? (Object) Long.valueOf(v.tolong())
					: s != null && s.matches("0\\d+") ? s
					: s != null && s.matches("-?(0|[1-9]\\d{0,17})") ? (Object) Long.valueOf(s)
					: v.isnumber() ? (Object) Double.valueOf(v.todouble()) : v.tojstring();
		}
		return o;
	}
}
