package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * TLS versions to try using with a MQTT Broker.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("TLSv1_2"),
  },
  defaultValue = "TLSv1_2"
)
public final class BTlsVersion
  extends BFrozenEnum
{

  // This is the only member of the range, so it is also the default.
  public static final int TLSV_1_2 = 0;

  public static final BTlsVersion TLSv1_2     = new BTlsVersion(0);

  /**
   * The default value.
   */
  public static final BTlsVersion DEFAULT =
    (BTlsVersion)BTlsVersion.TLSv1_2;

  /**
   * Get the BTlsVersion for the specified ordinal.
   */
  public static BTlsVersion make(int ordinal)
  {
    return (BTlsVersion)TLSv1_2.getRange().get(ordinal, false);
  }

  /**
   * Get the BTlsVersion for the specified tag.
   */
  public static BTlsVersion make(String tag)
  {
    return (BTlsVersion)TLSv1_2.getRange().get(tag);
  }

  private BTlsVersion(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTlsVersion.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Get the display tag for this value.
   */
  public String getDisplayTag(Context cx)
  {
    int ordinal = getOrdinal();
    switch (ordinal)
    {
      // Every ordinal displays as TLSv1.2, because the range has no other value. A new version
      // needs its own case added here.
      default: return "TLSv1.2";
    }
  }
}
