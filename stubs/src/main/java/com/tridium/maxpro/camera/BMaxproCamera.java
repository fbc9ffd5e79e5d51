// Stand-in for the MAXPRO video driver's camera (device work, not rebuilt): its stream setting.
package com.tridium.maxpro.camera;

import com.tridium.videoDriver.videoStream.BIVideoSource;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BMaxproCamera
  extends BDevice
  implements BIVideoSource
{
  public static final Property useRtspStream = newProperty(0, false, null);

  public boolean getUseRtspStream() { return getBoolean(useRtspStream); }
  public void setUseRtspStream(boolean v) { setBoolean(useRtspStream, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMaxproCamera.class);
}
