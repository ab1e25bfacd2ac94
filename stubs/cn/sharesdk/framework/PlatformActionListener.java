// Stand-in for ShareSDK (the sharing SDK; no package is served): the answer to a platform action.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> result);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
