// Stand-in for luajava (the C Lua binding; not served), on the served luaj-jse 3.0.1: a Java function callable from Lua. As in luajava, while execute() runs the state's stack
// holds the function itself at index 1 and its arguments from index 2 to getTop(); execute pushes
// its results and returns how many they are.
package org.keplerproject.luajava;

public abstract class JavaFunction {

	protected LuaState L;

	public JavaFunction(LuaState L) {
		this.L = L;
	}

	public abstract int execute() throws LuaException;

	/** Makes this function the global of that name. */
	public void register(String name) throws LuaException {
		L.pushJavaFunction(this);
		L.setGlobal(name);
	}
}
