package com.tridium.cloudLink.tag;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.tag.condition.BIsPointProxyTypeCondition;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.tag.TagDictionary;
import javax.baja.tagdictionary.BIsTypeCondition;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.util.BTypeSpec;

/**
 * The cloud tags of the station: the cloud tag dictionary and its rules, the cloud id tag
 * (nc:cloudId) and the tag that keeps an entity out of the model (nc:excluded).
 */
public final class CloudLinkTagUtil
{
  private CloudLinkTagUtil() {}

  /**
   * The tag dictionary of the namespace in the tag dictionary service. When the service has none, a
   * copy of the dictionary the palette ord names is added to it.
   */
  public static BSmartTagDictionary getOrAddTagDictionary(String namespace, String paletteOrd)
  {
    BTagDictionaryService service = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    for (TagDictionary dictionary : service.getTagDictionaries())
    {
      if (dictionary instanceof BSmartTagDictionary && namespace.equals(dictionary.getNamespace()))
      {
        return (BSmartTagDictionary)dictionary;
      }
    }

    BSmartTagDictionary palette = (BSmartTagDictionary)BOrd.make(paletteOrd).get();
    BSmartTagDictionary dictionary = (BSmartTagDictionary)palette.newCopy();
    service.add(palette.getName(), dictionary);
    log.info("Installed the " + namespace + " tag dictionary from " + paletteOrd);
    return dictionary;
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
    BIsTypeCondition condition = new BIsTypeCondition();
    condition.setTypeSpec(BTypeSpec.make(typeSpec));
    BTagRule rule = new BTagRule();
    rule.add(CONDITION, condition);
    return rule;
  }

  /**
   * A tag whose value joins the values of the named slots with the separator.
   */
  public static BValue createTag(String separator, List<String> slotNames)
  {
    return new BPropertySuppliedTagInfo(separator, slotNames);
  }

  /**
   * True for an entity that carries the excluded tag, or whose parent component does: tagging a
   * device keeps its points out of the model, and tagging a point keeps its proxy extension out.
   */
  public static final Predicate<BIEntity> entityExcludedFromModel = entity ->
  {
    Object e = entity;
    while (e instanceof BIEntity)
    {
      if (((BIEntity)e).tags().get(CloudLinkConstants.EXCLUDED_TAG_ID).isPresent())
      {
        return true;
      }
      e = e instanceof BComplex ? ((BComplex)e).getParent() : null;
    }
    return false;
  };

  /**
   * The cloud id tag of the object, as text; empty when it has none.
   */
  public static Optional<String> getCloudIdString(BIObject object)
  {
    if (!(object instanceof BIEntity))
    {
      return Optional.empty();
    }
    return getTag((BIEntity)object, CloudLinkConstants.CLOUD_ID).map(CloudLinkTagUtil::toText);
  }

  public static void setCloudId(BIEntity entity, String cloudId)
  {
    addTag(entity, CloudLinkConstants.CLOUD_ID, BString.make(cloudId));
  }

  /**
   * The cloud id of the entity. An entity without one gets the id the function makes for it, kept
   * as its cloud id tag.
   */
  public static String getOrAddCloudId(BIEntity entity, Function<BIEntity, String> idFunction)
  {
    Optional<String> cloudId = getCloudIdString(entity);
    if (cloudId.isPresent())
    {
      return cloudId.get();
    }
    String newId = idFunction.apply(entity);
    if (newId == null || newId.isEmpty())
    {
      throw makeCloudIdExceptionSupplier(entity).get();
    }
    setCloudId(entity, newId);
    return newId;
  }

  public static Optional<BIDataValue> getTag(BIEntity entity, Id id)
  {
    return entity.tags().get(id);
  }

  /**
   * Adds the tag to the entity, or gives the one it has the value.
   */
  public static void addTag(BIEntity entity, Id id, BIDataValue value)
  {
    entity.tags().set(id, value);
  }

  public static Supplier<? extends RuntimeException> makeCloudIdExceptionSupplier(BIEntity entity)
  {
    return () -> new IllegalStateException("No cloud id can be made for " + entity);
  }

  private static String toText(BIDataValue value)
  {
    try
    {
      return value.encodeToString();
    }
    catch (Exception e)
    {
      return value.toString();
    }
  }

  private static final String CONDITION = "condition";
  private static final Logger log = Logger.getLogger("cloudLink.tag");
}
