package com.tridium.cloudLink.model;

import com.tridium.cloudLink.channel.BModelChannel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The model export policies of a model channel.
 */
@NiagaraType
public class BModelExportPolicyContainer extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelExportPolicyContainer.class);

  /**
   * The model channel holding these policies.
   */
  public BModelChannel getChannel()
  {
    return (BModelChannel)getParent();
  }
}
