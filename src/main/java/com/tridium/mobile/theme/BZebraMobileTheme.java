package com.tridium.mobile.theme;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * Zebra mobile theme.
 */
@NiagaraType
@NiagaraSingleton
@Deprecated
public final class BZebraMobileTheme
  extends BMobileTheme
{
  public static final BZebraMobileTheme INSTANCE = new BZebraMobileTheme();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BZebraMobileTheme.class);

  /**
   * Private so INSTANCE stays the only instance, as the singleton annotation expects.
   */
  private BZebraMobileTheme() { }

  @Override
  public BOrd[] getCssResources(BMobileWebProfile mobileWebProfile, BIMobileWebView view, Context cx)
  {
    // Every profile, view and context gets this same shared array, so a caller that writes into it
    // changes the stylesheets for all later calls.
    return ords;
  }

  /**
   * The following ORDs point to the location of the ZEBRA mobile theme
   * style sheet and its custom style sheet, respectively.
   */
  private static final BOrd[] ords =
  { BOrd.make("module://mobileThemeZebra/rc/theme/Zebra.css"),
    BOrd.make("module://mobileThemeZebra/rc/theme/Zebra-custom.css")
  };
}
