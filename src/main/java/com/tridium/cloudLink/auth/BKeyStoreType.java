/*
 * Names the key store that holds an authenticator's key pair as a frozen enum of three values,
 * ordinals 0 to 2, with Unknown as the default. The int constants and the instances share those
 * ordinals, and make turns an ordinal or a tag back into the instance of that value.
 */
package com.tridium.cloudLink.auth;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The key store holding an authenticator's key pair: not known yet, the hardware security module,
 * or the station's user key store.
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range("Unknown"),
                @Range("Hsm"),
                @Range("User")
        },
        defaultValue = "Unknown"
)
public final class BKeyStoreType
    extends BFrozenEnum
{
  public static final int UNKNOWN = 0;

  public static final int HSM = 1;

  public static final int USER = 2;

  // Range
  public static final BKeyStoreType Unknown = new BKeyStoreType(0);
  public static final BKeyStoreType Hsm = new BKeyStoreType(1);
  public static final BKeyStoreType User = new BKeyStoreType(2);

  public static BKeyStoreType make(int ordinal) {
    // The lookup goes through Unknown's range, which covers all three values, so make(1) gives
    // Hsm.
    return (BKeyStoreType)Unknown.getRange().get(ordinal, false);
  }
  public static BKeyStoreType make(String tag) {
    // Tags are the range names, so make("User") gives User.
    return (BKeyStoreType)Unknown.getRange().get(tag);
  }

  private BKeyStoreType(int ordinal) {
    super(ordinal);
  }

  // Unknown stands for a key store that is not known yet.
  public static final BKeyStoreType DEFAULT = Unknown;

  // Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKeyStoreType.class);
}
