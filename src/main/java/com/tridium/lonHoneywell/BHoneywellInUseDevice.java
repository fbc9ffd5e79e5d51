package com.tridium.lonHoneywell;

import javax.baja.lonworks.BDynamicDevice;
import javax.baja.lonworks.BNetworkVariable;
import javax.baja.lonworks.londata.BLonPrimitive;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHoneywellInUseDevice sets the 'inUse' field of the device's nviInUse
 * network variable to a fixed marker value while a download or configuration
 * write is in progress, and clears it to zero when that operation ends.
 */
@NiagaraType
public abstract class BHoneywellInUseDevice extends BDynamicDevice
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHoneywellInUseDevice.class); 

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/    
    
  private static final int IN_USE_NUMBER = 10804;
  
  @Override
  public void beginDownload()
  {
    // The marker is set before the base download starts and cleared only after it finishes, so it
    // covers the whole download.
    setInUseNumber(IN_USE_NUMBER);
    super.beginDownload();
  }
  
  @Override
  public void endDownload()
  {
    super.endDownload();
    setInUseNumber(0);
  }
  
  public void setInUseNumber(int inUseNumber)
  {
    BNetworkVariable nv = (BNetworkVariable)get("nviInUse");
    nv.setLonInt("inUse", inUseNumber, null);
  }
  
  public int getInUseNumber()
  {
    BNetworkVariable nv = (BNetworkVariable)get("nviInUse");
    // The field is read as a double and truncated toward zero to an int.
    int inUseNum = (int)( ( (BLonPrimitive) nv.get("inUse")).getDataAsDouble());
    return inUseNum;
  }
  
  /**
   * Skipped during a download so that the end of a config write cannot clear the marker while the
   * download still holds it.
   */
  public void beginConfigWrite()
  {
    // Only go to in Use if not doing a download
    if(!isDownLoadInProgress())
      setInUseNumber(IN_USE_NUMBER);
  }
  
  public void endConfigWrite()
  {
    // Only go to Out of Use if not doing a download
    if(!isDownLoadInProgress())
      setInUseNumber(0);
  } 
}
