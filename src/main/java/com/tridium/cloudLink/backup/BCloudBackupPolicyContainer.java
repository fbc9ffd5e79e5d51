/*
 * A component with no slots of its own, registered as a Niagara type so the framework can find and
 * make it.
 */
package com.tridium.cloudLink.backup;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The cloud backup policies of a backup channel.
 */
@NiagaraType
public class BCloudBackupPolicyContainer extends BComponent
{
  /**
   * Returns this class's own TYPE, so the framework sees this subclass rather than BComponent.
   */
  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded once when the class initializes.
   */
  public static final Type TYPE = Sys.loadType(BCloudBackupPolicyContainer.class);
}
