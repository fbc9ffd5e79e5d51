// Stand-in for the host framework: writes JSON text to a writer as it is built.
package com.tridium.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

public class JSONWriter
{
  public JSONWriter(Writer writer)
  {
    this.writer = writer;
  }

  public JSONWriter object() { return open("{", true); }
  public JSONWriter endObject() { return close("}", true); }
  public JSONWriter array() { return open("[", false); }
  public JSONWriter endArray() { return close("]", false); }

  /** The key of the next member of the open object. */
  public JSONWriter key(String key)
  {
    if (open.isEmpty() || !open.peek().isObject || afterKey) throw new JSONException("A key belongs in an object, before a value");
    next();
    write(JSONObject.quote(key) + ':');
    afterKey = true;
    return this;
  }

  /** A string, number, boolean, JSON object or array; anything else is written as its text. */
  public JSONWriter value(Object value)
  {
    boolean plain = value == null || value instanceof Number || value instanceof Boolean
      || value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL;
    beginValue();
    write(plain ? String.valueOf(value) : JSONObject.quote(value.toString()));
    return this;
  }

  public JSONWriter value(boolean value) { return value((Object)value); }
  public JSONWriter value(long value) { return value((Object)value); }

  public void flush()
  {
    try { writer.flush(); } catch (IOException e) { throw new JSONException(e); }
  }

  public void close()
  {
    try { writer.close(); } catch (IOException e) { throw new JSONException(e); }
  }

  private JSONWriter open(String bracket, boolean isObject)
  {
    beginValue();
    write(bracket);
    open.push(new Level(isObject));
    return this;
  }

  private JSONWriter close(String bracket, boolean isObject)
  {
    if (open.isEmpty() || open.peek().isObject != isObject || afterKey) throw new JSONException("Nothing open to close with " + bracket);
    open.pop();
    write(bracket);
    return this;
  }

  /** A value goes after a key, in an array, or alone at the top. */
  private void beginValue()
  {
    if (afterKey)
    {
      afterKey = false;
      return;
    }
    if (!open.isEmpty())
    {
      if (open.peek().isObject) throw new JSONException("A value in an object needs a key");
      next();
    }
  }

  /** A comma before each member or element but the first. */
  private void next()
  {
    if (open.peek().hasMember) write(",");
    open.peek().hasMember = true;
  }

  private void write(String s)
  {
    try { writer.write(s); } catch (IOException e) { throw new JSONException(e); }
  }

  private static final class Level
  {
    Level(boolean isObject) { this.isObject = isObject; }
    final boolean isObject;
    boolean hasMember;
  }

  private final Writer writer;
  private final Deque<Level> open = new ArrayDeque<>();
  private boolean afterKey;
}
