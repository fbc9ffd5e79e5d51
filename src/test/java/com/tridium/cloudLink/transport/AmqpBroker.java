package com.tridium.cloudLink.transport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.ActiveMQServers;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;

/**
 * Test peer: an embedded ActiveMQ Artemis broker speaking AMQP 1.0 on a free loopback port, its
 * addresses made on first use and holding messages until they are taken. Stop and start again keep
 * the port.
 */
public final class AmqpBroker
  implements AutoCloseable
{
  public AmqpBroker()
    throws Exception
  {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      port = s.getLocalPort();
    }
    start();
  }

  public final int port;

  public String url() { return "amqp://127.0.0.1:" + port; }

  public void start()
    throws Exception
  {
    ConfigurationImpl config = new ConfigurationImpl();
    config.setPersistenceEnabled(false);
    config.setSecurityEnabled(false);
    config.setJMXManagementEnabled(false);
    config.setBrokerInstance(Files.createTempDirectory("artemis").toFile());
    config.addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + port + "?protocols=AMQP");
    config.addAddressSetting("#", new AddressSettings()
      .setDefaultAddressRoutingType(RoutingType.ANYCAST).setDefaultQueueRoutingType(RoutingType.ANYCAST));
    server = ActiveMQServers.newActiveMQServer(config, false);
    server.start();
  }

  public void stop()
    throws Exception
  {
    server.stop();
  }

  @Override
  public void close()
    throws Exception
  {
    stop();
  }

  private ActiveMQServer server;
}
