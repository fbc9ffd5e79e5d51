/*
 * Holds status values read from an Andover unit as a Niagara component: four counts kept as ints
 * and five texts kept as strings, each reached through a getter and setter pair over its own
 * Property slot. Every slot is created with the same flag value, 67, which matches the annotations
 * above. The text slots start at "-" until a setter writes them. The component accepts only a
 * BAndoverDevice as its parent and shows the standard device-data icon.
 */
package com.tridium.andoverAC256.datatypes;

import com.tridium.andoverAC256.BAndoverDevice;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The annotation block and the newProperty calls below describe the same nine slots, so a change
 * to a name, type, default or flag value in one must be made in the other as well.
 */
@NiagaraType
@NiagaraProperties
(
 {
   @NiagaraProperty(name = "unitNumber",           type = "int",    defaultValue = "0",  flags = 67),
   @NiagaraProperty(name = "numberAttachedIOUs",   type = "int",    defaultValue = "1",  flags = 67),
   @NiagaraProperty(name = "iouCommFaults",        type = "String", defaultValue = "-",  flags = 67),
   @NiagaraProperty(name = "iouOverrides",         type = "String", defaultValue = "-",  flags = 67),
   @NiagaraProperty(name = "numberLCUs",           type = "int",    defaultValue = "0",  flags = 67),
   @NiagaraProperty(name = "LCUCommFaults",        type = "String", defaultValue = "-",  flags = 67),
   @NiagaraProperty(name = "disabledVarClasses",   type = "String", defaultValue = "-",  flags = 67),
   @NiagaraProperty(name = "numberFailures",       type = "int",    defaultValue = "0",  flags = 67),
   @NiagaraProperty(name = "andoverDateTime",      type = "String", defaultValue = "-",  flags = 67),
 }
)

public class BPrintStatusReadings extends BComponent
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property unitNumber = newProperty(67, 0, null);

  // Starts at 1, while the other three counts start at 0.
  public static final Property numberAttachedIOUs = newProperty(67, 1, null);

  // String slots default to "-" rather than to an empty string, so a value that has not yet been
  // set appears as a dash.
  public static final Property iouCommFaults = newProperty(67, "-", null);

  public static final Property iouOverrides = newProperty(67, "-", null);

  public static final Property numberLCUs = newProperty(67, 0, null);

  public static final Property LCUCommFaults = newProperty(67, "-", null);

  public static final Property disabledVarClasses = newProperty(67, "-", null);

  public static final Property numberFailures = newProperty(67, 0, null);

  public static final Property andoverDateTime = newProperty(67, "-", null);

  // Each getter reads the slot's current value, and each setter writes it with a null context;
  // none of them check or convert the value.
  public int getUnitNumber() {  return getInt(unitNumber);}

  public void setUnitNumber(int v) {    setInt(unitNumber, v, null);  }

  
  public int getNumberAttachedIOUs() {  return getInt(numberAttachedIOUs);}

  public void setNumberAttachedIOUs(int v) {    setInt(numberAttachedIOUs, v, null);  }

  
  public String getIouCommFaults() {  return getString(iouCommFaults);}

  public void setIouCommFaults(String v) {    setString(iouCommFaults, v, null);  }

  
  public String getIouOverrides() {  return getString(iouOverrides);}

  public void setIouOverrides(String v) {    setString(iouOverrides, v, null);  }

  
  public int getNumberLCUs() {  return getInt(numberLCUs);}

  public void setNumberLCUs(int v) {    setInt(numberLCUs, v, null);  }

  
  public String getLCUCommFaults() {  return getString(LCUCommFaults);}

  public void setLCUCommFaults(String v) {    setString(LCUCommFaults, v, null);  }

  
  public String getDisabledVarClasses() {  return getString(disabledVarClasses);}

  public void setDisabledVarClasses(String v) {    setString(disabledVarClasses, v, null);  }

  
  public int getNumberFailures() {  return getInt(numberFailures);}

  public void setNumberFailures(int v) {    setInt(numberFailures, v, null);  }

  
  // The unit's date and time are kept as one string, and the setter stores whatever text it is
  // given without parsing it.
  public String getAndoverDateTime() {  return getString(andoverDateTime);}

  public void setAndoverDateTime(String v) {    setString(andoverDateTime, v, null);  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Must stay in step with the class itself; getType returns this value for every instance.
  public static final Type TYPE = Sys.loadType(BPrintStatusReadings.class);

  // Adding this component under anything other than a BAndoverDevice, including a null parent, is
  // refused.
  @Override
  public boolean isParentLegal(BComponent parent){
    return parent instanceof BAndoverDevice;
  }

  @Override
  public BIcon getIcon(){
    return icon;
  }

  // Built once and shared by every instance.
  private static final BIcon icon = BIcon.std("deviceData.png");

}
