package com.tridium.support.signing;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * A FileSigner that embeds the signature in the text file itself. The signed file is the text,
 * ending with a line break, followed by one comment line that holds the base64 of a detached
 * signature block (see {@link SigningUtil#generateSignature}) over all the text before it.
 */
public class TextFileSigner extends FileSigner
{
  public TextFileSigner(PrivateKey privateKey, X509Certificate[] certChain, URL tsa)
  {
    super(privateKey, certChain, tsa);
  }

  /**
   * Writes src with its signature line to dest, which may be src itself.
   */
  public void signFile(Path src, Path dest, CommentLine comment) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(Files.readAllBytes(src));
    byte[] text = out.toByteArray();
    if (text.length > 0 && text[text.length - 1] != '\n')
    {
      out.write('\n');
      text = out.toByteArray();
    }
    byte[] block = SigningUtil.generateSignature(text, tsa, privateKey, certChain);
    out.write(comment.format(Base64.getEncoder().encodeToString(block)).getBytes(StandardCharsets.UTF_8));
    Files.write(dest, out.toByteArray());
  }

  /**
   * How a kind of text file writes a comment line, e.g. "&lt;!--" and "--&gt;" for XML such as modl
   * files, or "#" and "" for properties.
   */
  public static class CommentLine
  {
    public CommentLine(String start, String end)
    {
      this.start = start;
      this.end = end;
    }

    /** The comment line holding text, with its line break. */
    public String format(String text)
    {
      return start + ' ' + text + (end.isEmpty() ? "" : " " + end) + '\n';
    }

    private final String start;
    private final String end;
  }
}
