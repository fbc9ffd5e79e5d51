package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * MQTT CONNECT property for specifying the quality of service of a message.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("AtMostOnce"),
    @Range("AtLeastOnce"),
    @Range("ExactlyOnce"),
  }
)
public final class BMqttQualityOfService
  extends BFrozenEnum
{

  // These ordinals equal the MQTT QoS codes 0, 1 and 2. The transport passes getOrdinal() directly
  // to MqttQos.fromCode, so the order must not change.
  public static final int AT_MOST_ONCE = 0;
  public static final int AT_LEAST_ONCE = 1;
  public static final int EXACTLY_ONCE = 2;

  public static final BMqttQualityOfService AtMostOnce = new BMqttQualityOfService(0);
  public static final BMqttQualityOfService AtLeastOnce = new BMqttQualityOfService(1);
  public static final BMqttQualityOfService ExactlyOnce = new BMqttQualityOfService(2);

  /**
   * The default value.
   */
  public static final BMqttQualityOfService DEFAULT =
    (BMqttQualityOfService)BMqttQualityOfService.AtMostOnce;

  /**
   * Get the BMqttQualityOfService for the specified ordinal.
   */
  public static BMqttQualityOfService make(int ordinal)
  {
    return (BMqttQualityOfService)AtMostOnce.getRange().get(ordinal, false);
  }

  /**
   * Get the BMqttQualityOfService for the specified tag.
   */
  public static BMqttQualityOfService make(String tag)
  {
    return (BMqttQualityOfService)AtMostOnce.getRange().get(tag);
  }

  private BMqttQualityOfService(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMqttQualityOfService.class);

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
      case AT_LEAST_ONCE: return "At Least Once";
      case EXACTLY_ONCE: return "Exactly Once";
      // Ordinal 0 and any unlisted ordinal both display as At Most Once, matching DEFAULT.
      default: return "At Most Once";
    }
  }
}
