package com.tridium.cloudLink;

import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.security.Permission;
import java.util.concurrent.Callable;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.StartTree;

/**
 * Test helpers: a connection service tree on the test platform, run without the licensed service
 * start, and a security manager that grants the connection information permission.
 */
public final class CloudTests
{
  private CloudTests() {}

  public static BCloudConnectionService service()
  {
    BCloudConnectionService ccs = new BCloudConnectionService();
    ccs.setPlatformType(TestPlatform.PLATFORM);
    return ccs;
  }

  public static BPasswordAuthenticator password(String endPoint, String clientId)
  {
    BPasswordAuthenticator auth = new BPasswordAuthenticator();
    BUsernameAndPassword credentials = new BUsernameAndPassword();
    credentials.setUsername("user");
    credentials.setPassword(BPassword.make("secret"));
    auth.setUsernameAndPassword(credentials);
    auth.setEndPoint(endPoint);
    auth.setSystemId(clientId);
    return auth;
  }

  /** Starts the service's folders, not the service: the service's licensed start never runs. */
  public static void start(BCloudConnectionService ccs)
  {
    for (BComponent folder : new BComponent[] { ccs.getAuthenticators(), ccs.getTransports(), ccs.getChannels() })
    {
      StartTree.start(folder);
    }
  }

  public static void stop(BCloudConnectionService ccs)
  {
    for (BComponent folder : new BComponent[] { ccs.getChannels(), ccs.getTransports(), ccs.getAuthenticators() })
    {
      StartTree.stop(folder);
    }
  }

  /** Runs the call under a security manager that refuses only the connection information
   *  permission, unless it is granted. */
  @SuppressWarnings("removal")
  public static <T> T withSecurityManager(boolean grantConnectionInfo, Callable<T> call)
    throws Exception
  {
    System.setSecurityManager(new SecurityManager()
    {
      public void checkPermission(Permission p)
      {
        if (p instanceof NiagaraBasicPermission && !grantConnectionInfo)
          throw new SecurityException("refused " + p.getName());
      }
    });
    try
    {
      return call.call();
    }
    finally
    {
      System.setSecurityManager(null);
    }
  }
}
