package com.tridium.naxisVideo.identify;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.datatypes.BVideoDeviceId;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisVideoCameraDeviceId identifies an IP camera on Axis vendor (Support Axis only).
 */
@NiagaraType
@NiagaraProperties({
  // The default is a literal pattern rather than a host, so each camera needs its own value. The
  // generated block below follows these annotations, so defaults and facets are changed here. Both
  // properties can be edited in the manager. webPort ("ed.un") is also unseen there.
  @NiagaraProperty(
    name  = "urlAddress",
    type = "String",
    defaultValue = "###.###.###.###",
    facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")
  ),
  @NiagaraProperty(
    name  = "webPort",
    type  = "int",
    defaultValue = "443",
    facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)")
  )
})
public class BAxisVideoCameraDeviceId
  extends BVideoDeviceId
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "urlAddress"

  /**
   * Slot for the <i>urlAddress</i> property.
   * @see #getUrlAddress
   * @see #setUrlAddress
   */
  public static final Property urlAddress = newProperty(0, "###.###.###.###", SfUtil.incl("ed"));

  /**
   * Get the <i>urlAddress</i> property.
   * @see #urlAddress
   */
  public String getUrlAddress() { return getString(urlAddress); }

  /**
   * Set the <i>urlAddress</i> property.
   * @see #urlAddress
   */
  public void setUrlAddress(String v) { setString(urlAddress, v, null); }

  //endregion Property "urlAddress"

  //region Property "webPort"

  /**
   * Slot for the <i>webPort</i> property.
   * @see #getWebPort
   * @see #setWebPort
   */
  public static final Property webPort = newProperty(0, 443, SfUtil.incl("ed.un"));

  /**
   * Get the <i>webPort</i> property.
   * @see #webPort
   */
  public int getWebPort() { return getInt(webPort); }

  /**
   * Set the <i>webPort</i> property.
   * @see #webPort
   */
  public void setWebPort(int v) { setInt(webPort, v, null); }

  //endregion Property "webPort"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  // Loaded once with the class; getType returns this shared instance for every camera id.
  public static final Type TYPE = Sys.loadType(BAxisVideoCameraDeviceId.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
