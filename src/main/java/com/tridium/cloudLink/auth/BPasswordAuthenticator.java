package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.BAbstractConnectionlessTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
    // The inherited authenticatorId default is overridden to "Password", the id that
    // getAuthenticator matches on.
    @NiagaraProperty(
        name = "authenticatorId",
        type = "BString",
        defaultValue = "BString.make(AUTH_PLATFORM_TYPE_PASSWORD)",
        flags = 1,
        override = true
    ),
    @NiagaraProperty(
        name = "usernameAndPassword",
        type = "BUsernameAndPassword",
        defaultValue = "new BUsernameAndPassword()",
        flags = 64
    ),
    @NiagaraProperty(
        name = "endPoint",
        type = "BString",
        defaultValue = "BString.DEFAULT"
    )
})
public class BPasswordAuthenticator
  extends BAbstractClientAuthenticator
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  public static final Property authenticatorId = newProperty(1, BString.make("Password"), null);
  public static final Property usernameAndPassword = newProperty(64, new BUsernameAndPassword(), null);
  
  /**
   * Get the {@code usernameAndPassword} property.
   * @see com.tridium.cloudLink.auth.BPasswordAuthenticator#usernameAndPassword
   */
  public BUsernameAndPassword getUsernameAndPassword() { return (BUsernameAndPassword)get(usernameAndPassword); }
  
  /**
   * Set the {@code usernameAndPassword} property.
   * @see com.tridium.cloudLink.auth.BPasswordAuthenticator#usernameAndPassword
   */
  public void setUsernameAndPassword(BUsernameAndPassword v) { set(usernameAndPassword, v, null); }
  
  public static final Property endPoint = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code endPoint} property.
   * @see com.tridium.cloudLink.auth.BPasswordAuthenticator#endPoint
   */
  public String getEndPoint() { return getString(endPoint); }
  
  /**
   * Set the {@code endPoint} property.
   * @see com.tridium.cloudLink.auth.BPasswordAuthenticator#endPoint
   */
  public void setEndPoint(String v) { setString(endPoint, v, null); }

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  public Type getType()
  {
    return TYPE;
  }

//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Service Methods
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);

  // Registers under its own concrete type only.
  @Override
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  @Override
  public boolean completesStarted()
  {
    return true;
  }

  /**
   * Adds the system id and, for connectionless transports, a bearer authorization header.
   *
   * @param transport The Transport
   * @param audience Name of the property holding the token
   * @param encoderProps The Map of encoder properties to modify
   */
  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
    // SystemId is added for every transport, while the authorization header is added only for
    // connectionless ones.
    encoderProps.put("SystemId", getSystemId());

    if (transport instanceof BAbstractConnectionlessTransport) {
      // Add a custom header to the properties
      Property property = getProperty(audience);
      // audience names a property of this authenticator. An unknown name adds no header and raises
      // no error, and the token is that property value's string form.
      if (property != null)
      {
        final BValue token = get(property);
        encoderProps.put("Authorization", "Bearer " + token.toString());
      }
    }
  }

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    return Collections.emptyMap();
  }

  @Override
  public boolean canAuthenticate() {
    // Both a non-empty username and a non-default password are required.
    return !getUsernameAndPassword().getUsername().isEmpty() && !getUsernameAndPassword().getPassword().isDefault();
  }

  @Override
  public boolean isRegistered() {
    // Registration also requires a non-empty endpoint.
    return canAuthenticate() && !getEndPoint().isEmpty();
  }

  @Override
  public Map<String, String> getConnectionInfo(String key)
  {
    // The details, password included, are returned only when a security manager is installed and
    // this service is operational. A denied permission throws SecurityException. In every other
    // case the map is empty, so without a security manager no details are returned.
    NiagaraBasicPermission niagaraBasicPermission = new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION");
    SecurityManager securityManager = System.getSecurityManager();
    if (securityManager != null && isOperational()) {
      securityManager.checkPermission(niagaraBasicPermission);
      Map<String, String> connectionMap = new HashMap<>();
      connectionMap.put("hostName", getEndPoint());
      connectionMap.put("id", getUsernameAndPassword().getUsername());
      connectionMap.put("token", getUsernameAndPassword().getPassword().getValue());
      connectionMap.put("clientId", getSystemId());
      return connectionMap;
    } else {
      return Collections.emptyMap();
    }
  }

}
