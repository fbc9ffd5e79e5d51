package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.forge.ForgeConstants;

import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Developer test service placed under a client authenticator.
 *
 * 1) The resetConnector action resets the parent authenticator, e.g. to try again when auto-registration fails.
 *
 * 2) Generates dummy test system and host ids, optionally marked as a Jace-8000 when the host id reports TITAN.
 */
@NiagaraType
@NiagaraAction(name = "resetConnector")
public class BDevTestComponent extends BAbstractService
{
  
  // Actions
  /**
   * @see #doResetConnector(Context)
   */
  public static final Action resetConnector = newAction(0, null);

  /**
   *
   * @see #resetConnector
   */
  public void resetConnector() { invoke(resetConnector, null, null); }


  // Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevTestComponent.class);

  public BDevTestComponent()
  {
    super();
  }
  
  /**
   * Any value passed here is overwritten in started() from the host id.
   */
  public BDevTestComponent(boolean isJace8000)
  {
    super();
    setJace8000(isJace8000);
  }
  
  @Override
  public Type[] getServiceTypes()
  {
    return new Type[]{ BDevTestComponent.TYPE };
  }

  @Override
  public Feature getLicenseFeature()
  {
    // Needs the "developer" feature from the "tridium" vendor to be licensed.
    return Sys.getLicenseManager().getFeature("tridium", "developer");
  }
  
  @Override
  public void started()
  throws Exception
  {
    super.started();
    // Runs after super.started(), replacing any earlier setJace8000 value with whether the host id
    // contains "TITAN".
    setJace8000(Sys.getHostId().contains("TITAN"));
  }
  
  public boolean isParentLegal(BComponent parent)
  {
    // must exist under a client authenticator
    return parent instanceof BAbstractClientAuthenticator;
  }
  
  /**
   * The parent must be a BRpkAuthenticator. Any failure, including a parent of another type, is
   * only logged at INFO and never thrown.
   */
  public void doResetConnector (Context cx) throws Exception
  {
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        ((BRpkAuthenticator)getParent().as(BRpkAuthenticator.class)).resetAuthenticator();
        return null;
      });
    }
    catch (Exception e)
    {
      log.info("Could not reset connector info: " + e);
    }
  }
  
  /**
   * Each call creates a new random host id, so two calls for the same station return different
   * ids.
   */
  public String makeSystemId(String stationName)
  {
    String sysIdTemplate = makeSystemIdTemplate();
    return String.format(sysIdTemplate, stationName);
  }
  
  /**
   * Builds "N4:%s:<hostId>", for example "N4:%s:Tst-3F0A-91C2-07BE-D4E1". The %s is filled with
   * the station name later.
   */
  public String makeSystemIdTemplate()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(ForgeConstants.NIAGARA_SYSTEM_ID_PREFIX)
        .append(":")
        .append("%s")
        .append(":")
        .append(makeHostId())
    ;
    log.finest("Created dummy systemId " + sb.toString());
    return sb.toString();
  }
  
  /**
   * "N4:myStation:Tst-..." gives "myStation". The result is "" when there is no colon, and it is
   * cut short if the station name itself contains one.
   */
  public static String getSafeStationNameFromSystemId(String systemId)
  {
    String[] strs = systemId.split(":");
    return strs.length >= 2 ? strs[1] : "";
  }
  
  public String makeHostId()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(NIAGARA_SYSTEM_ID_TEST);
    // Gives "Tst-TITAN-..." when emulating a Jace-8000, otherwise "Tst-...".
    if (isJace8000) sb.append('-').append("TITAN");
    
    // 8 char serial is 4 blocks of 2 bytes (FFFF)
    for (int i=0; i < 4; i++)
    {
      byte[] b = new byte[2];
      sRand.nextBytes(b);
      // %02X on a byte prints it unsigned, so each block is always four hex digits.
      String s = String.format("-%02X%02X", b[0], b[1]);
      sb.append(s);
    }
    return sb.toString();
  }
  
  /**
   * Specify "true" if you wish to emulate running on a Jace-8000.
   * Overwritten from the host id when the component is started.
   */
  public void setJace8000(boolean isJace8000)
  {
    this.isJace8000 = isJace8000;
  }
  
  public boolean isJace8000()
  {
    return isJace8000;
  }
  
  private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
  private static final String
      NIAGARA_SYSTEM_ID_TEST = "Tst"
  ;
  
  private boolean isJace8000;
  
  private static SecureRandom sRand;

  /**
   * Falls back to the default SecureRandom when no strong algorithm is available.
   */
  static
  {
    try
    {
      sRand = SecureRandom.getInstanceStrong();
    }
    catch (NoSuchAlgorithmException e)
    {
      sRand = new SecureRandom(); // use java's algorithm for randomness
    }
  }
}
