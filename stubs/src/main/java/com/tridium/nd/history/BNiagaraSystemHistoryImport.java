// Stand-in for the host framework's niagaraDriver module (not rebuilt): the import of a remote
// station's system history, a history import like any other here.
package com.tridium.nd.history;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNiagaraSystemHistoryImport
  extends BHistoryImport
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryImport.class);
}
