package com.tridium.modelDiscovery.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This singleton is used to return the history point reference for the history import. This
 * is driver specific so any history extension that has a BHistoryImportHelper implemented
 * will provide the implementation here.
 *
 */
@NiagaraType
public abstract class BHistoryImportHelper
  extends BSingleton
{
  //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHistoryImportHelper.class);

  //endregion Type

  /**
   * This is a map that contains the class name and instance of a IHistoryImportResolver that
   * can load the history reference.
   */
  private static Map<String,IHistoryImportResolver> helperMap;

  /**
   * Set once the helper map has been fully built, so readers see a complete map.
   */
  private static volatile boolean helpersRegistered;

  /**
   * This will find the correct IHistoryImportResolver and fetch the reference the history
   * import is tied to
   * @param history - the history import to fetch from
   */
  public static Optional<String> getReference(BHistoryImport history)
  {
    // Initialize if this is first time calling
    if( !helpersRegistered )
    {
      // The map is built only once, on the first lookup, by asking every concrete subtype to
      // register itself.
      synchronized( BHistoryImportHelper.class )
      {
        if( !helpersRegistered )
        {
          registerHelpers();
        }
      }
    }

    // Lookup uses the exact runtime class name, so a subclass of a registered import type finds no
    // resolver.
    if( !helperMap.containsKey(history.getClass().getName()) )
    {
      return Optional.empty();
    }
    else
    {
      return helperMap.get(history.getClass().getName()).getReference(history);
    }
  }

  /**
   * This is a quick method to add to the cache the IHistoryImportResolver implementation
   */
  protected static void registerHelper(String className, IHistoryImportResolver resolver)
  {
    // Call this only from registerSelf, once the map exists; registering the same class name again
    // replaces the earlier resolver.
    helperMap.put(className, resolver);
  }

  /**
   * This builds the map helper
   */
  private static void registerHelpers()
  {
    try
    {
      TypeInfo[] helperInfos = Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
      // The map is created before the loop so registerSelf can call registerHelper. If one helper
      // throws, later helpers are skipped and registration is not retried.
      helperMap = new HashMap<>();

      for( TypeInfo helperInfo : helperInfos )
      {
        BHistoryImportHelper helper = (BHistoryImportHelper) helperInfo.getInstance().as(BHistoryImportHelper.class);
        helper.registerSelf();
      }
    }
    catch(Exception e)
    {
      log.log(Level.INFO, "Cannot add history import helper implementation", e);
    }
    helpersRegistered = helperMap != null;
  }

  /**
   * The driver specific reference of the history import, or empty when it has none
   */
  public abstract Optional<String> getReferenceInfo(BHistoryImport history);

  /**
   * Invoke this if you want the ability to give this helper this driver specific implementation
   */
  protected abstract void registerSelf();

  protected static final Logger log = Logger.getLogger("modelDiscovery");

}
