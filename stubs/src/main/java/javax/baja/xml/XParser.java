// Stand-in for the host framework: a pull parser of XML (UTF-8) that builds XElem trees. It reads
// one element after another at the top level; the prolog, comments, processing instructions and
// the doctype are skipped.
package javax.baja.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class XParser
{
  public static final int EOF = -1;
  public static final int ELEM_START = 1;
  public static final int ELEM_END = 2;
  public static final int TEXT = 3;

  public static XParser make(InputStream in)
  {
    return new XParser(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
  }

  private XParser(Reader in)
  {
    this.in = in;
  }

  /**
   * Moves to the next element start, element end or text and returns its kind; EOF (-1) at the
   * end of the input. White space outside every element is skipped.
   */
  public int next()
    throws IOException
  {
    current = null;
    text = null;
    if (emptyPending)
    {
      emptyPending = false;
      open.pop();
      return ELEM_END;
    }
    while (true)
    {
      int c = peek();
      if (c < 0)
      {
        if (!open.isEmpty()) throw error("Unexpected end of input in <" + open.peek() + ">");
        return EOF;
      }
      if (c != '<')
      {
        String t = readText();
        if (!open.isEmpty()) return text(t);
        if (!t.isBlank()) throw error("Text outside an element");
        continue;
      }
      read();
      c = read();
      if (c == '?')
        skipPast("?>");
      else if (c == '!' && peek() == '-')
      {
        expect("--");
        skipPast("-->");
      }
      else if (c == '!' && peek() == '[')
      {
        expect("[CDATA[");
        String t = readUntil("]]>");
        if (open.isEmpty()) throw error("Text outside an element");
        return text(t);
      }
      else if (c == '!')
        skipPast(">");
      else if (c == '/')
      {
        String name = readName(read());
        skipSpace();
        expect(">");
        if (open.isEmpty() || !open.peek().equals(name)) throw error("Unexpected </" + name + ">");
        open.pop();
        return ELEM_END;
      }
      else
        return start(c);
    }
  }

  /** Reads the element whose start next() has just returned, through its end. */
  public XElem parseCurrent(boolean close)
    throws IOException
  {
    if (current == null) throw error("Not at an element start");
    XElem elem = current;
    try
    {
      for (int kind = next(); kind != ELEM_END; kind = next())
      {
        if (kind == ELEM_START) elem.addContent(parseCurrent(false));
        else if (!text.isBlank()) elem.addText(text);
      }
    }
    finally
    {
      if (close) in.close();
    }
    return elem;
  }

  /** Reads the first element of the input, the document's root. */
  public XElem parse(boolean close)
    throws IOException
  {
    int kind;
    while ((kind = next()) != ELEM_START)
    {
      if (kind == EOF)
      {
        if (close) in.close();
        throw error("No element in the input");
      }
    }
    return parseCurrent(close);
  }

  public XElem parse()
    throws IOException
  {
    return parse(true);
  }

////////////////////////////////////////////////////////////////
// Lexer
////////////////////////////////////////////////////////////////

  private int text(String t)
  {
    text = t;
    return TEXT;
  }

  private int start(int first)
    throws IOException
  {
    current = new XElem(readName(first));
    while (true)
    {
      skipSpace();
      int c = peek();
      if (c == '/' || c == '>') break;
      String name = readName(read());
      skipSpace();
      expect("=");
      skipSpace();
      int quote = read();
      if (quote != '"' && quote != '\'') throw error("Attribute " + name + " has no quoted value");
      StringBuilder value = new StringBuilder();
      for (c = read(); c != quote; c = read())
      {
        if (c < 0 || c == '<') throw error("Unterminated attribute " + name);
        // Tabs and line breaks in an attribute value are kept as read, whereas an XML 1.0 parser
        // replaces each of them with a space.
        value.append(c == '&' ? entity() : (char)c);
      }
      current.addAttr(name, value.toString());
    }
    emptyPending = read() == '/';
    if (emptyPending) expect(">");
    open.push(current.name());
    return ELEM_START;
  }

  private String readName(int first)
    throws IOException
  {
    StringBuilder name = new StringBuilder();
    for (int c = first; ; c = read())
    {
      name.append((char)c);
      int n = peek();
      if (n < 0 || Character.isWhitespace(n) || n == '=' || n == '>' || n == '/' || n == '<') break;
    }
    if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_' && name.charAt(0) != ':')
      throw error("Bad name " + name);
    return name.toString();
  }

  private String readText()
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    for (int c = peek(); c >= 0 && c != '<'; c = peek())
    {
      read();
      // A \r\n pair in text stays as read here, whereas an XML 1.0 parser hands it on as a single
      // \n.
      s.append(c == '&' ? entity() : (char)c);
    }
    return s.toString();
  }

  private String entity()
    throws IOException
  {
    StringBuilder ref = new StringBuilder();
    for (int c = read(); c != ';'; c = read())
    {
      if (c < 0 || ref.length() > 10) throw error("Bad entity &" + ref);
      ref.append((char)c);
    }
    String r = ref.toString();
    switch (r)
    {
      case "lt": return "<";
      case "gt": return ">";
      case "amp": return "&";
      case "quot": return "\"";
      case "apos": return "'";
    }
    try
    {
      if (r.startsWith("#x")) return new String(Character.toChars(Integer.parseInt(r.substring(2), 16)));
      if (r.startsWith("#")) return new String(Character.toChars(Integer.parseInt(r.substring(1))));
    }
    catch (IllegalArgumentException e)
    {
      // reported below
    }
    throw error("Bad entity &" + r + ";");
  }

  private String readUntil(String end)
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    while (s.length() < end.length() || !s.substring(s.length() - end.length()).equals(end))
    {
      int c = read();
      if (c < 0) throw error("Missing " + end);
      s.append((char)c);
    }
    return s.substring(0, s.length() - end.length());
  }

  private void skipPast(String end)
    throws IOException
  {
    readUntil(end);
  }

  private void skipSpace()
    throws IOException
  {
    while (peek() >= 0 && Character.isWhitespace(peek())) read();
  }

  private void expect(String s)
    throws IOException
  {
    for (int i = 0; i < s.length(); i++)
      if (read() != s.charAt(i)) throw error("Expected " + s);
  }

  private int peek()
    throws IOException
  {
    if (peeked == NONE)
    {
      peeked = in.read();
      if (peeked == '\uFEFF' && line == 1 && column == 0) peeked = in.read();
    }
    return peeked;
  }

  private int read()
    throws IOException
  {
    int c = peek();
    peeked = NONE;
    if (c == '\n')
    {
      line++;
      column = 0;
    }
    else column++;
    return c;
  }

  private IOException error(String msg)
  {
    return new IOException("XML line " + line + ": " + msg);
  }

  private static final int NONE = -2;

  private final Reader in;
  private final Deque<String> open = new ArrayDeque<>();
  private int peeked = NONE;
  private int line = 1;
  private int column;
  private boolean emptyPending;
  private XElem current;
  private String text;
}
