// Stand-in for an obfuscated analytics SDK (com.d.a), kept under the names the app calls: it
// records and sends nothing.
package com.d.a;

public class a_2 {

	/** Takes the app's channel name at start-up; nothing is sent. */
	public static void a(String channel) {
	}
}
