// Stand-in for the host framework: an unchecked exception whose message is a lexicon key.
package javax.baja.sys;

import java.text.MessageFormat;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException
  extends BajaRuntimeException
{
  public LocalizableRuntimeException(String module, String key) { this(module, key, null, null); }
  public LocalizableRuntimeException(String module, String key, Object[] args) { this(module, key, args, null); }
  public LocalizableRuntimeException(String module, String key, Throwable cause) { this(module, key, null, cause); }

  public LocalizableRuntimeException(String module, String key, Object[] args, Throwable cause)
  {
    super(format(module, key, args), cause);
  }

  private static String format(String module, String key, Object[] args)
  {
    String text = Lexicon.make(module).getText(key);
    return args == null ? text : MessageFormat.format(text, args);
  }
}
