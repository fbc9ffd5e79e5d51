package com.tridium.platDaemon.ui;

import java.util.function.Consumer;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;

/**
 * Reads a host's FIPS options from its daemon session.
 */
public final class FipsOptionsHelper
{
  public static FipsOptionsHelper getInstance()
  {
    return INSTANCE;
  }

  private FipsOptionsHelper()
  {
  }

  /**
   * A host is FIPS ready when its platform can run in FIPS mode and its FIPS option is on. Each
   * condition it misses is handed to notReady.
   */
  public boolean isHostFipsReady(BDaemonSession session, Consumer<HostNotFipsReadyItem> notReady)
  {
    BHostProperties hostProperties = session.getHostProperties();
    boolean ready = true;
    if (!hostProperties.getFipsCapable())
    {
      notReady.accept(new HostNotFipsReadyItem("FipsOptions.notCapable"));
      ready = false;
    }
    if (!hostProperties.getFipsEnabled())
    {
      notReady.accept(new HostNotFipsReadyItem("FipsOptions.notEnabled"));
      ready = false;
    }
    return ready;
  }

  private static final FipsOptionsHelper INSTANCE = new FipsOptionsHelper();
}
