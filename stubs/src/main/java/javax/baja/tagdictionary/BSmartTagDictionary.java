// Stand-in for the host framework: a tag dictionary of one namespace: the tags it defines (its
// tagDefinitions' BTagInfo children) and the rules that imply its tags on the entities they match.
package javax.baja.tagdictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.RelationInfo;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagInfo;

@NiagaraType
public class BSmartTagDictionary
  extends BComponent
  implements TagDictionary
{
  public static final Property namespace = newProperty(0, "", null);
  public static final Property tagDefinitions = newProperty(0, new BComponent(), null);
  public static final Property tagRules = newProperty(0, new BComponent(), null);

  public String getNamespace() { return getString(namespace); }
  public BComponent getTagDefinitions() { return (BComponent)get(tagDefinitions); }
  public BComponent getTagRules() { return (BComponent)get(tagRules); }

  public Iterator<TagInfo> getTags()
  {
    return Arrays.<TagInfo>asList(getTagDefinitions().getChildren(BTagInfo.class)).iterator();
  }

  public Iterator<RelationInfo> getRelations() { return Collections.emptyIterator(); }

  /** The tags of this namespace that the rules matching the entity give it. */
  public List<Tag> getImpliedTags(Entity entity)
  {
    List<Tag> tags = new ArrayList<>();
    for (BTagRule rule : getTagRules().getChildren(BTagRule.class))
    {
      if (!rule.test(entity)) continue;
      for (BTagInfo info : rule.getTagList().getChildren(BTagInfo.class))
      {
        info.getValue(entity).ifPresent(v -> tags.add(new Tag(Id.newId(getNamespace(), info.getName()), v)));
      }
    }
    return tags;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTagDictionary.class);
}
