/*
 * Turns an Andover data response into the string value and status of the parent string point, and
 * reports any failure during that update as a failed read.
 */
package com.tridium.andoverAC256.point;

import com.tridium.andoverAC256.messages.AndoverDataResponse;

import javax.baja.control.BStringPoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAndoverStringProxyExt provides support for reading string points
 * specific to Andover field hardware.
 */

@NiagaraType
public class BAndoverStringProxyExt extends BAndoverProxyExt {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverStringProxyExt.class);

  public BAndoverStringProxyExt() { super(""); }
  public BAndoverStringProxyExt(String assignedName) { super(assignedName); }

  /**
   * Only a BStringPoint may parent this extension, which is what the BStatusString cast in
   * setValue relies on.
   */
  public boolean isParentLegal(BComponent parent) { return parent instanceof BStringPoint; }
  @Override
  public void setValue(AndoverDataResponse rsp)
  {
    try
    {
      // Works on a copy of the current read value, then passes it to readOk.
      BStatusString sv = (BStatusString)getReadValue().newCopy();
      sv.setValue(rsp.getStringValue());
      // Marks the value as overridden when the native enable state is false.
      sv.setStatusOverridden(!getNativeEnableState());
      readOk(sv);
      setRawValue(rsp.getStringValue());
    }
    catch(Exception e)
    {
      // Any exception raised above, including a failed cast, becomes a read failure carrying the
      // exception text.
      readFail(e.toString());
    }
  }
}
