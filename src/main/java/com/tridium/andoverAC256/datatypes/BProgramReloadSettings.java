/*
 * Holds the settings used when a program is reloaded into an Andover unit, as a Niagara component
 * with one boolean flag and two integer counts. The flag slot uses flag value 67, while the two
 * counts use flag value 0 and carry int facets that give their allowed ranges. The component
 * accepts only a BAndoverDevice as its parent.
 */
package com.tridium.andoverAC256.datatypes;

import com.tridium.andoverAC256.BAndoverDevice;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties
(
 {
   // Each entry here must match its newProperty call below in default, flags and facets; the
   // entries that set no flags correspond to flag value 0 there.
   @NiagaraProperty(name = "reloadRequired",     type = "boolean",  defaultValue = "false",                         flags = 67),
   @NiagaraProperty(name = "lBusIousAtStartup",  type = "int",      defaultValue = "2",  facets = @Facet("BFacets.makeInt( 1 ,16)")   ),
   @NiagaraProperty(name = "acnetLCUsAtStartup", type = "int",      defaultValue = "2",  facets = @Facet("BFacets.makeInt( 0 ,127)")  ),
 }
)

public class BProgramReloadSettings extends BComponent
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property reloadRequired = newProperty(67, false, null);

  // The facets give a range of 1 to 16, and the default of 2 lies inside it; the setter below does
  // not check this range, so a value outside it can still be stored through code.
  public static final Property lBusIousAtStartup = newProperty(0, 2, BFacets.makeInt( 1 ,16));

  // The range here starts at 0, unlike the previous count, and allows up to 127.
  public static final Property acnetLCUsAtStartup = newProperty(0, 2, BFacets.makeInt( 0 ,127));

  public boolean getReloadRequired() {  return getBoolean(reloadRequired);}

  public void setReloadRequired(boolean v) {    setBoolean(reloadRequired, v, null);  }

  
  public int getLBusIousAtStartup() {  return getInt(lBusIousAtStartup);}

  public void setLBusIousAtStartup(int v) {    setInt(lBusIousAtStartup, v, null);  }

  
  public int getAcnetLCUsAtStartup() {  return getInt(acnetLCUsAtStartup);}

  public void setAcnetLCUsAtStartup(int v) {    setInt(acnetLCUsAtStartup, v, null);  }


  // Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramReloadSettings.class);

  @Override
  public boolean isParentLegal(BComponent parent){
    // Adding this component under anything other than a BAndoverDevice is refused.
    return parent instanceof BAndoverDevice;
  }

  @Override
  public BIcon getIcon(){
    return icon;
  }

  private static final BIcon icon = BIcon.std("deviceData.png");

}
