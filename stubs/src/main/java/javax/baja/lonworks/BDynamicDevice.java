// Stand-in for the host framework's LonWorks driver: a device whose configuration is downloaded to
// it. A download runs between beginDownload and endDownload.
package javax.baja.lonworks;

import javax.baja.driver.BDevice;

public abstract class BDynamicDevice
  extends BDevice
{
  public void beginDownload() { downloadInProgress = true; }
  public void endDownload() { downloadInProgress = false; }
  public boolean isDownLoadInProgress() { return downloadInProgress; }

  private volatile boolean downloadInProgress;
}
