// Stand-in for an obfuscated analytics SDK (com.d.a), kept under the names the app calls: it
// records and sends nothing.
package com.d.a;

import android.content.Context;

public class b {

	/** Called from an activity's onResume; nothing is recorded. */
	public static void b(Context context) {
	}

	/** Called from an activity's onPause; nothing is recorded. */
	public static void a(Context context) {
	}
}
