package com.tridium.cloudLink.forge.model;

import java.io.IOException;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

/**
 * Encodes a value as a JSON document: a simple value as {"n": name, "t": type, "v": its text}, a
 * complex one as {"n": name, "t": type, "p": {property name: its value's document, ...}}. The
 * components below a component are encoded down to the depth given (0: none); the structs of a
 * value always are. Transient properties are left out unless they are asked for, and so are the
 * direct tags of a component (properties named by a tag id, such as "nc:cloudId").
 */
public class DefaultValueDocEncoder
  implements AutoCloseable
{
  public DefaultValueDocEncoder(ModelEncoderPlugin plugin)
    throws IOException
  {
    if (plugin == null)
    {
      throw new IOException("No plugin to encode to");
    }
    this.plugin = plugin;
  }

  public void setEncodeTransients(boolean encodeTransients)
  {
    this.encodeTransients = encodeTransients;
  }

  /**
   * Writes the document of the value as the next JSON value.
   */
  public void encode(String name, BValue value, int depth)
    throws IOException
  {
    startDocument(name, value);
    if (value instanceof BSimple)
    {
      plugin.key("v");
      plugin.value(((BSimple)value).encodeToString());
    }
    else
    {
      plugin.key("p");
      encodeProperties((BComplex)value, depth);
    }
    plugin.endObject();
  }

  /**
   * Opens the value's document with its name and type.
   */
  protected void startDocument(String name, BValue value)
    throws IOException
  {
    plugin.startObject();
    plugin.key("n");
    plugin.value(name);
    plugin.key("t");
    plugin.value(value.getType().toString());
  }

  /**
   * Writes the properties of the complex as one JSON object.
   */
  protected void encodeProperties(BComplex complex, int depth)
    throws IOException
  {
    plugin.startObject();
    for (Property p : complex.getPropertiesArray())
    {
      BValue value = complex.get(p);
      boolean isTag = SlotPath.unescape(p.getName()).indexOf(':') > 0;
      if ((!encodeTransients && Flags.isTransient(complex, p)) || isTag || !includeProperty(value, depth))
      {
        continue;
      }
      plugin.key(p.getName());
      if (value instanceof BComponent)
      {
        encodeChild(p.getName(), (BComponent)value, depth - 1);
      }
      else
      {
        encode(p.getName(), value, depth);
      }
    }
    plugin.endObject();
  }

  /**
   * A component below the one encoded is included down to the depth.
   */
  protected boolean includeProperty(BValue value, int depth)
  {
    return !(value instanceof BComponent) || depth > 0;
  }

  protected void encodeChild(String name, BComponent child, int depth)
    throws IOException
  {
    encode(name, child, depth);
  }

  @Override
  public void close()
    throws IOException
  {
    plugin = null;
  }

  protected ModelEncoderPlugin plugin;
  private boolean encodeTransients = true;
}
