// Stand-in for the host framework: a descriptor that imports a history from a device into the
// station's database, under its history id (often a shorthand ^name of the device's history).
package javax.baja.driver.history;

import javax.baja.driver.BDevice;
import javax.baja.history.BHistoryId;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@javax.baja.nre.annotations.NiagaraType
public abstract class BHistoryImport
  extends BComponent
{
  public static final Property historyId = newProperty(0, BHistoryId.DEFAULT, null);

  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }

  /** The device above this import, or null. */
  public BDevice getDevice()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BDevice d) return d;
    }
    return null;
  }

  /** Imports the device's history into the station's database; the stand-in has no device to read
   *  it from, so a missing history stays missing. */
  public void doExecute() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImport.class);
}
