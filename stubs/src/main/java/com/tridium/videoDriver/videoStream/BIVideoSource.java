// Stand-in for the host framework's video driver: a source of video, such as a camera.
package com.tridium.videoDriver.videoStream;

import javax.baja.sys.BInterface;

public interface BIVideoSource
  extends BInterface
{
}
