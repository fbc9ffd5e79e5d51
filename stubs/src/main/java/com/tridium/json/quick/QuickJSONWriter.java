// Stand-in for the host framework: the fast JSON writer, made on a writer.
package com.tridium.json.quick;

import com.tridium.json.JSONWriter;

import java.io.Writer;

public final class QuickJSONWriter
{
  private QuickJSONWriter() {}

  public static JSONWriter make(Writer writer)
  {
    return new JSONWriter(writer);
  }
}
