// Stand-in for the host framework: a tag a dictionary defines or a rule gives, named by its slot
// name; this one has a fixed value.
package javax.baja.tagdictionary;

import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.TagInfo;

@NiagaraType
public class BTagInfo
  extends BComponent
  implements TagInfo
{
  public static final Property value = newProperty(0, BString.DEFAULT, null);

  public String getName() { return SlotPath.unescape(getPropertyInParent().getName()); }

  /** The tag's value on the entity, if it has one there. */
  public Optional<BIDataValue> getValue(Entity entity)
  {
    return get(value) instanceof BIDataValue v ? Optional.of(v) : Optional.empty();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagInfo.class);
}
