package com.tridium.cloudLink.tag;

import com.tridium.cloudLink.tag.condition.BIsPointProxyTypeCondition;

import java.util.List;

import javax.baja.sys.BValue;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.util.BTypeSpec;

/**
 * The cloud tags of the station: the cloud tag dictionary and its rules.
 * <p>
 * So far this holds what the connection service's start calls; the installation of the dictionary
 * from the module palette, the type rule and the property-supplied tag come with the tag dictionary
 * and the model export.
 */
public final class CloudLinkTagUtil
{
  private CloudLinkTagUtil() {}

  /**
   * The tag dictionary of the namespace, installed from the palette when the station has none.
   */
  public static BSmartTagDictionary getOrAddTagDictionary(String namespace, String paletteOrd)
  {
    throw new UnsupportedOperationException("The " + namespace + " tag dictionary cannot be installed from " + paletteOrd + " yet");
  }

  /**
   * A tag rule for the control points whose proxy extension is of the type.
   */
  public static BTagRule makeProxyPointTagRule(String proxyExtTypeSpec)
  {
    BIsPointProxyTypeCondition condition = new BIsPointProxyTypeCondition();
    condition.setProxyExtType(BTypeSpec.make(proxyExtTypeSpec));
    BTagRule rule = new BTagRule();
    rule.add(CONDITION, condition);
    return rule;
  }

  /**
   * A tag rule for the components of the type.
   */
  public static BTagRule makeTagRule(String typeSpec)
  {
    throw new UnsupportedOperationException("Type tag rules for " + typeSpec + " are not written yet");
  }

  /**
   * A tag whose value joins the values of the named slots with the separator.
   */
  public static BValue createTag(String separator, List<String> slotNames)
  {
    throw new UnsupportedOperationException("Property-supplied tags of " + slotNames + " are not written yet");
  }

  private static final String CONDITION = "condition";
}
