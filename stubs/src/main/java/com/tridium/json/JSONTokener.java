// Stand-in for the host framework: reads JSON values from text.
package com.tridium.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class JSONTokener
{
  public JSONTokener(Reader reader) { this.reader = reader; }
  public JSONTokener(String s) { this(new StringReader(s)); }

  /** The next value: a JSONObject, JSONArray, String, Boolean, number or JSONObject.NULL. */
  public Object nextValue()
  {
    char c = nextClean();
    switch (c)
    {
      case '{': back(); return new JSONObject(this);
      case '[': back(); return new JSONArray(this);
      case '"': return nextString();
      default:
        StringBuilder s = new StringBuilder();
        while (c != 0 && ",:]} \t\r\n".indexOf(c) < 0) { s.append(c); c = next(); }
        back();
        return literal(s.toString());
    }
  }

  private static Object literal(String s)
  {
    switch (s)
    {
      case "true": return Boolean.TRUE;
      case "false": return Boolean.FALSE;
      case "null": return JSONObject.NULL;
      case "": throw new JSONException("Missing value");
      default:
        try
        {
          if (s.contains(".") || s.contains("e") || s.contains("E")) return Double.valueOf(s);
          long l = Long.parseLong(s);
          return l == (int)l ? (Object)(int)l : (Object)l;
        }
        catch (NumberFormatException e)
        {
          throw new JSONException("Bad value: " + s);
        }
    }
  }

  String nextString()
  {
    StringBuilder s = new StringBuilder();
    for (char c = next(); c != '"'; c = next())
    {
      if (c == 0) throw new JSONException("Unterminated string");
      if (c == '\\')
      {
        c = next();
        switch (c)
        {
          case 'b' -> s.append('\b');
          case 't' -> s.append('\t');
          case 'n' -> s.append('\n');
          case 'f' -> s.append('\f');
          case 'r' -> s.append('\r');
          case 'u' -> s.append((char)Integer.parseInt("" + next() + next() + next() + next(), 16));
          default -> s.append(c);
        }
      }
      else
      {
        s.append(c);
      }
    }
    return s.toString();
  }

  /** The next character that is not white space, or 0 at the end. */
  char nextClean()
  {
    char c = next();
    while (c != 0 && Character.isWhitespace(c)) c = next();
    return c;
  }

  char next()
  {
    if (pushed >= 0)
    {
      char c = (char)pushed;
      pushed = -1;
      return c;
    }
    try
    {
      int c = reader.read();
      last = c < 0 ? 0 : (char)c;
      return last;
    }
    catch (IOException e)
    {
      throw new JSONException(e);
    }
  }

  void back() { pushed = last; }

  private final Reader reader;
  private char last;
  private int pushed = -1;
}
