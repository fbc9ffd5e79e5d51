package com.tridium.naxisVideo.util;

import com.tridium.nvideo.datatypes.BVideoCameraInfo;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Camera information for the Axis video driver.
 */
@NiagaraType
public class BAxisVideoCameraInfo
  extends BVideoCameraInfo
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /**
   * Adds no slots of its own, so it carries only the inherited camera info fields.
   */
  public static final Type TYPE = Sys.loadType(BAxisVideoCameraInfo.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
