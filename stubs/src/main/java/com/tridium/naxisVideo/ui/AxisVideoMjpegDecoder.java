// Stand-in for the Axis video driver's decoder of a camera's MJPEG stream (decoding is host work,
// not rebuilt).
package com.tridium.naxisVideo.ui;

import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

public class AxisVideoMjpegDecoder
  implements IVideoDecoder
{
}
