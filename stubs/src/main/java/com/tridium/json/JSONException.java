// Stand-in for the host framework: a JSON text that cannot be read, or a missing value.
package com.tridium.json;

public class JSONException
  extends RuntimeException
{
  public JSONException(String message) { super(message); }
  public JSONException(Throwable cause) { super(cause); }
}
