package com.tridium.rdb.hsqldb;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *    Stores three passwords (old, new, confirm) related to HSQLDB passwords.
 */
@NiagaraType
@NiagaraProperties
({
 // Each annotation here mirrors a static Property declared below, with the same name, type and
 // default. Keep the two in step when adding, renaming or changing a password field. All three
 // start as BPassword.DEFAULT and are created with flags 0.
 @NiagaraProperty(
   name = "oldHsqlPassword",
   type = "BPassword",
   defaultValue = "BPassword.DEFAULT"
 ),
 @NiagaraProperty(
   name = "newHsqlPassword",
   type = "BPassword",
   defaultValue = "BPassword.DEFAULT"
 ),
 @NiagaraProperty(
   name = "confirmHsqlPassword",
   type = "BPassword",
   defaultValue = "BPassword.DEFAULT"
 )
})
public class BHsqlPassword
    extends BStruct
{
////////////////////////////////////////////////////////////////
// oldHsqlPassword
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>oldHsqlPassword</code> property.
   * This is the current HSQL password.
   * @see #getOldHsqlPassword
   * @see #setOldHsqlPassword
   */
  public static final Property oldHsqlPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the <code>oldHsqlPassword</code> property.
   * This is the current HSQL password.
   * @see #oldHsqlPassword
   */
  public BPassword getOldHsqlPassword() { return (BPassword)get(oldHsqlPassword); }

  /**
   * Set the <code>oldHsqlPassword</code> property.
   * This is the current HSQL password.
   * @see #oldHsqlPassword
   */
  public void setOldHsqlPassword(BPassword v) { set(oldHsqlPassword, v, null); }

////////////////////////////////////////////////////////////////
// newHsqlPassword
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>newHsqlPassword</code> property.
   * This is the new HSQL password.
   * @see #getNewHsqlPassword
   * @see #setNewHsqlPassword
   */
  public static final Property newHsqlPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the <code>newHsqlPassword</code> property.
   * This is the new HSQL password.
   * @see #newHsqlPassword
   */
  public BPassword getNewHsqlPassword() { return (BPassword)get(newHsqlPassword); }

  /**
   * Set the <code>newHsqlPassword</code> property.
   * This is the new HSQL password.
   * @see #newHsqlPassword
   */
  public void setNewHsqlPassword(BPassword v) { set(newHsqlPassword, v, null); }

////////////////////////////////////////////////////////////////
// confirmHsqlPassword
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>confirmHsqlPassword</code> property.
   * This is the retyped new HSQL password.
   * @see #getConfirmHsqlPassword
   * @see #setConfirmHsqlPassword
   */
  public static final Property confirmHsqlPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the <code>confirmHsqlPassword</code> property.
   * This is the retyped new HSQL password.
   * @see #confirmHsqlPassword
   */
  public BPassword getConfirmHsqlPassword() { return (BPassword)get(confirmHsqlPassword); }

  /**
   * Set the <code>confirmHsqlPassword</code> property.
   * This is the retyped new HSQL password.
   * @see #confirmHsqlPassword
   */
  public void setConfirmHsqlPassword(BPassword v) { set(confirmHsqlPassword, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Java runs static initializers in textual order, so the three Property slots above already
  // exist when the type is loaded here. getType returns this shared instance.
  public static final Type TYPE = Sys.loadType(BHsqlPassword.class);

}
