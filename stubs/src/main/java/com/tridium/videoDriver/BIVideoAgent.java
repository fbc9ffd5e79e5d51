// Stand-in for the host framework's video driver: the agent of a camera type that makes the
// decoder of the camera's video stream.
package com.tridium.videoDriver;

import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.agent.BIAgent;

public interface BIVideoAgent
  extends BIAgent
{
  IVideoDecoder makeVideoDecoder(BIVideoSource videoSource, BPlaybackParams playbackParams);
}
