/*
 * Copies the script in the background in 8 KB chunks and returns TRUE only after the whole stream
 * has been written and flushed. Any IOException returns FALSE. onPostExecute runs on the UI thread
 * and sets the loaded flag only when the copy succeeded.
 */
package com.obbedor.app.core.task;

import android.os.AsyncTask;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.db.DbConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把业务Lua脚本从assets放到应用文件目录
 * Copies the business script (AppConstants.LUA_FILE_NAME) from the assets to DbConfig.rootPath,
 * where LuaUtil loads it. BaseActivity.alreadyLoadLua is set once the copy is in place.
 */
public class LoadLuaTask extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = BaseActivity.baseContext.getAssets().open(AppConstants.LUA_FILE_NAME);
			File file = new File(DbConfig.rootPath + AppConstants.LUA_FILE_NAME);
			// Makes sure DbConfig.rootPath exists; without it, FileOutputStream cannot create the
			// file.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at the end of the asset; each pass writes only the len bytes it just
			// read.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return Boolean.TRUE;
		} catch (IOException e) {
			LogUtil.logError("LoadLuaTask", "Lua脚本复制失败");
			e.printStackTrace();
			return Boolean.FALSE;
		} finally {
			// Both streams are closed whether or not the copy worked; a failure while closing is
			// only printed and does not change the result.
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean copied) {
		// On FALSE the flag is left as it was.
		if (copied)
			BaseActivity.alreadyLoadLua = true;
	}
}
