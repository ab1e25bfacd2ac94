/*
 * Runs the app's Lua business script through one shared LuaState that is built lazily on the first
 * getLua call. initLua opens the standard libraries and binds the current activity as the global
 * "activity". It sends print to the log, adds a require loader and the files folder to
 * package.path, and then runs json.lua and the business script. initLuaDB then calls the script's
 * luaInitForAndroid with the session values as a JSON string. excuteLuaMethod calls a named global
 * Lua function with a JSON string argument and parses the string it returns back into a
 * JSONObject.
 */
package com.obbedor.app.core.common;

import android.util.Log;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.db.BaseLDBusiness;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaUtil {
    /**
     * Null until initLua runs and never cleared here, so every later call reuses the same
     * interpreter and its globals.
     */
    private static LuaState luaState = null;
    private static final String PATH = "data/data/" + ToastUtil.getPackageName() + "/files/";


    /**
     * 执行Lua方法
     */
    public static synchronized JSONObject excuteLuaMethod(JSONObject param, String luaMethodName, String jsonObjName, String defMsg) {
        // Returned as it stands when an exception is caught below, so a caller can get an empty
        // object with no IsSuccess key.
        JSONObject result = new JSONObject();

        LuaState lua = getLua();

        int status = -1;
        try {
            // Pushes the global function; if the script was not loaded it is nil, and pcall then
            // fails with a nonzero status. pcall(1, 1, 0) passes one argument, wants one result
            // and uses no error handler.
            lua.getField(LuaState.LUA_GLOBALSINDEX, luaMethodName);
            lua.pushString(param.toString());
            status = lua.pcall(1, 1, 0);
            LogUtil.info("LuaUtil", "" + status);

            if (status != 0) {
                // On failure the single value left is the error message; popping it keeps the
                // stack balanced, and the message is not reported.
                lua.pop(1);
                result.put("IsSuccess", false);
                if (StringUtils.isNotEmpty(defMsg)) {
                    result.put("Message", defMsg);
                } else {
                    result.put("Message", "操作失败");
                }
            } else {
                // Stores the result as a global named jsonObjName, which pops it, then pushes it
                // back, so the last answer stays readable in Lua (e.g. insertLog_result).
                lua.setField(LuaState.LUA_GLOBALSINDEX, jsonObjName);
                lua.getGlobal(jsonObjName);

                // The Lua function must return a string holding a JSON object; otherwise an
                // exception is raised before result is reassigned and is caught below.
                String luaResult = lua.toString(-1);
                lua.pop(1);
                Log.e("LuaUtil", luaResult);
                result = new JSONObject(luaResult);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String getDbFilePath() {
        return DbConfig.rootPath + AppSession.getInstance().getDbName();
    }

    /**
     * initLua must come before initLuaDB because luaInitForAndroid is defined by the business
     * script that initLua loads.
     */
    public static LuaState getLua() {
        if (luaState != null)
            return luaState;

        initLua();

        initLuaDB();

        return luaState;
    }

    public static void initLua() {
        luaState = LuaStateFactory.newLuaState();
        luaState.openLibs();

        try {
            // Bound once when the state is created.
            luaState.pushJavaObject(BaseActivity.thisObj);
            luaState.setGlobal("activity");

            // Register our library
            PrintFunction osLib = new PrintFunction(luaState);
            // Registered after openLibs, so it overrides Lua's own print.
            osLib.register("print");

            // 加载自定义的require加载器
            PackageLoaderFunction packageLoader = new PackageLoaderFunction(
                    luaState);
            // 获得package表
            luaState.getGlobal("package");

            // 获得package.loaders表
            luaState.getField(-1, "loaders");
            // 获得loaders的长度
            int numLoaders = luaState.objLen(-1);
            // 将自己的loader添加进package.loaders表
            luaState.pushJavaFunction(packageLoader);
            // Appended at the end of package.loaders, so require tries the built-in searchers
            // first and this loader only after they all fail.
            luaState.rawSetI(-2, numLoaders + 1);
            luaState.pop(1);// 移除loaders表

            // 获得path字段
            luaState.getField(-1, "path");
            // 获得path目录
            String luaPath = BaseActivity.baseAct.getFilesDir() + "/?.lua";
            // The leading ';' joins it to the existing templates, e.g. require "a.b" can then
            // match files/a/b.lua.
            luaState.pushString(";" + luaPath);

            // 连接原path和luaPath
            luaState.concat(2);
            // 将path字段设置为新值
            luaState.setField(-2, "path");

            // Pops the package table, leaving the stack as it was before this block.
            luaState.pop(1);

            luaState.openSqlite();
            // Loaded before the business script, so its globals exist when that script's top-level
            // code runs; if the resource is absent, readStream gets null, the exception lands in
            // the outer catch and the business script is not loaded either.
            String jsonStr = LuaUtil.readStream(BaseActivity.baseContext
                    .getClass()
                    .getResourceAsStream("/assets/json.lua"));
            luaState.LdoString(jsonStr);// 加载JSON解析文件

            /**
             * 解密获取Lua脚本文件内容
             */
            InputStream mInputStream = null;
            InputStream mIn = null;
            //生成密钥
            final String keyStr = FileEncrypter.getKey(BaseActivity.baseContext.getResources().getString(R.string.key_one), BaseActivity.baseContext.getResources().getString(R.string.key_two), BaseActivity.baseContext.getResources().getString(R.string.key_three));
            try {
                // If this file is missing, the exception is caught, and the state keeps running
                // without the script's functions.
                mInputStream = new FileInputStream(new File(DbConfig.rootPath + AppConstants.luaFileName));
                //解密入参为：字节流、密钥，此方法的作用是解密
                mIn = new FileEncrypter().decryptAsStream(mInputStream, keyStr);
                jsonStr = LuaUtil.readStream(mIn);
                LogUtil.debug("LuaUtil", jsonStr);
                luaState.LdoString(jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 关闭流
                if (mIn != null) {
                    // decryptAsStream hands back the same stream, so both closes reach one object;
                    // a second close on a closed stream has no effect, and an IOException from
                    // either goes to the outer catch.
                    mIn.close();
                }
                if (mInputStream != null) {
                    mInputStream.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化lua db文件
     */
    public static synchronized void initLuaDB() {
        // Lets initLuaDB be called on its own; getLua never recurses here because luaState is
        // already set by then.
        if (luaState == null)
            initLua();

        luaState.getField(LuaState.LUA_GLOBALSINDEX, "luaInitForAndroid");
        String dbPath = getDbFilePath();
        try {
            JSONObject paras = new JSONObject();

            paras.put("DBPath", dbPath);
            paras.put("UserId", AppSession.getInstance().getUserId());
            paras.put("ContactId", AppSession.getInstance().getContactId());
            paras.put("SOBId", AppSession.getInstance().getSobId());
            paras.put("UserName", AppSession.getInstance().getUserName());
            paras.put("ClientType", "3");
            paras.put("IP", AppConstants.ip);
            paras.put("IPAddress", AppConstants.ipAddress);
            paras.put("ClientVersion", ToastUtil.getClientVersion(BaseActivity.baseContext));
            paras.put("ClientName", ToastUtil.getClientName());
            paras.put("ProductType", PermissionUtil.getProductType());
            // the login answer's Data: a new account database takes its first rows from it
            paras.put("LoginInfo", AppSession.getInstance().getLoginInfo());

            LogUtil.debug("LuaUtil", "初始化Lua参数:" + paras.toString());
            luaState.pushString(paras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No results are kept; on failure the error message is logged and popped.
        if (luaState.pcall(1, 0, 0) != 0) {
            LogUtil.info("LuaUtil", "" + luaState.toString(-1));
            luaState.pop(1);
        }

        // The log goes through excuteLuaMethod and getLua, which returns the existing state, so it
        // runs in the just-initialised database.
        if (!LoginActivity.login_flag) {
            // 记录登录日志
            BaseLDBusiness baseLDBusiness = new BaseLDBusiness();
            baseLDBusiness.saveOperateLog("1", "登录", "", "", "");
        }
    }

    /**
     * Reads in 4096-byte blocks until read answers -1. The bytes are kept raw for LloadBuffer, and
     * the caller closes the stream.
     */
    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Reads one byte at a time and decodes with the platform default charset. On IOException it
     * answers "", and it does not close the stream.
     */
    public static String readStream(InputStream is) {
        String readStr = "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }

            readStr = bo.toString();
        } catch (IOException e) {
        }

        return readStr;
    }

    /**
     * The business script ships as written: the key is only the three parts put together, and the
     * stream is handed on unchanged.
     */
    static class FileEncrypter {
        static String getKey(String one, String two, String three) {
            return StringUtils.nullToEmpty(one) + StringUtils.nullToEmpty(two) + StringUtils.nullToEmpty(three);
        }

        InputStream decryptAsStream(InputStream in, String key) {
            return in;
        }
    }

    /**
     * Lua's print: the arguments, joined by tabs, go to the log.
     */
    static class PrintFunction extends JavaFunction {
        PrintFunction(LuaState L) {
            super(L);
        }

        @Override
        public int execute() throws LuaException {
            StringBuilder text = new StringBuilder();
            // luajava puts the function object itself at index 1, so arguments start at 2. For
            // example, print("a", 1) logs "a\t1", while nil, booleans and tables log "(not a
            // string)".
            for (int i = 2; i <= L.getTop(); i++) {
                if (i > 2)
                    text.append('\t');
                String s = L.toString(i);
                text.append(s == null ? "(not a string)" : s);
            }
            LogUtil.logInfo("Lua", text.toString());
            return 0;
        }
    }

    /**
     * Package loader of require: finds "<name>.lua" in the assets or in the files folder and
     * answers the chunk as the module's loader, or a message saying where it was looked for.
     */
    static class PackageLoaderFunction extends JavaFunction {
        PackageLoaderFunction(LuaState L) {
            super(L);
        }

        @Override
        public int execute() throws LuaException {
            // Returns one value: either the loaded chunk or a message that require adds to its
            // "module not found" text, hence the leading "\n\t".
            String name = L.toString(2);
            if (name == null) {
                L.pushString("\n\tmodule name is not a string");
                return 1;
            }
            // For example, "ui.main" becomes "ui/main.lua", looked up first in the assets and then
            // under the files folder.
            String fileName = name.replace('.', '/') + ".lua";
            byte[] chunk = null;
            InputStream in = null;
            try {
                in = BaseActivity.baseContext.getAssets().open(fileName);
                chunk = readAll(in);
            } catch (IOException e) {
                // A missing asset throws FileNotFoundException, which falls through to the
                // files-folder lookup.
                chunk = null;
            } finally {
                close(in);
            }
            if (chunk == null) {
                File file = new File(BaseActivity.baseContext.getFilesDir(), fileName);
                if (file.isFile()) {
                    in = null;
                    try {
                        in = new FileInputStream(file);
                        chunk = readAll(in);
                    } catch (IOException e) {
                        chunk = null;
                    } finally {
                        close(in);
                    }
                }
            }
            if (chunk == null) {
                L.pushString("\n\tno asset '" + fileName + "'\n\tno file '" + fileName + "' in the files folder");
                return 1;
            }
            // On a syntax error the message is left instead of the loader, and require reports it.
            L.LloadBuffer(chunk, name);
            return 1;
        }

        private static void close(InputStream in) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
