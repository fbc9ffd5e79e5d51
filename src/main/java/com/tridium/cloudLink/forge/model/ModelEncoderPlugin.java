package com.tridium.cloudLink.forge.model;

import com.tridium.json.JSONException;
import com.tridium.json.JSONWriter;

import java.io.IOException;

/**
 * The JSON sink of the model encoders: what they encode goes to the writer of the model file.
 * A write that fails is an IOException.
 */
public class ModelEncoderPlugin
{
  public ModelEncoderPlugin(JSONWriter writer)
  {
    this.writer = writer;
  }

  public void key(String key) throws IOException
  {
    write(() -> writer.key(key));
  }

  public void value(Object value) throws IOException
  {
    write(() -> writer.value(value));
  }

  public void startObject() throws IOException
  {
    write(writer::object);
  }

  public void endObject() throws IOException
  {
    write(writer::endObject);
  }

  public void startArray() throws IOException
  {
    write(writer::array);
  }

  public void endArray() throws IOException
  {
    write(writer::endArray);
  }

  private static void write(Runnable write) throws IOException
  {
    try
    {
      write.run();
    }
    catch (JSONException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  private final JSONWriter writer;
}
