package com.tridium.platDaemon.ui;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;

/**
 * A view on a platform daemon session. Subclasses load the session in doLoadSession and keep
 * what they show current in doRefresh, which the refresh timer calls while the view is loaded.
 */
@NiagaraType
public abstract class BDaemonSessionView
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSessionView.class);

  protected final void doLoadValue(BObject value, Context cx)
  {
    try
    {
      doLoadSession((BDaemonSession)value, cx);
    }
    catch (AuthenticationException e)
    {
      reauthenticate(e);
    }
  }

  protected abstract void doLoadSession(BDaemonSession session, Context cx)
    throws AuthenticationException;

  /**
   * Called by the refresh timer.
   */
  public void doRefresh()
  {
  }

  /**
   * Starts calling doRefresh every REFRESH_PERIOD; a timer already running is kept.
   */
  protected void startRefreshTimer()
  {
    refreshWanted = true;
    if (refreshTask != null) return;
    refreshTask = new TimerTask()
    {
      public void run()
      {
        // A failed refresh must not stop the timer that all views share.
        try
        {
          doRefresh();
        }
        catch (RuntimeException e)
        {
          Logger.getLogger("platDaemon").log(Level.WARNING, "Cannot refresh the view", e);
        }
      }
    };
    TIMER.schedule(refreshTask, REFRESH_PERIOD, REFRESH_PERIOD);
  }

  public void activated()
  {
    super.activated();
    if (refreshWanted) startRefreshTimer();
  }

  public void deactivated()
  {
    if (refreshTask != null)
    {
      refreshTask.cancel();
      refreshTask = null;
    }
    super.deactivated();
  }

  /**
   * The daemon refused the session's credentials: the user is told to connect again.
   */
  public void reauthenticate(AuthenticationException e)
  {
    BDialog.error(this, getTypeDisplayName(getCurrentContext()), getLexicon().getText("DaemonSessionView.reauthenticate", e.getMessage()));
  }

  public BDaemonSession getDaemonSession()
  {
    return (BDaemonSession)getCurrentValue();
  }

  public Lexicon getLexicon()
  {
    return Lexicon.make(getType().getModule());
  }

  public BAppSurrogate[] getAppSurrogates()
  {
    return getDaemonSession().getAppSurrogates();
  }

  public boolean areAppsRunning()
  {
    for (BAppSurrogate app : getAppSurrogates())
      if (app.isAppRunning()) return true;
    return false;
  }

  private static final long REFRESH_PERIOD = 10000;
  private static final Timer TIMER = new Timer("DaemonSessionView.refresh", true);
  private TimerTask refreshTask;
  private boolean refreshWanted;
}
