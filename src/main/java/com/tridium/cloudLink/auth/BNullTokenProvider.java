/*
 * Placeholder token provider that never yields a token and always reports that it cannot
 * authenticate.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.channel.BMessagingChannel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNullTokenProvider
  extends BAbstractTokenProvider
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

//region /+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +/
//@formatter:off

  public Type getType() { return TYPE; }

//@formatter:on
//endregion /+ ------------ END BAJA AUTO GENERATED CODE -------------- +/

  public static final Type TYPE = Sys.loadType(BNullTokenProvider.class);

  /**
   * The channel is ignored; callers receive a null token.
   */
  public String getToken(BMessagingChannel messagingChannel)
  {
    return null;
  }

  /**
   * Reporting false lets authenticators that delegate here show as unable to authenticate.
   */
  public boolean canAuthenticate()
  {
    return false;
  }
}
