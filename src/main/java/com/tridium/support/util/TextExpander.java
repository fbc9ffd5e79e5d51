package com.tridium.support.util;

import java.util.function.Function;

/**
 * Expands the ${token} macros of a text through a resolver function.
 */
public class TextExpander
{
  /**
   * @param resolver gives the value of a token; what it throws, e.g. for an unknown token,
   *                 reaches the caller of expand.
   */
  public TextExpander(Function<String, String> resolver)
  {
    this.resolver = resolver;
  }

  /**
   * Replaces every ${token} with the resolver's value for it. Values are not expanded again, and
   * a "${" without a closing "}" stays as it is.
   */
  public String expand(String text)
  {
    StringBuilder out = new StringBuilder();
    int from = 0;
    int start;
    while ((start = text.indexOf("${", from)) >= 0)
    {
      int end = text.indexOf('}', start + 2);
      if (end < 0)
        break;
      out.append(text, from, start).append(resolver.apply(text.substring(start + 2, end)));
      from = end + 1;
    }
    return out.append(text.substring(from)).toString();
  }

  private final Function<String, String> resolver;
}
