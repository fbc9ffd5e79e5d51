/*
 * Models an Azure IoT SAS token as a station component. Its generation and expiry times are
 * component properties, while the token string lives only in a private field. make builds an
 * instance with the string held in memory. store hands it to the Storable default behaviour under
 * a key and then sets tokenStored. getTokenValue reloads the string from the keyring through
 * AzureIotSasTokenUtils before returning it.
 */
package com.tridium.azureUtils;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An instance of this class represents an Azure SAS token.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "tokenStored",
    type = "boolean",
    defaultValue = "false",
    flags = 65
),
  @NiagaraProperty(
    name = "lastGeneratedTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 65
),
  @NiagaraProperty(
    name = "nextExpiryTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 65
)
})
public class BAzureIotSasToken
  extends BComponent
  implements Storable
{
  public static final Property tokenStored = newProperty(65, false, null);
  public boolean getTokenStored() { return getBoolean(tokenStored); }
  public void setTokenStored(boolean v) { setBoolean(tokenStored, v, null); }
  
  public static final Property lastGeneratedTime = newProperty(65, BAbsTime.DEFAULT, null);
  public BAbsTime getLastGeneratedTime() { return (BAbsTime)get(lastGeneratedTime); }
  public void setLastGeneratedTime(BAbsTime v) { set(lastGeneratedTime, v, null); }
  
  public static final Property nextExpiryTime = newProperty(65, BAbsTime.DEFAULT, null);
  public BAbsTime getNextExpiryTime() { return (BAbsTime)get(nextExpiryTime); }
  public void setNextExpiryTime(BAbsTime v) { set(nextExpiryTime, v, null); }
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BAzureIotSasToken.class); 
  
  // Creates an unparented component. The times go into properties, but the token string is kept
  // only in tokenValue, so it is not part of the component's property state.
  public static BAzureIotSasToken make(String token, BAbsTime generatedTime, BAbsTime expiryTime) throws AzureSasException
  {
    BAzureIotSasToken tokenObj = new BAzureIotSasToken();
    tokenObj.setLastGeneratedTime(generatedTime);
    tokenObj.setNextExpiryTime(expiryTime);
    // Held in memory until it is stored in the keyring.
    tokenObj.tokenValue = token;
    return tokenObj;
  }
  
  @Override
  public String getStoreValue()
  {
    return tokenValue;
  }

  @Override
  public String getStoreEntryType()
  {
    return KEYRING_ENTRY_TYPE;
  }

  @Override
  public void load(String storedValue)
  {
    tokenValue = storedValue;
  }
  
  @Override
  public void store(String storeKey) throws AzureSasException
  {
    // The default store runs first, so if it throws AzureSasException the next line is never
    // reached and tokenStored stays false.
    Storable.super.store(storeKey);
    // Mark the token as stored in the keyring
    setTokenStored(true);
  }
  
  // Always goes to the keyring through loadFromKeyRing rather than relying on the in-memory field,
  // then returns whatever tokenValue holds. Within this class only make and load assign that
  // field.
  public String getTokenValue(String storeKey) throws Exception
  {
    AzureIotSasTokenUtils.loadFromKeyRing(storeKey, this);
    return tokenValue;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  private String tokenValue;
  public static final String KEYRING_ENTRY_TYPE = "AzureSasToken";
  
  private static final BIcon icon = BIcon.std("keys.png");
}
