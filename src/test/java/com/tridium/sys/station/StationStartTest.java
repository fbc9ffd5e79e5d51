/*
 * Boots a station with one named service and one unnamed component, then drives it through typed
 * commands. Station.command writes its output to the given stream and returns false only for quit.
 * The text collected from all the commands is checked at the end.
 */
package com.tridium.sys.station;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.sys.BStation;

import org.junit.jupiter.api.Test;

import com.tridium.docdeveloper.BJsPlayground;

class StationStartTest
{
  @Test
  void bootsComponentsAndRunsTypedCommands()
  {
    // "play=..." sets the service name, while the second spec has no name and is expected under
    // its type name, BajaScriptTestComp.
    BStation station = Station.boot("play=docDeveloper:JsPlayground", "docDeveloper:BajaScriptTestComp");
    try
    {
      BJsPlayground play = (BJsPlayground)station.getServices().get("play");
      assertTrue(play.isRunning());
      assertNotNull(station.getServices().get("BajaScriptTestComp"));

      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Autoflush is on, so all command output is in buf by the time it is read.
      PrintStream out = new PrintStream(buf, true);
      // A handled command returns true, and the set must change the live property, as the next
      // line checks.
      assertTrue(Station.command(station, "set /Services/play enableSave true", out));
      assertTrue(play.getEnableSave());
      assertTrue(Station.command(station, "invoke /Services/play save alert(1)", out));
      assertTrue(Station.command(station, "list", out));
      // Quit is the command that returns false, which tells a command loop to stop.
      assertFalse(Station.command(station, "quit", out));
      String text = buf.toString();
      assertTrue(text.contains("enableSave = true"), text);
      // Invoking an action is expected to print the action name, then "-> ", then a non-empty
      // result.
      assertTrue(text.matches("(?s).*save -> \\S+.*"), text);
      assertTrue(text.contains("play (docDeveloper:JsPlayground)"), text);
    }
    finally
    {
      // The station is stopped even when an assertion fails, so later tests can boot their own.
      station.stopStation();
    }
  }
}
