// Stand-in for the Axis video driver's ffmpeg decoder of a camera's RTSP stream (decoding is host
// work, not rebuilt).
package com.tridium.naxisVideo.ui;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

public class AxisFfmpegMpeg4Decoder
  implements IVideoDecoder
{
  public AxisFfmpegMpeg4Decoder(BAxisVideoCamera camera) { this.camera = camera; }

  public BAxisVideoCamera getCamera() { return camera; }

  private final BAxisVideoCamera camera;
}
