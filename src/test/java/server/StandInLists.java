package server;

import org.json.JSONArray;
import org.json.JSONException;

/** Test access to the stand-in server's kept lists (Feedback, Announcements, RecommendApps, Activities ...). */
public class StandInLists {
	public static JSONArray list(StandInServer server, String name) throws JSONException {
		return server.state.getJSONArray(name);
	}
}
