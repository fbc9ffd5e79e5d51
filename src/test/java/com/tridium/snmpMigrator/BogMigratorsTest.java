/*
 * Checks that decoding bog documents turns old integer port values into ServerPort objects,
 * network by network. decode wraps the given elements in a bajaObjectGraph root and decodes them
 * into a fresh BComponent. Each test covers three forms: a plain integer value, a missing slot,
 * and a value already written as net:ServerPort. The tests expect the first two to come out as the
 * given number and the default port.
 */
package com.tridium.snmpMigrator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BComponent;

import org.junit.jupiter.api.Test;

import com.tridium.modbusTcpSlave.BModbusTcpSlaveNetwork;
import com.tridium.snmp.BSnmpNetwork;

class BogMigratorsTest
{
  static BComponent decode(String elements) throws Exception
  {
    // The elements sit inside a single outer p, whose children become the named networks under the
    // returned root.
    String bog = "<?xml version=\"1.0\"?>\n<bajaObjectGraph version=\"4.0\">\n<p>" + elements + "</p>\n</bajaObjectGraph>";
    return ValueDocDecoder.decode(new ByteArrayInputStream(bog.getBytes(StandardCharsets.UTF_8)), new BComponent());
  }

  /**
   * Casts the named child to a Modbus TCP slave network and reads the public port of its
   * ServerPort.
   */
  static int modbusPort(BComponent root, String name) { return ((BModbusTcpSlaveNetwork)root.get(name)).getPort().getPublicServerPort(); }

  @Test
  void modbusTcpSlavePortsAreCarriedOverPerNetwork() throws Exception
  {
    BComponent root = decode(
      "<p n='a' t='modbusTcpSlave:ModbusTcpSlaveNetwork'><p n='port' v='1502'/></p>" +
      "<p n='b' t='modbusTcpSlave:ModbusTcpSlaveNetwork'/>" +
      "<p n='c' t='modbusTcpSlave:ModbusTcpSlaveNetwork'><p n='port' t='net:ServerPort'><p n='publicServerPort' v='2502'/></p></p>");
    // Network "a" gave port as a bare value '1502', which must come out as the ServerPort's
    // publicServerPort.
    assertEquals(1502, modbusPort(root, "a"));
    // Network "b" has no port slot, so the expected value is the default, 502.
    assertEquals(502, modbusPort(root, "b"));
    assertEquals(2502, modbusPort(root, "c"));
  }

  @Test
  void snmpReceiveAndTrapPortsAreCarriedOverPerNetwork() throws Exception
  {
    BComponent root = decode(
      "<p n='a' t='snmp:SnmpNetwork'><p n='snmpReceivePort' v='1161'/><p n='snmpReceiveTrapsPort' v='1162'/></p>" +
      "<p n='b' t='snmp:SnmpNetwork'/>" +
      "<p n='c' t='snmp:SnmpNetwork'><p n='snmpReceiveTrapsPort' t='net:ServerPort'><p n='publicServerPort' v='2162'/></p></p>");
    BSnmpNetwork a = (BSnmpNetwork)root.get("a"), b = (BSnmpNetwork)root.get("b"), c = (BSnmpNetwork)root.get("c");
    assertEquals(1161, a.getSnmpReceivePort().getPublicServerPort());
    assertEquals(1162, a.getSnmpReceiveTrapsPort().getPublicServerPort());
    // Network "b" keeps both defaults, 161 for receive and 162 for traps.
    assertEquals(161, b.getSnmpReceivePort().getPublicServerPort());
    assertEquals(162, b.getSnmpReceiveTrapsPort().getPublicServerPort());
    // Network "c" gave only the trap port, already in ServerPort form, and its value must survive
    // unchanged.
    assertEquals(2162, c.getSnmpReceiveTrapsPort().getPublicServerPort());
  }
}
