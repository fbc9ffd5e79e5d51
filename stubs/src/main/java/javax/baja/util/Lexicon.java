// Stand-in for the host framework: a module's localized texts, read from <module>.lexicon (a
// properties file) on the class path. For a missing key get gives null and getText the key itself.
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public final class Lexicon
{
  public static Lexicon make(String module)
  {
    return CACHE.computeIfAbsent(module, Lexicon::new);
  }

  /**
   * The context is ignored here, so every language gets the same texts from <module>.lexicon,
   * whereas the framework's Lexicon chooses its texts by the context's language.
   */
  public static Lexicon make(String module, Context cx) { return make(module); }
  public static Lexicon make(BModule module) { return make(module.getModuleName()); }
  public static Lexicon make(BModule module, Context cx) { return make(module.getModuleName()); }
  public static Lexicon make(Class<?> cls) { return make(Type.moduleName(cls)); }
  public static Lexicon make(Class<?> cls, Context cx) { return make(cls); }

  private Lexicon(String module)
  {
    this.module = module;
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream(module + ".lexicon"))
    {
      if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (IOException ignore)
    {
    }
  }

  public String getModuleName() { return module; }

  public String get(String key) { return props.getProperty(key); }

  public String get(String key, String def) { return props.getProperty(key, def); }

  public String getText(String key) { return get(key, key); }

  public String getText(String key, Object... args) { return MessageFormat.format(getText(key), args); }

  private final String module;
  private final Properties props = new Properties();
  private static final Map<String, Lexicon> CACHE = new ConcurrentHashMap<>();
}
