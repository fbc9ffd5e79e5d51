package com.tridium.httpClient.ux;

import com.tridium.ndriver.ux.BNDriverJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * The build definition pointing to the minified javascript
 * file built from the httpClient javascript source.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BHttpClientJsBuild extends BJsBuild {

//region Type

  @Override
  public Type getType() { return TYPE; }

  /** Singleton instance of BHttpClientJsBuild **/
  public static final BHttpClientJsBuild INSTANCE = new BHttpClientJsBuild();

  /**
   * INSTANCE is built before this field is assigned, so code run during its construction sees TYPE
   * as null; getType is only safe after class initialization completes.
   */
  public static final Type TYPE = Sys.loadType(BHttpClientJsBuild.class);

//endregion Type

//region Construction

  private BHttpClientJsBuild()
  {
    // The build is keyed by the module name and points to one minified file, alongside the web
    // editor, driver and ndriver build types.
    super(
      "httpClient",
      new BOrd[]{BOrd.make("module://httpClient/rc/httpClient.built.min.js")},
      new Type[]{BWebEditorsJsBuild.TYPE, BDriverJsBuild.TYPE, BNDriverJsBuild.TYPE}
    );
  }

//endregion Construction
}
