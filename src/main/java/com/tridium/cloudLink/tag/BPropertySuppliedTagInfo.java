package com.tridium.cloudLink.tag;

import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagInfo;

/**
 * A tag of a tag rule whose value the tagged component supplies: the values of the named slots
 * joined by the separator, e.g. "AHU1.temp". A control point's slots are looked up on the point,
 * then on its proxy extension. A component missing one of the slots does not get the tag.
 */
@NiagaraType
@NiagaraProperty(name = "separator", type = "String", defaultValue = ".")
@NiagaraProperty(name = "slotNames", type = "String", defaultValue = "")
public class BPropertySuppliedTagInfo
  extends BTagInfo
{
  public static final Property separator = newProperty(0, ".", null);

  public String getSeparator() { return getString(separator); }
  public void setSeparator(String v) { setString(separator, v, null); }

  /**
   * The names of the slots, separated by commas.
   */
  public static final Property slotNames = newProperty(0, "", null);

  public String getSlotNames() { return getString(slotNames); }
  public void setSlotNames(String v) { setString(slotNames, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertySuppliedTagInfo.class);

  public BPropertySuppliedTagInfo() {}

  public BPropertySuppliedTagInfo(String separator, List<String> slotNames)
  {
    setSeparator(separator);
    setSlotNames(String.join(",", slotNames));
  }

  @Override
  public Optional<BIDataValue> getValue(Entity entity)
  {
    if (!(entity instanceof BComponent) || getSlotNames().isEmpty())
    {
      return Optional.empty();
    }
    BComponent component = (BComponent)entity;
    StringJoiner value = new StringJoiner(getSeparator());
    for (String name : getSlotNames().split(","))
    {
      BValue slotValue = component.get(name);
      if (slotValue == null && component instanceof BControlPoint)
      {
        slotValue = ((BControlPoint)component).getProxyExt().get(name);
      }
      if (slotValue == null)
      {
        return Optional.empty();
      }
      value.add(slotValue.toString());
    }
    return Optional.of(BString.make(value.toString()));
  }
}
