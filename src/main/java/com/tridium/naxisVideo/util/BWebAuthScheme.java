package com.tridium.naxisVideo.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Supported Web authorization schemes.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "token",   ordinal = BWebAuthScheme.TOKEN),
    @Range(value = "browser",   ordinal = BWebAuthScheme.BROWSER),
    @Range(value = "tokenOrBrowser",   ordinal = BWebAuthScheme.TOKEN_OR_BROWSER),
  },
  defaultValue = "tokenOrBrowser"
)
public final class BWebAuthScheme
  extends BFrozenEnum
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int TOKEN = 1;
  // Ordinals start at 1, not 0. Renumbering changes which scheme an ordinal passed to make(int)
  // resolves to.
  public static final int BROWSER = 2;
  public static final int TOKEN_OR_BROWSER = 3;

  /**
   * Get the {@code token} range value.
   */
  public static final BWebAuthScheme token = new BWebAuthScheme(TOKEN);

  /**
   * Get the {@code browser} range value.
   */
  public static final BWebAuthScheme browser = new BWebAuthScheme(BROWSER);

  /**
   * Get the {@code tokenOrBrowser} range value.
   */
  public static final BWebAuthScheme tokenOrBrowser = new BWebAuthScheme(TOKEN_OR_BROWSER);

  /**
   * Get the range tag value as an enum singleton.
   */
  public static BWebAuthScheme make(int ordinal)
  {
    // All constants share one range, so looking it up through token covers all three values.
    return (BWebAuthScheme)token.getRange().get(ordinal, false);
  }

  /**
   * Get the range tag value as an enum singleton.
   */
  public static BWebAuthScheme make(String tag)
  {
    return (BWebAuthScheme)token.getRange().get(tag);
  }

  // Private, so only the three constants above ever exist.
  private BWebAuthScheme(int ordinal)
  {
    super(ordinal);
  }

  // Must match the defaultValue named in the enum annotation.
  public static final BWebAuthScheme DEFAULT = tokenOrBrowser;

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BWebAuthScheme.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
