// Stand-in for the host framework: the station program. It boots a station, adds the components
// named by type spec on the command line under its Services folder, starts it, and reads typed
// commands from standard input:
//   list                                   the tree with each property's value
//   set <slot path> <property> <value>     set a property from its string encoding
//   invoke <slot path> <action> [argument] invoke an action and print its result
//   quit                                   stop the station
package com.tridium.sys.station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

public final class Station
{
  private Station() {}

  public static void main(String[] args)
    throws IOException
  {
    BStation station = boot(args);
    System.out.println("Station started: " + station.getStationName());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine())
    {
      if (!command(station, line.trim(), System.out)) break;
    }
    station.stopStation();
    System.out.println("Station stopped");
  }

  /** Saves the running station before the job goes on (the stand-in station keeps no database). */
  public static void saveSync(BJob job) { saveSync(job, 0); }

  public static void saveSync(BJob job, int timeoutSeconds)
  {
    if (Sys.getStation() != null) Sys.getStation().save();
  }

  /** A started station holding a component of each type spec ([name=]module:Name) under Services. */
  public static BStation boot(String... typeSpecs)
  {
    BStation station = new BStation();
    for (String arg : typeSpecs)
    {
      int eq = arg.indexOf('=');
      String name = eq < 0 ? null : arg.substring(0, eq);
      BValue value = (BValue)Sys.getType(arg.substring(eq + 1)).getInstance();
      station.getServices().add(name, value);
    }
    station.startStation();
    return station;
  }

  /** Runs one command; false for quit. */
  public static boolean command(BStation station, String line, PrintStream out)
  {
    String[] w = line.split("\\s+", 4);
    try
    {
      switch (w[0])
      {
        case "" -> {}
        case "quit" -> { return false; }
        case "list" -> list(station, "", out);
        case "set" ->
        {
          BComplex target = resolve(w[1]);
          Property p = target.getProperty(w[2]);
          BSimple current = (BSimple)target.get(p);
          target.set(p, (BValue)current.decodeFromString(w.length > 3 ? w[3] : ""), null);
          out.println(w[2] + " = " + target.get(p));
        }
        case "invoke" ->
        {
          BComponent target = (BComponent)resolve(w[1]);
          Action a = target.getAction(w[2]);
          BValue arg = null;
          if (w.length > 3) arg = (BValue)((BSimple)a.getParameterDefault()).decodeFromString(w[3]);
          out.println(w[2] + " -> " + target.invoke(a, arg, null));
        }
        default -> out.println("Unknown command: " + w[0] + " (list, set, invoke, quit)");
      }
    }
    catch (Exception e)
    {
      out.println("Error: " + e);
    }
    return true;
  }

  private static BComplex resolve(String slotPath)
  {
    return (BComplex)BOrd.make("station:|slot:" + slotPath).get();
  }

  private static void list(BComplex c, String indent, PrintStream out)
  {
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (v instanceof BComplex child)
      {
        out.println(indent + p.getName() + " (" + v.getType() + ")");
        list(child, indent + "  ", out);
      }
      else
      {
        out.println(indent + p.getName() + " = " + v);
      }
    }
  }
}
