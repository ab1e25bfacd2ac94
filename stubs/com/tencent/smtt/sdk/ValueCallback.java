// Stand-in for the Tencent X5 web view SDK (no package is served): the same as
// android.webkit.ValueCallback, which it extends.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
