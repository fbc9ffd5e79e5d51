// Stand-in for the host framework: a JSON array.
package com.tridium.json;

import java.util.ArrayList;
import java.util.List;

public class JSONArray
{
  public JSONArray() {}

  public JSONArray(String json) { this(new JSONTokener(json)); }

  public JSONArray(JSONTokener t)
  {
    if (t.nextClean() != '[') throw new JSONException("A JSON array must begin with '['");
    char c = t.nextClean();
    if (c == ']') return;
    t.back();
    while (true)
    {
      list.add(t.nextValue());
      c = t.nextClean();
      if (c == ']') return;
      if (c != ',') throw new JSONException("Expected ',' or ']'");
    }
  }

  public int length() { return list.size(); }

  public Object get(int index)
  {
    if (index < 0 || index >= list.size()) throw new JSONException("JSONArray[" + index + "] not found");
    return list.get(index);
  }

  public String getString(int index)
  {
    if (get(index) instanceof String s) return s;
    throw new JSONException("JSONArray[" + index + "] is not a string");
  }

  public JSONObject getJSONObject(int index)
  {
    if (get(index) instanceof JSONObject o) return o;
    throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
  }

  public JSONArray put(Object value)
  {
    list.add(value == null ? JSONObject.NULL : value);
    return this;
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder("[");
    for (Object v : list)
    {
      if (s.length() > 1) s.append(',');
      s.append(JSONObject.valueToString(v));
    }
    return s.append(']').toString();
  }

  private final List<Object> list = new ArrayList<>();
}
