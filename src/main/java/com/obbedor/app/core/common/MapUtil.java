package com.obbedor.app.core.common;

import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtil {

	/**
	 * The value under key as text; "" when the map is null, the key is absent or the value is null.
	 */
	public static String getMapString(Map map, String key) {
		if (map == null)
			return "";
		return StringUtils.nullToEmpty(map.get(key));
	}
}
