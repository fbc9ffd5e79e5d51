/*
 * Frozen Niagara enum with three registration states, ordinals 0 to 2, whose default is
 * unregistered. The int constants match the constructor ordinals and the @Range order, and make
 * converts an ordinal or tag to the shared singleton. isRegistered treats every state other than
 * unregistered as registered.
 */
package com.tridium.cloudLink.forge.auth;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemRegistrationState is the connector's state
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range("unregistered"),
                @Range("needsProvisioning"),
                @Range("registered")
        },
        defaultValue = "unregistered"
)
public final class BSystemRegistrationState
    extends BFrozenEnum
{
  // These values must stay in step with the ordinals below and the @Range order that make(int)
  // relies on.
  public static final int UNREGISTERED = 0;

  public static final int NEEDS_PROVISIONING = 1;

  public static final int REGISTERED = 2;

  // Range
  public static final BSystemRegistrationState unregistered = new BSystemRegistrationState(0);
  public static final BSystemRegistrationState needsProvisioning = new BSystemRegistrationState(1);
  public static final BSystemRegistrationState registered = new BSystemRegistrationState(2);

  public static BSystemRegistrationState make(int ordinal) {
    return (BSystemRegistrationState)unregistered.getRange().get(ordinal, false);
  }
  public static BSystemRegistrationState make(String tag) {
    // Takes a @Range tag, for example "needsProvisioning", and resolves it to the singleton with
    // ordinal 1.
    return (BSystemRegistrationState)unregistered.getRange().get(tag);
  }

  private BSystemRegistrationState(int ordinal) {
    super(ordinal);
  }

  public static final BSystemRegistrationState DEFAULT = unregistered;

  // Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemRegistrationState.class);

  public boolean isRegistered()
  {
    // True for needsProvisioning as well as registered. For example, make(1).isRegistered()
    // returns true, and only make(0) gives false.
    return this != unregistered;
  }
}
