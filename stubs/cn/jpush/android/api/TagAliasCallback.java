// Stand-in for the JPush push service client (no client package is served): the answer to setAlias.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/**
	 * @param responseCode 0 when the alias and tags were set, otherwise the reason they were not
	 */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
