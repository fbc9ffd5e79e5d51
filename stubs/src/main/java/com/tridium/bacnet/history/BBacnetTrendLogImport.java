// Stand-in for the host framework: the import of a BACnet trend log.
package com.tridium.bacnet.history;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BBacnetTrendLogImport
  extends BAbstractBacnetHistory
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetTrendLogImport.class);
}
