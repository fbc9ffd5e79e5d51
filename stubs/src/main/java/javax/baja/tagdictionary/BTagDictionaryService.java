// Stand-in for the host framework: the station service holding the tag dictionaries (its children).
package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagDictionary;

@NiagaraType
public class BTagDictionaryService
  extends BAbstractService
{
  public List<TagDictionary> getTagDictionaries()
  {
    return Arrays.asList(getChildren(TagDictionary.class));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagDictionaryService.class);
}
