/*
 * Holds the settings for generating an Azure IoT Hub device SAS token: host, device id, user name,
 * API version and a token lifetime bounded by facets from 10 minutes to 365 days. The shared
 * access key is kept out of the properties in a private field, which is set by make,
 * setSharedAccessKey or load. That key is written through the Storable default store, after which
 * sharedAccessKeyStored is set. validate needs a running component, non-empty host and device id,
 * and a lifetime in range, and then reloads the key from the keyring.
 */
package com.tridium.azureUtils;

import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;

/**
 * An instance of this class represents the access parameters required to generate an
 * Azure SAS token for an IoT Hub device.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "azureHost",
    type = "String",
    defaultValue = "BString.DEFAULT",
    flags = 65
),
  @NiagaraProperty(
    name = "azureDeviceId",
    type = "String",
    defaultValue = "BString.DEFAULT",
    flags = 65
),
  @NiagaraProperty(
    name = "apiVersion",
    type = "String",
    defaultValue = "BString.make(\"2018-06-30\")"
),
  
  @NiagaraProperty(
    name = "sharedAccessKeyStored",
    type = "boolean",
    defaultValue = "false",
    flags = 65
),
  @NiagaraProperty(
    name = "userName",
    type = "String",
    defaultValue = "BString.DEFAULT",
    flags = 65
),
  @NiagaraProperty(
    name = "nextTokenExpiryPeriod",
    type = "BRelTime",
    defaultValue = "BRelTime.makeDays(1)",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"day\")"),
      @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(10)"),
      @Facet(name = "BFacets.MAX", value = "BRelTime.makeDays(365)")
    }
)
})
public class BAzureSasTokenParameters
  extends BComponent
  implements Storable
{
  public static final Property azureHost = newProperty(65, BString.DEFAULT, null);
  public String getAzureHost() { return getString(azureHost); }
  public void setAzureHost(String v) { setString(azureHost, v, null); }
  
  public static final Property azureDeviceId = newProperty(65, BString.DEFAULT, null);
  public String getAzureDeviceId() { return getString(azureDeviceId); }
  public void setAzureDeviceId(String v) { setString(azureDeviceId, v, null); }
  
  public static final Property apiVersion = newProperty(0, BString.make("2018-06-30"), null);
  public String getApiVersion() { return getString(apiVersion); }
  public void setApiVersion(String v) { setString(apiVersion, v, null); }
  
  public static final Property sharedAccessKeyStored = newProperty(65, false, null);
  public boolean getSharedAccessKeyStored() { return getBoolean(sharedAccessKeyStored); }
  public void setSharedAccessKeyStored(boolean v) { setBoolean(sharedAccessKeyStored, v, null); }
  
  public static final Property userName = newProperty(65, BString.DEFAULT, null);
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }
  
  // The default lifetime is one day. The facets carry unit and min/max metadata, while validate
  // separately checks the upper bound against MAX_EXPIRY.
  public static final Property nextTokenExpiryPeriod = newProperty(0, BRelTime.makeDays(1),
    BFacets.make(BFacets.make(BFacets.make("units", UnitDatabase.getUnit("day")),
      BFacets.make("min", BRelTime.makeMinutes(10))), BFacets.make("max", BRelTime.makeDays(365))));
  public BRelTime getNextTokenExpiryPeriod() { return (BRelTime)get(nextTokenExpiryPeriod); }
  public void setNextTokenExpiryPeriod(BRelTime v) { set(nextTokenExpiryPeriod, v, null); }
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BAzureSasTokenParameters.class); 
  
  // The key goes only into the sharedAccessKey field, so sharedAccessKeyStored stays false until
  // store succeeds.
  public static BAzureSasTokenParameters make(String azureHost,
                                              String deviceId,
                                              String sharedAccessKey,
                                              String username)
  {
    BAzureSasTokenParameters params = new BAzureSasTokenParameters();
    params.setAzureHost(azureHost);
    params.setAzureDeviceId(deviceId);
    params.setUserName(username);
    // Held in memory until it is stored in the keyring.
    params.sharedAccessKey = sharedAccessKey;
    return params;
  }
  
  public void setSharedAccessKey(String sharedAccessKey)
  {
    this.sharedAccessKey = sharedAccessKey;
  }
  
  @Override
  public String getStoreValue()
  {
    return sharedAccessKey;
  }

  @Override
  public String getStoreEntryType()
  {
    return KEYRING_ENTRY_TYPE;
  }

  @Override
  public void load(String storedValue)
  {
    sharedAccessKey = storedValue;
  }
  
  @Override
  public void store(String storeKey) throws AzureSasException
  {
    // If the default store throws, the flag below is not reached, so it only becomes true after a
    // successful write.
    Storable.super.store(storeKey);
    setSharedAccessKeyStored(true);
  }
  
  /**
   * Validate the stored parameters are sufficient for generating a SAS token.
   * Also loads the shared access key from the keyring.
   */
  public void validate(String storeKey)
  {
    // isRunning is false for a component not started in a station, so an instance that has not
    // been started fails here before any other check.
    if (!isRunning())
    {
      throw new IllegalStateException("Can only generate a token in a running station");
    }
    
    // Ensure required configuration parameters have values
    VALIDATION_PROPERTIES.forEach((prop, lexKey) -> {
      // && binds tighter than ||, so each type check pairs with its own emptiness check. A String
      // property with an empty value fails, and so does a password property still at its default.
      if (prop.getType().equals(BString.TYPE) && get(prop).as(BString.class).getString().isEmpty() ||
          prop.getType().equals(BPassword.TYPE) && get(prop).as(BPassword.class).isDefault())
      {
        throw new IllegalStateException(LEX.getText(lexKey));
      }
    });
    
    // Ensure expiry period is valid
    if (getNextTokenExpiryPeriod().getMillis() < 1 ||
        getNextTokenExpiryPeriod().getMillis() > MAX_EXPIRY)
    {
      throw new IllegalStateException(LEX.getText("azure.sas.expiryRange"));
    }
    
    try
    {
      // Any failure from the keyring load is rewrapped as IllegalStateException with the original
      // as cause, so validate's own failures share one unchecked type.
      AzureIotSasTokenUtils.loadFromKeyRing(storeKey, this);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  private String sharedAccessKey;
  // 365 days in milliseconds, which is 31,536,000,000 and matches the max facet on
  // nextTokenExpiryPeriod.
  private static final long MAX_EXPIRY = BRelTime.makeDays(365).getMillis();
  public static final String KEYRING_ENTRY_TYPE = "AzureSharedAccessKey";
  private static final Lexicon LEX = Lexicon.make(BAzureSasTokenParameters.class);
  // Maps each required property to the lexicon key of its missing-value message. It is filled once
  // in the static block.
  private static final Map<Property, String> VALIDATION_PROPERTIES = new HashMap<>();
  private static final BIcon icon;
  
  static
  {
    VALIDATION_PROPERTIES.put(BAzureSasTokenParameters.azureHost, "azure.sas.missingHost");
    VALIDATION_PROPERTIES.put(BAzureSasTokenParameters.azureDeviceId, "azure.sas.missingDevName");
    // Overlays a gear badge on the standard keys image, unlike the plain keys icon used by
    // BAzureIotSasToken.
    icon = BIcon.make(BIcon.std("keys.png"), BIcon.std("badges/gear.png"));
  }
}
