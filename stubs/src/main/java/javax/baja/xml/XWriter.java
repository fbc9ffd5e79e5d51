// Stand-in for the host framework: writes XML as UTF-8 text to a stream or a file.
package javax.baja.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes XML as UTF-8 text through a buffered writer; w, indent (two spaces per level) and safe
 * each return this so calls can be chained, and the text reaches the stream only on flush or
 * close.
 */
public class XWriter
  extends Writer
{
  public XWriter(OutputStream out)
  {
    this.out = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
  }

  public XWriter(File file)
    throws IOException
  {
    this(new FileOutputStream(file));
  }

  public XWriter prolog()
    throws IOException
  {
    return w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  public XWriter w(String s)
    throws IOException
  {
    out.write(s);
    return this;
  }

  public XWriter w(char c)
    throws IOException
  {
    out.write(c);
    return this;
  }

  public XWriter indent(int level)
    throws IOException
  {
    return w("  ".repeat(level));
  }

  /** Writes the text with the characters that XML reserves escaped. */
  public XWriter safe(String s)
    throws IOException
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<' -> out.write("&lt;");
        case '>' -> out.write("&gt;");
        case '&' -> out.write("&amp;");
        case '"' -> out.write("&quot;");
        case '\'' -> out.write("&apos;");
        default -> out.write(c);
      }
    }
    return this;
  }

  @Override
  public void write(char[] buf, int off, int len)
    throws IOException
  {
    out.write(buf, off, len);
  }

  @Override
  public void flush()
    throws IOException
  {
    out.flush();
  }

  @Override
  public void close()
    throws IOException
  {
    out.close();
  }

  private final Writer out;
}
