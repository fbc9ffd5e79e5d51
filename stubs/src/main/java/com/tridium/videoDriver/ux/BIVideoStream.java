// Stand-in for the host framework: the web video stream agent of a camera type.
package com.tridium.videoDriver.ux;

import javax.baja.web.js.BIJavaScript;

public interface BIVideoStream
  extends BIJavaScript
{
}
