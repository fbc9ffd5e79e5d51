package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.BAbstractTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Authenticates using a bearer token obtained from the configured token provider.
 */
@NiagaraType
@NiagaraProperties(
  {
    // The authenticatorId default is overridden to "Token", and systemId is redeclared with its
    // own flags.
    @NiagaraProperty(
      name = "authenticatorId",
      type = "BString",
      defaultValue = "BString.make(AUTH_PLATFORM_TYPE_TOKEN)",
      flags = 1,
      override = true
    ),
    @NiagaraProperty(
      name = "systemId",
      type = "BString",
      defaultValue = "BString.DEFAULT",
      flags = 261,
      override = true
    ),
    @NiagaraProperty(
      name = "tokenProvider",
      type = "BAbstractTokenProvider",
      defaultValue = "new BNullTokenProvider()"
    )
  })
public class BTokenAuthenticator extends BAbstractClientAuthenticator
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  public static final Property authenticatorId = newProperty(1, BString.make("Token"), null);
  public static final Property systemId = newProperty(261, BString.DEFAULT, null);
  public static final Property tokenProvider = newProperty(0, new BNullTokenProvider(), null);

  /**
   * Get the {@code tokenProvider} property.
   * @see com.tridium.cloudLink.auth.BTokenAuthenticator#tokenProvider
   */
  public BAbstractTokenProvider getTokenProvider() { return (BAbstractTokenProvider)get(tokenProvider); }
  
  /**
   * Set the {@code tokenProvider} property.
   * @see com.tridium.cloudLink.auth.BTokenAuthenticator#tokenProvider
   */
  public void setTokenProvider(BAbstractTokenProvider v) { set(tokenProvider, v, null); }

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
  public static final Type TYPE = Sys.loadType(BTokenAuthenticator.class);

  ////////////////////////////////////////////////////////////////
  // Declarations
  ////////////////////////////////////////////////////////////////
  private BMessagingChannel messagingChannel;

  /**
   * Service Types.
   */
  @Override
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  // The messaging channel is captured once, at start. If no connection service is found or it is
  // in fatal fault, the channel stays null and is passed to the token provider as null.
  @Override
  public void serviceStarted() throws Exception
  {
    super.serviceStarted();
    Optional<BCloudConnectionService> optCCS = getConnectionService();
    if (optCCS.isPresent() && !optCCS.get().isFatalFault()) {
      // The cast requires the channel named "Messaging" to be a BMessagingChannel.
      messagingChannel = (BMessagingChannel) optCCS.get().getChannel("Messaging");
    } else {
      log.info("Token authenticator unable to locate cloud connection service.");
    }
  }

  /**
   * Adds a bearer authorization header using the token provider's token.
   *
   * @param transport The Transport
   * @param property The program-defined audience
   * @param encoderProps The Map of encoder properties to modify
   */
  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String property, Map<String, Object> encoderProps)
  {
    // Add a custom header to the properties
    encoderProps.put("Authorization", "Bearer " + getTokenProvider().getToken(messagingChannel));
  }

  /* (non-Javadoc)
   * @see com.tridium.cloudLink.auth.BAbstractClientAuthenticator#getPlatformProperties()
   */
  @Override
  public Map<String, Object> getPlatformProperties()
  {
    // A new empty mutable map is returned on each call, since token authentication adds no
    // platform properties.
    return new HashMap<>();
  }

  @Override
  public boolean canAuthenticate() {
    return getTokenProvider().canAuthenticate();
  }

  // Registration uses the same test as canAuthenticate, because no separate registration state is
  // kept for tokens.
  @Override
  public boolean isRegistered() {
    return getTokenProvider().canAuthenticate();
  }

  private static final Logger log = Logger.getLogger("cloudLink.auth");
}
