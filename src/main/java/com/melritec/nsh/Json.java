package com.melritec.nsh;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Parses component props and command arguments into plain values: null, Boolean, Double, String,
 * ArrayList and LinkedHashMap. A null or malformed text gives null.
 */
final class Json {
  private Json() {}

  static Object parse(String json) {
    if (json == null) return null;
    try {
      return plain(new JSONTokener(json).nextValue());
    } catch (JSONException e) {
      return null;
    }
  }

  /** A prop color: an ARGB number, or null when the prop is not a number. */
  static Integer color(Object value) {
    return value instanceof Number ? (int) ((Number) value).longValue() : null;
  }

  private static Object plain(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      LinkedHashMap<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
      return list;
    }
    if (value instanceof Number) return ((Number) value).doubleValue();
    return value == JSONObject.NULL ? null : value;
  }
}
