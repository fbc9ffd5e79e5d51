package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAbstractTransport;

import java.util.Map;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for objects which can authenticate a client with a cloud server using a specific method.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "authenticatorId",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = 1
    ),
    @NiagaraProperty(
        name = "systemId",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = 257
    )
})
public abstract class BAbstractClientAuthenticator
  extends BAbstractService
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  public static final Property authenticatorId = newProperty(1, BString.DEFAULT, null);
  
  /**
   * Get the {@code authenticatorId} property.
   * @see com.tridium.cloudLink.auth.BAbstractClientAuthenticator#authenticatorId
   */
  public String getAuthenticatorId() { return getString(authenticatorId); }
  
  /**
   * Set the {@code authenticatorId} property.
   * @see com.tridium.cloudLink.auth.BAbstractClientAuthenticator#authenticatorId
   */
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

  public static final Property systemId = newProperty(257, BString.DEFAULT, null);

  /**
   * Get the {@code systemId} property.
   * @see com.tridium.cloudLink.auth.BAbstractClientAuthenticator#systemId
   */
  public String getSystemId() { return getString(systemId); }

  /**
   * Set the {@code systemId} property.
   * @see com.tridium.cloudLink.auth.BAbstractClientAuthenticator#systemId
   */
  public void setSystemId(String v) { setString(systemId, v, null); }

//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  @Override
  public Type getType()
  {
    return TYPE;
  }

//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on

  /**
   *  Called by the transport layer to add the authentication method-specific
   *  properties to a Message Handler's encoder properties Map.
   *
   *  @param transport The Transport
   *  @param audience The program-defined audience (in our case the "Token" property or "Password" property).
   *  @param encoderProps The Map of encoder properties to modify
   */
  public abstract void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String,Object> encoderProps);

  /**
   *  Return a list of platform-specific properties, specific to a particular implementation
   *  of BAbstractClientAuthenticator, that are required to initialize the platform connection,
   *  beyond those that are generic to the transport layer.
   *
   *  @return A Map of platform-specific properties
   */
  public abstract Map<String,Object> getPlatformProperties();

  public static final Type TYPE = Sys.loadType(BAbstractClientAuthenticator.class);

  // Only a BClientAuthenticatorsFolder may hold an authenticator. The folder in turn accepts only
  // authenticator types.
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BClientAuthenticatorsFolder;
  }

  public abstract boolean canAuthenticate();

  public abstract boolean isRegistered();

  // By default the call is rejected. Subclasses that expose connection details override it.
  public Map<String, String> getConnectionInfo(String key)
  {
    throw new UnsupportedOperationException("Cannot get connection information");
  }
  
  // By default the call is rejected. Subclasses that expose a certificate override it.
  public String getCertificate(String key)
  {
    throw new UnsupportedOperationException("Cannot get certificate");
  }

  // The fault flags that updateStatus reads follow the service's fail and ok calls.
  @Override
  public void configFatal(String cause)
  {
    fatalFault = true;
    super.configFatal(cause);
  }

  @Override
  public void configFail(String cause)
  {
    configFault = true;
    super.configFail(cause);
  }

  @Override
  public void configOk()
  {
    fatalFault = false;
    configFault = false;
    super.configOk();
  }

  // DISABLED is set when this service or the enclosing connection service is disabled. FAULT is
  // set when either fault flag is set or the connection service is in fault. All other status bits
  // are kept. With no enclosing service, its status counts as ok.
  @Override
  public final void updateStatus()
  {
    int newStatus = getStatus().getBits();

    Optional<BCloudConnectionService> cloudConnectionService = getConnectionService();

    BStatus parentStatus = cloudConnectionService.isPresent()
            ? cloudConnectionService.get().getStatus()
            : BStatus.ok;
    if (!this.getEnabled() || parentStatus.isDisabled()) {
      newStatus = newStatus | BStatus.DISABLED;
    } else {
      newStatus = newStatus & ~BStatus.DISABLED;
    }
    if (fatalFault || configFault || parentStatus.isFault()) {
      newStatus = newStatus | BStatus.FAULT;
    } else {
      newStatus = newStatus & ~BStatus.FAULT;
    }
    // Unchanged bits do not call setStatus again. The current status is compared, since a subclass
    // may also set it directly.
    if (getStatus().getBits() == newStatus) {
      return;
    }
    setStatus(BStatus.make(newStatus));
  }

  // Walks all ancestors, not just the direct parent, so an authenticator inside the folder still
  // finds the service. The result is empty when the authenticator is detached.
  protected Optional<BCloudConnectionService> getConnectionService()
  {
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof BCloudConnectionService) {
        return Optional.of((BCloudConnectionService)parent);
      }
    }
    return Optional.empty();
  }

  private boolean fatalFault;

  private boolean configFault;
}
