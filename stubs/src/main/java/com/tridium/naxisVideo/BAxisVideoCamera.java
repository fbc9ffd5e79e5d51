// Stand-in for the Axis video driver's camera (device work, not rebuilt): its stream settings.
package com.tridium.naxisVideo;

import com.tridium.videoDriver.videoStream.BIVideoSource;

import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.baja.ffmpeg.enums.BCodecIdEnum;

@NiagaraType
public class BAxisVideoCamera
  extends BDevice
  implements BIVideoSource
{
  public static final Property useRtspStream = newProperty(0, false, null);
  public static final Property highCompressionCodec = newProperty(0, BCodecIdEnum.DEFAULT, null);

  public boolean getUseRtspStream() { return getBoolean(useRtspStream); }
  public void setUseRtspStream(boolean v) { setBoolean(useRtspStream, v, null); }
  public BCodecIdEnum getHighCompressionCodec() { return (BCodecIdEnum)get(highCompressionCodec); }
  public void setHighCompressionCodec(BCodecIdEnum v) { set(highCompressionCodec, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoCamera.class);
}
