/*
 * Tests the RPK authenticator against the loopback identity service. Each test makes the
 * authenticator through cloud.rpk and starts the connection service. It then drives the identity
 * service with claim and provision before reauthenticating, because authentication succeeds only
 * once the system is claimed with the authenticator's own public key and also provisioned. The rpc
 * helper calls box RPC methods the way the web client does, and the states test follows each step
 * of that sequence. The widget test checks the type's registered agents and its JavaScript build
 * before calling the RPCs.
 */
package com.tridium.cloudLink.forge.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.auth.BKeyStoreType;
import com.tridium.cloudLink.forge.ux.BDeviceRegistrationWidget;
import com.tridium.cloudLink.forge.ux.BDeviceRegistrationWidgetJsBuild;
import com.tridium.cloudLink.transport.BHttpTransport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.web.js.JsInfo;

import org.junit.jupiter.api.Test;

class RpkAuthenticatorTest
{
  /** First start makes the system id, ownership code and key; once claimed and provisioned, the
   *  reauthenticate action passes the challenge and fetches the connections, which a caller with
   *  the permission gets. */
  @Test
  void authenticatesByChallengeAndGivesTheConnection() throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      BRpkAuthenticator rpk = cloud.rpk(null);
      cloud.start();
      assertTrue(rpk.whenServiceStarted().isDone());
      // With no id given, start makes one of the form N4:<middle>:<host id>, from the N4 system
      // type that cloud.rpk sets.
      assertTrue(rpk.getSystemId().matches("N4:[^:]+:" + Sys.getHostId()), rpk.getSystemId());
      // 48 lowercase hex digits, that is 24 bytes.
      assertTrue(rpk.getSystemOwnershipCode().matches("[0-9a-f]{48}"));
      assertEquals(BKeyStoreType.User, rpk.getKeyStoreType());

      cloud.service.claim(rpk.getSystemId(), "N4", rpk.getSystemPublicKey());
      cloud.service.provision(rpk.getSystemId());
      rpk.reauthenticate();
      CloudIdentity.await(rpk::isAuthenticated, "authentication");
      assertTrue(rpk.isRegistered());
      assertFalse(rpk.getSystemGuid().isEmpty());

      // Connection info is handed out only under a security manager that grants it.
      Map<String, String> info = CloudTests.withSecurityManager(true, () -> rpk.getConnectionInfo("IoTHub2"));
      assertEquals(cloud.service.getAddress(), info.get("hostName"));
      // The IoT Hub device id is the system GUID, not the system id.
      assertEquals(rpk.getSystemGuid(), info.get("id"));
      assertTrue(info.get("token").startsWith("SharedAccessSignature sr="), info.get("token"));
      // The connection string joins the same three values, with X509Cert=False alongside the
      // shared access signature.
      assertEquals("HostName=" + info.get("hostName") + ";DeviceId=" + info.get("id") + ";SharedAccessSignature="
        + info.get("token") + ";X509Cert=False", CloudTests.withSecurityManager(true, rpk::getIotHubConnectionString));
      // The same call throws SecurityException under a security manager that refuses it. With no
      // security manager at all it returns an empty map.
      assertThrows(SecurityException.class, () -> CloudTests.withSecurityManager(false, () -> rpk.getConnectionInfo("IoTHub2")));
      assertTrue(rpk.getConnectionInfo("IoTHub2").isEmpty(), "no security manager");

      Map<String, Object> props = new HashMap<>();
      CloudTests.withSecurityManager(true, () -> { rpk.addMessageHandlerProperties(new BHttpTransport(), "IoTHub2", props); return null; });
      // For the IoTHub2 audience, the handler properties carry the system id and the same SAS
      // token as a bearer Authorization header.
      assertEquals(Map.of("SystemId", rpk.getSystemId(), "Authorization", "Bearer " + info.get("token")), props);
    }
  }

  /** The registration widget and its build are the type's agents; the RPCs it calls answer. */
  @Test
  void registrationWidgetAndItsRpcs() throws Throwable
  {
    TypeInfo[] agents = Sys.getRegistry().getAgents("cloudLinkForge:RpkAuthenticator");
    assertTrue(Arrays.stream(agents).anyMatch(a -> a.getTypeClass() == BDeviceRegistrationWidget.class));
    JsInfo js = BDeviceRegistrationWidget.INSTANCE.getJsInfo(null);
    assertEquals(BOrd.make("module://cloudLinkForge/rc/DeviceRegistrationWidget.js"), js.getJsOrd());
    // The build type named by the JsInfo is instantiated to read its id and its first build file.
    BDeviceRegistrationWidgetJsBuild build = (BDeviceRegistrationWidgetJsBuild)js.getBuildType().getInstance();
    assertEquals("devReg", build.getId());
    assertEquals(BOrd.make("module://cloudLinkForge/rc/cloudLinkForge.built.min.js"), build.getBuildFiles()[0]);

    try (CloudIdentity cloud = new CloudIdentity())
    {
      // A given id that ends in this host's id is kept at start, unlike the moved-station case
      // below.
      BRpkAuthenticator rpk = cloud.rpk("N4:widget:" + Sys.getHostId());
      cloud.start();
      cloud.service.claim(rpk.getSystemId(), "N4", rpk.getSystemPublicKey());
      cloud.service.provision(rpk.getSystemId());
      assertEquals(Sys.getBajaVersion(), rpc(rpk, "getBajaVersion"));
      // Reauthenticating over RPC returns TRUE only after the claim and provision, and by then
      // isAuthenticated already holds without waiting.
      assertEquals(Boolean.TRUE, rpc(rpk, "reauthenticate"));
      assertTrue(rpk.isAuthenticated());
    }
  }

  /** The states follow the service's answers: unknown system, claimed but not provisioned,
   *  provisioned; a wrong key fails; disabling drops the authentication. */
  @Test
  void statesFollowTheIdentityService() throws Throwable
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      BRpkAuthenticator rpk = cloud.rpk("N4:states:" + Sys.getHostId());
      List<String> failures = new ArrayList<>();
      // The subscriber records the slot name of every component event on the authenticator. After
      // the first refused attempt it must hold exactly one name, registrationFailed.
      new Subscriber()
      {
        public void event(BComponentEvent e) { failures.add(e.getSlot().getName()); }
      }.subscribe(rpk);
      cloud.start();
      // Starting alone leaves the state unauthenticated; only a refused attempt turns it into
      // authenticationFailed.
      assertEquals(BSystemAuthenticationState.unauthenticated, rpk.getAuthenticationState());

      assertEquals(Boolean.FALSE, rpc(rpk, "reauthenticate"));
      assertEquals(BSystemRegistrationState.unregistered, rpk.getRegistrationState());
      assertEquals(BSystemAuthenticationState.authenticationFailed, rpk.getAuthenticationState());
      assertEquals(List.of("registrationFailed"), failures);

      // The claim uses the public key of a second authenticator. The challenge signed with rpk's
      // own key therefore does not verify, and the state stays unregistered.
      cloud.service.claim(rpk.getSystemId(), "N4", cloud.rpk("N4:other:" + Sys.getHostId()).getSystemPublicKey());
      assertEquals(Boolean.FALSE, rpc(rpk, "reauthenticate"));
      assertEquals(BSystemRegistrationState.unregistered, rpk.getRegistrationState(), "signed with a key the service does not hold");

      cloud.service.claim(rpk.getSystemId(), "N4", rpk.getSystemPublicKey());
      assertEquals(Boolean.FALSE, rpc(rpk, "reauthenticate"));
      // Claimed with the right key but not provisioned, authentication still returns FALSE. Even
      // so, the state is needsProvisioning and isRegistered already reports true.
      assertEquals(BSystemRegistrationState.needsProvisioning, rpk.getRegistrationState());
      assertTrue(rpk.isRegistered());

      cloud.service.provision(rpk.getSystemId());
      assertEquals(Boolean.TRUE, rpc(rpk, "reauthenticate"));
      assertEquals(BSystemRegistrationState.registered, rpk.getRegistrationState());

      // Disabling drops authentication at once, and canAuthenticate turns false.
      rpk.setEnabled(false);
      assertEquals(BSystemAuthenticationState.unauthenticated, rpk.getAuthenticationState());
      assertFalse(rpk.canAuthenticate());
    }
  }

  /** A station moved to another host gets a new system id for this host at start. */
  @Test
  void movedStationGetsANewSystemId() throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      // OtherHost-1234 is not this host's id, so start replaces the id with one ending in
      // Sys.getHostId and makes a new key. The new id was never claimed, so the state is
      // unregistered.
      BRpkAuthenticator rpk = cloud.rpk("N4:moved:OtherHost-1234");
      cloud.start();
      assertTrue(rpk.whenServiceStarted().isDone());
      assertTrue(rpk.getSystemId().endsWith(":" + Sys.getHostId()), rpk.getSystemId());
      assertFalse(rpk.getSystemPublicKey().isEmpty());
      assertEquals(BSystemRegistrationState.unregistered, rpk.getRegistrationState());
    }
  }

  /** A system id of another class than the environment's fails validation, a fault the authenticator's status keeps. */
  @Test
  void systemIdOfAnotherClassIsAFault() throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      // An id with the GUID: prefix has a different class from the N4:...:host ids used above.
      BRpkAuthenticator rpk = cloud.rpk("GUID:" + java.util.UUID.randomUUID());
      cloud.start();
      // The service's status update runs after start, and the authenticator's own fault must
      // survive it.
      cloud.ccs.updateStatus();
      assertTrue(rpk.getStatus().isFault(), "a status update of the service keeps the authenticator's own fault");
    }
  }

  /** Calls the box RPC of that name as the web client does: (context). */
  private static Object rpc(BRpkAuthenticator rpk, String name) throws Throwable
  {
    for (Method m : BRpkAuthenticator.class.getMethods())
    {
      NiagaraRpc rpc = m.getAnnotation(NiagaraRpc.class);
      // A method matches only if it has the name, carries NiagaraRpc, and has box as its first
      // transport.
      if (rpc != null && m.getName().equals(name) && rpc.transports()[0].type() == TransportType.box)
      {
        try
        {
          // Casting null to Object passes one null context argument. A bare null would be taken as
          // the varargs array itself, meaning no arguments.
          return m.invoke(rpk, (Object)null);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
          // Unwrapping the reflection error lets callers see the method's own exception.
          throw e.getCause();
        }
      }
    }
    throw new AssertionError("no RPC " + name);
  }
}
