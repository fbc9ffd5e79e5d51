package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.channel.BMessagingChannel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Generic interface for a Bearer Token provider
 */
@NiagaraType
public abstract class BAbstractTokenProvider
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

//region /+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +/
//@formatter:off

  public Type getType() { return TYPE; }

//@formatter:on
//endregion /+ ------------ END BAJA AUTO GENERATED CODE -------------- +/

  /**
   * Returns a Bearer Token for use by the platform API.
   * @return Bearer Access Token
   */
  public abstract String getToken(BMessagingChannel messagingChannel);

  /**
   * Is this provider able to authenticate a request successfully.
   * @return If it can authenticate a request.
   */
  public abstract boolean canAuthenticate();

  /**
   * Subclasses supply the token for a given channel. BNullTokenProvider is the default provider of
   * BTokenAuthenticator and returns no token.
   */
  public static final Type TYPE = Sys.loadType(BAbstractTokenProvider.class);
}
