package com.tridium.naxisVideo.util;

import com.tridium.ndriver.util.SfUtil;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisUserNameAndPassword is made for username and password for Axis video driver
 */
@NiagaraType
@NiagaraProperties({
  // Both properties override the ones inherited from BUsernameAndPassword, so only the slots are
  // regenerated below. Reads and writes go through the inherited accessors. The override changes
  // the defaults and facets, making both fields editable but unseen in the manager.
  @NiagaraProperty(
    name  = "username",
    type = "String",
    defaultValue = "",
    facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)"),
    override = true
  ),
  @NiagaraProperty(
    name  = "password",
    type  = "BPassword",
    defaultValue = "BPassword.make(\"\")",
    facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)"),
    override = true
  )
})
public class BAxisUserNameAndPassword
  extends BUsernameAndPassword
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "username"

  /**
   * Slot for the <i>username</i> property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, "", SfUtil.incl("ed.un"));

  //endregion Property "username"

  //region Property "password"

  /**
   * Slot for the <i>password</i> property.
   * @see #getPassword
   * @see #setPassword
   */
  public static final Property password = newProperty(0, BPassword.make(""), SfUtil.incl("ed.un"));

  //endregion Property "password"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  // Loaded once with the class; getType returns this shared instance.
  public static final Type TYPE = Sys.loadType(BAxisUserNameAndPassword.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
