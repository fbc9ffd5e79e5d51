package com.tridium.andoverAC256.point;

import com.tridium.andoverAC256.enums.BAndoverReadEnabledStateEnum;
import com.tridium.andoverAC256.messages.AndoverDataResponse;

import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAndoverProxyExt is the base of the proxy extensions of points in Andover field hardware. A
 * point is known in the controller by its assigned name; readEnabledState says on which reads the
 * point's enable state in the controller is taken into nativeEnableState.
 */
@NiagaraType
public abstract class BAndoverProxyExt extends BProxyExt
{
  public static final Property assignedName = newProperty(0, "", null);
  public static final Property readEnabledState = newProperty(0, BAndoverReadEnabledStateEnum.DEFAULT, null);
  public static final Property nativeEnableState = newProperty(Flags.READONLY, true, null);
  public static final Property rawValue = newProperty(Flags.READONLY, "", null);

  public String getAssignedName() { return getString(assignedName); }
  public void setAssignedName(String v) { setString(assignedName, v, null); }
  public BAndoverReadEnabledStateEnum getReadEnabledState() { return (BAndoverReadEnabledStateEnum)get(readEnabledState); }
  public void setReadEnabledState(BAndoverReadEnabledStateEnum v) { set(readEnabledState, v, null); }
  public boolean getNativeEnableState() { return getBoolean(nativeEnableState); }
  public void setNativeEnableState(boolean v) { setBoolean(nativeEnableState, v, null); }
  public String getRawValue() { return getString(rawValue); }
  public void setRawValue(String v) { setString(rawValue, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverProxyExt.class);

  protected BAndoverProxyExt(String assignedName)
  {
    setAssignedName(assignedName);
  }

  /**
   * Takes the controller's response to a read of this point: its enable state when the response
   * carries it and readEnabledState asks for it on this read, then its value.
   */
  public void readResponse(AndoverDataResponse rsp)
  {
    int when = getReadEnabledState().getOrdinal();
    boolean take = when == BAndoverReadEnabledStateEnum.ON_EVERY_READ
      || when == BAndoverReadEnabledStateEnum.ONLY_ON_FIRST_READ && !enableStateRead;
    if (take && rsp.getEnabled() != null)
    {
      setNativeEnableState(rsp.getEnabled());
      enableStateRead = true;
    }
    setValue(rsp);
  }

  /** Sets the point's value from the controller's response. */
  public abstract void setValue(AndoverDataResponse rsp);

  private boolean enableStateRead;
}
