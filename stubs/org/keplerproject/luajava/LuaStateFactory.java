// Stand-in for luajava (the C Lua binding; not served), on the served luaj-jse 3.0.1: makes the states.
package org.keplerproject.luajava;

public class LuaStateFactory {

	/** A new state with no libraries open yet (see LuaState.openLibs). */
	public static LuaState newLuaState() {
		return new LuaState();
	}
}
