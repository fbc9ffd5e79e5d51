// Stand-in for the host framework: writes a component's diagnostic page as lines of text.
package javax.baja.spy;

import java.io.PrintWriter;
import java.io.Writer;

public class SpyWriter
  extends PrintWriter
{
  public SpyWriter(Writer out) { super(out, true); }

  public void startProps() { println("=="); }
  public void startProps(String title) { println("== " + title); }
  public void trTitle(String title, int span) { println("-- " + title); }
  public void prop(Object key, Object value) { println(key + ": " + value); }
  public void endProps() { println(); }
}
