// Stand-in for the host framework: helpers to read JSON objects.
package com.tridium.json;

public final class JSONUtil
{
  private JSONUtil() {}

  /** The member as a string, or null when the object has no such member. */
  public static String getString(JSONObject json, String key)
  {
    return json.optString(key, null);
  }
}
