// Stand-in for the host framework: the tags of a component. Its direct tags are its dynamic
// properties named by the slot-escaped tag id ("nc$3acloudId"); implied tags come from the rules of
// the smart tag dictionaries of the station's tag dictionary service.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;

/**
 * Direct tags are dynamic properties whose unescaped name has a colon after its first character;
 * implied tags from each smart tag dictionary never replace a direct tag of the same id.
 */
public class ComponentTags
  implements Tags
{
  public ComponentTags(BComponent component)
  {
    this.component = component;
  }

  public Optional<BIDataValue> get(Id id)
  {
    return getAll().stream().filter(t -> t.getId().equals(id)).map(Tag::getValue).findFirst();
  }

  public void set(Id id, BIDataValue value)
  {
    String name = SlotPath.escape(id.getQName());
    if (component.getProperty(name) == null) component.add(name, (BValue)value);
    else component.set(name, (BValue)value);
  }

  public boolean removeAll(Id id)
  {
    Property p = component.getProperty(SlotPath.escape(id.getQName()));
    if (p == null || !p.isDynamic()) return false;
    component.remove(p);
    return true;
  }

  public Collection<Tag> getAll()
  {
    Map<Id, Tag> tags = new LinkedHashMap<>();
    for (Property p : component.getPropertiesArray())
    {
      String name = SlotPath.unescape(p.getName());
      if (p.isDynamic() && name.indexOf(':') > 0 && component.get(p) instanceof BIDataValue v)
      {
        tags.put(Id.newId(name), new Tag(Id.newId(name), v));
      }
    }
    BTagDictionaryService service = (BTagDictionaryService)Sys.findService(BTagDictionaryService.TYPE).orElse(null);
    if (service != null)
    {
      for (BSmartTagDictionary dictionary : service.getChildren(BSmartTagDictionary.class))
      {
        for (Tag t : dictionary.getImpliedTags(component)) tags.putIfAbsent(t.getId(), t);
      }
    }
    return new ArrayList<>(tags.values());
  }

  private final BComponent component;
}
