/*
 * Turns a BACnet history import into an encoded device object property reference string, and
 * registers that conversion for each concrete history type. registerSelf asks the registry for
 * every concrete subtype of BAbstractBacnetHistory and registers getReferenceInfo under each class
 * name. getReferenceInfo reads the history's reference, fills in the device id when the reference
 * does not use one, and encodes it. Any failure gives an empty Optional instead of an exception.
 */
package com.tridium.modelDiscoveryBacnet.util;

import com.tridium.bacnet.history.BAbstractBacnetHistory;
import com.tridium.modelDiscovery.util.BHistoryImportHelper;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Provides bacnet device object property references for bacnet history imports
 *
 */
@NiagaraType
@NiagaraSingleton
public class BBacnetHistoryImportHelper
  extends BHistoryImportHelper
{

  public static final BBacnetHistoryImportHelper INSTANCE = new BBacnetHistoryImportHelper();

////////////////////////////////////////////////////////////////
// Discoverable
////////////////////////////////////////////////////////////////

  @Override
  public Optional<String> getReferenceInfo(BHistoryImport historyImport)
  {
    // Any other import type yields empty, so the cast below never fails.
    if (!(historyImport instanceof BAbstractBacnetHistory))
    {
      return Optional.empty();
    }

    try
    {
      BBacnetDeviceObjectPropertyReference reference =
        ((BAbstractBacnetHistory)historyImport).getDeviceObjectProp();

      // A history with no reference has nothing to encode.
      if (reference == null)
      {
        return Optional.empty();
      }

      if (!reference.isDeviceIdUsed())
      {
        // The device id is set on the result of newCopy, not on the reference the history
        // returned.
        reference = (BBacnetDeviceObjectPropertyReference)reference.newCopy();
        reference.setDeviceId(((BAbstractBacnetHistory)historyImport).device().getObjectId());
      }

      // encodeToString may throw IOException, which the catch below turns into an empty result.
      return Optional.of(reference.encodeToString());
    }
    catch (IOException | NullPointerException ex)
    {
      // A missing device or object id shows up as a NullPointerException; it is logged at INFO and
      // treated like a missing reference.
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
    // Covers each concrete BACnet history type found in the registry, so subtypes need no
    // registration of their own.
    TypeInfo[] importInfos =
      Sys.getRegistry().getConcreteTypes(BAbstractBacnetHistory.TYPE.getTypeInfo());

    for (TypeInfo importInfo : importInfos)
    {
      registerHelper(importInfo.getTypeClassName(), this::getReferenceInfo);
    }
  }

////////////////////////////////////////////////////////////////
// Baja Type Definition
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @SuppressWarnings("all")
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetHistoryImportHelper.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
