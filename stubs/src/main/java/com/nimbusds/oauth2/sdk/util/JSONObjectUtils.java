// Stand-in for the maker's JSON object utilities, over json-smart.
package com.nimbusds.oauth2.sdk.util;

import com.nimbusds.oauth2.sdk.ParseException;

import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

public final class JSONObjectUtils {

	public static JSONObject parse(final String s)
		throws ParseException {
		Object o = null;
		try {
			o = s != null ? new JSONParser(JSONParser.MODE_RFC4627).parse(s) : null;
		} catch (net.minidev.json.parser.ParseException e) {
			// reported below
		}
		if (o instanceof JSONObject) {
			return (JSONObject) o;
		}
		// The parser's own error is dropped here, so malformed text and valid non-object JSON give
		// the same message; the SDK passes the parser's message on.
		throw new ParseException("Invalid JSON object");
	}

	private static <T> T get(final JSONObject o, final String key, final Class<T> type)
		throws ParseException {
		if (! type.isInstance(o.get(key))) {
			throw new ParseException("Missing or invalid JSON object member: " + key);
		}
		return type.cast(o.get(key));
	}

	public static String getString(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, String.class);
	}

	public static boolean getBoolean(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, Boolean.class);
	}

	public static JSONObject getJSONObject(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, JSONObject.class);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getStringList(final JSONObject o, final String key)
		throws ParseException {
		List<?> list = get(o, key, List.class);
		if (! list.stream().allMatch(String.class::isInstance)) {
			throw new ParseException("Invalid JSON string array: " + key);
		}
		return (List<String>) list;
	}

	public static List<String> getStringList(final JSONObject o, final String key, final List<String> def)
		throws ParseException {
		return o.get(key) != null ? getStringList(o, key) : def;
	}
}
