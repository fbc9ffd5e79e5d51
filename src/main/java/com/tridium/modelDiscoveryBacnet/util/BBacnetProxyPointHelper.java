/*
 * Builds an encoded device object property reference string for BACnet proxy extensions, and
 * registers that builder for each concrete proxy extension type. registerSelf asks the registry
 * for every concrete subtype of BBacnetProxyExt and registers getReferenceInfo under each class
 * name. getReferenceInfo builds the reference from the extension's object id, property id ordinal,
 * array index and device object id, then encodes it. Any failure gives an empty Optional instead
 * of an exception.
 */
package com.tridium.modelDiscoveryBacnet.util;

import com.tridium.modelDiscovery.util.BProxyPointHelper;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Provides bacnet device object property references for bacnet proxy extensions
 *
 */
@NiagaraType
@NiagaraSingleton
public class BBacnetProxyPointHelper
  extends BProxyPointHelper
{

  public static final BBacnetProxyPointHelper INSTANCE = new BBacnetProxyPointHelper();

////////////////////////////////////////////////////////////////
// Discoverable
////////////////////////////////////////////////////////////////

  @Override
  public Optional<String> getReferenceInfo(BProxyExt proxyExt)
  {
    // Non-BACnet extensions yield empty, so the cast below never fails.
    if (!(proxyExt instanceof BBacnetProxyExt))
    {
      return Optional.empty();
    }

    try
    {
      BBacnetProxyExt bacnetProxyExt = (BBacnetProxyExt)proxyExt;

      // Unlike the history helper, the device id always comes from the extension's device.
      BBacnetDeviceObjectPropertyReference reference =
        new BBacnetDeviceObjectPropertyReference(bacnetProxyExt.getObjectId(),
          bacnetProxyExt.getPropertyId().getOrdinal(), bacnetProxyExt.getPropertyArrayIndex(),
          bacnetProxyExt.device().getObjectId());

      // encodeToString may throw IOException, which is caught below.
      return Optional.of(reference.encodeToString());
    }
    catch (IOException | NullPointerException ex)
    {
      // A missing device or property id appears as a NullPointerException; it is logged at INFO
      // and gives an empty result.
      log.log(Level.INFO, "unable to obtain bacnet device object property reference", ex);
      return Optional.empty();
    }
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  @Override
  protected void registerSelf()
  {
    // Covers each concrete subtype from the registry, so subtypes need no registration of their
    // own.
    TypeInfo[] proxyExtInfos =
      Sys.getRegistry().getConcreteTypes(BBacnetProxyExt.TYPE.getTypeInfo());

    for (TypeInfo proxyExtInfo : proxyExtInfos)
    {
      registerHelper(proxyExtInfo.getTypeClassName(), this::getReferenceInfo);
    }
  }

////////////////////////////////////////////////////////////////
// Baja Type Definition
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @SuppressWarnings("all")
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetProxyPointHelper.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
