package com.tridium.cloudLink.forge.util;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.BModelIdSourceState;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;

/**
 * Tag utilities specific to CloudLinkForge modules.
 */
public final class CloudLinkForgeTagUtil {

  private static final Logger log = Logger.getLogger("cloudLink.tag");

  private static final Id DRIVER_POINT_ID_TAG_ID = Id.newId("nc", "driverPointId");

  private CloudLinkForgeTagUtil() { }

  /**
   * Get or add a cloud Id, depending on the config.
   * Honors driver point Id tag, if present.
   *
   * @param  forgeConfig Config giving rules for how the cloud Id is to be sourced.
   * @param  entity      An entity to which a cloud Id belongs.
   * @return             The cloud Id for the entity.
   */
  public static String getOrAddCloudId(BForgeModelChannelConfig forgeConfig, BIEntity entity) {
    // Fails fast on a null entity; a null forgeConfig fails at the next line instead.
    Objects.requireNonNull(entity);
    Function<BIEntity, String> idFunction;
    // Only the cloudId source uses the config function directly; every other source value tries
    // the driverPointId tag first.
    if (forgeConfig.getPointIdSource() == BModelIdSourceState.cloudId) {
      log.log(Level.FINER, "Model Config set to use Cloud Id.");
      idFunction = forgeConfig.getCloudIdFunction();
    } else {
      log.log(Level.FINER, "Model Config set to use Driver Point Id.  Checking for PropertySuppliedTag PointId.");
      idFunction = makeIdFunction(forgeConfig.getCloudIdFunction());
    }

    String cloudId = CloudLinkTagUtil.getOrAddCloudId(entity, idFunction);
    log.log(Level.FINER, "Setting Cloud Id to " + cloudId);
    return cloudId;
  }

  /**
   * Make a function for providing cloud IDs.
   * First, this function will look for a PropertySuppliedTag with the name driverPointId.
   * If found, that is used as the tag that supplies the point ID.
   * If not found, the provider provided is used.
   */
  private static Function<BIEntity, String> makeIdFunction(Function<BIEntity, String> defaultFunction) {
    // The tag is read on every call, so a tag added after this function is made is still honored.
    return e -> {
      // check for a driver point ID PropertySuppliedTag
      Optional<BIDataValue> optCloudId = e.tags().get(DRIVER_POINT_ID_TAG_ID);
      // The tag's value, as text, wins over the config function; without the tag the config
      // function is used.
      if (optCloudId.isPresent()) {
        return optCloudId.orElseThrow(CloudLinkTagUtil.makeCloudIdExceptionSupplier(e)).toString();
      } else {
        return defaultFunction.apply(e);
      }
    };
  }

}
