/*
 * Frozen Niagara enum with four authentication states, ordinals 0 to 3, whose default is
 * unauthenticated. The int constants equal the ordinals given to the singleton instances and the
 * @Range order, so ordinals, tags and instances convert to one another through make.
 * isAuthenticated is true only for the authenticated instance.
 */
package com.tridium.cloudLink.forge.auth;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemAuthenticationState is the connector's state
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range("unauthenticated"),
                @Range("authenticationPending"),
                @Range("authenticated"),
                @Range("authenticationFailed")
        },
        defaultValue = "unauthenticated"
)
public final class BSystemAuthenticationState
    extends BFrozenEnum
{

  // The int constants must stay equal to the constructor ordinals and to the @Range order, or
  // make(int) would return the wrong state.
  public static final int UNAUTHENTICATED = 0;

  public static final int AUTHENTICATION_PENDING = 1;

  public static final int AUTHENTICATED = 2;

  public static final int AUTHENTICATION_FAILED = 3;

  // Range
  public static final BSystemAuthenticationState unauthenticated = new BSystemAuthenticationState(0);
  public static final BSystemAuthenticationState authenticationPending = new BSystemAuthenticationState(1);
  public static final BSystemAuthenticationState authenticated = new BSystemAuthenticationState(2);
  public static final BSystemAuthenticationState authenticationFailed = new BSystemAuthenticationState(3);

  public static BSystemAuthenticationState make(int ordinal) {
    // Looks the ordinal up in the enum's range, which holds the singletons declared here, so
    // results can be compared with ==.
    return (BSystemAuthenticationState)unauthenticated.getRange().get(ordinal, false);
  }
  public static BSystemAuthenticationState make(String tag) {
    // make(String) takes the @Range tag, such as "authenticationPending", and returns the same
    // singleton as make(1).
    return (BSystemAuthenticationState)unauthenticated.getRange().get(tag);
  }

  private BSystemAuthenticationState(int ordinal) {
    super(ordinal);
  }

  public static final BSystemAuthenticationState DEFAULT = unauthenticated;

  // Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemAuthenticationState.class);

  public boolean isAuthenticated()
  {
    // Identity comparison is enough because only the four singletons exist. Both pending and
    // failed return false.
    return this == authenticated;
  }
}
