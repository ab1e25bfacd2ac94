// Stand-in for luajava (the C Lua binding; not served), on the served luaj-jse 3.0.1: the error a JavaFunction raises; Lua sees it as an ordinary error.
package org.keplerproject.luajava;

public class LuaException extends Exception {

	public LuaException(String message) {
		super(message);
	}
}
