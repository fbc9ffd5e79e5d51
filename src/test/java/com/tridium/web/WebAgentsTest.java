/*
 * Checks every registered web agent and JS build. Each BIJavaScript or BBajaScriptTypeExt type
 * must give a module rc .js ord and a build type that is a BJsBuild. It must also be listed as an
 * agent for each type in its NiagaraType @AgentOn entries. Each BJsBuild must have an id and
 * .built.min.js files, and must not reach itself through its dependencies, which reaches checks
 * with a depth-first walk. A few known builds and agents are checked by value.
 */
package com.tridium.web;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.BJsBuild;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

import org.junit.jupiter.api.Test;

import com.tridium.bql.fe.BBqlJsBuild;
import com.tridium.gx.ux.BColorEditor;
import com.tridium.gx.ux.BGxJsBuild;
import com.tridium.hierarchy.ux.BHierarchyJsBuild;
import com.tridium.httpClient.ux.BHttpClientJsBuild;

class WebAgentsTest
{
  /** Each web agent is found for every type of its @AgentOn, and its script names a registered build. */
  @Test
  void everyAgentIsFoundForItsTypesAndNamesItsBuild()
  {
    List<TypeInfo> agents = concrete(BIJavaScript.class);
    agents.addAll(concrete(BBajaScriptTypeExt.class));
    // The lower bound of 45 fails the test if the registry returns far fewer agents than expected,
    // instead of passing on an empty loop.
    assertTrue(agents.size() >= 45, "agents: " + agents.size());
    for (TypeInfo info : agents)
    {
      BObject agent = info.getInstance();
      JsInfo js = agent instanceof BIJavaScript j ? j.getJsInfo(null) : ((BBajaScriptTypeExt)agent).getTypeExtJs(null);
      assertTrue(js.getJsOrd().toString().matches("module://\\w+/rc/.+\\.js"), info + ": " + js);
      assertInstanceOf(BJsBuild.class, js.getBuildType().getInstance(), info.toString());
      for (AgentOn on : info.getTypeClass().getAnnotation(NiagaraType.class).agent())
      {
        for (String target : on.types())
        {
          // The registry must list this agent for each target named in each AgentOn entry.
          assertTrue(Arrays.asList(Sys.getRegistry().getAgents(target)).contains(info), info + " on " + target);
        }
      }
    }
    // The color editor must be the first agent registered for gx:Color.
    assertEquals(BColorEditor.TYPE.getTypeInfo(), Sys.getRegistry().getAgents("gx:Color")[0]);
    assertEquals(BGxJsBuild.TYPE, BColorEditor.INSTANCE.getJsInfo(null).getBuildType());
  }

  /** Every build has an id and bundles, and its dependencies resolve to builds without a cycle. */
  @Test
  void everyBuildResolvesItsDependencies()
  {
    for (TypeInfo info : concrete(BJsBuild.class))
    {
      BJsBuild build = (BJsBuild)info.getInstance();
      assertFalse(build.getId().isEmpty());
      for (var ord : build.getBuildFiles()) assertTrue(ord.toString().endsWith(".built.min.js"), ord.toString());
      // The walk starts from the build's own type, so finding that type again means there is a
      // cycle.
      assertFalse(reaches(build, build.getType(), new HashSet<>()), "cycle through " + info);
    }
    assertEquals("hierarchy-ux", BHierarchyJsBuild.INSTANCE.getId());
    assertEquals(3, BHttpClientJsBuild.INSTANCE.getDependencies().length);
    assertEquals(List.of(BWebEditorsJsBuild.TYPE, Sys.getType("bajaui:BajauiJsBuild")),
      Arrays.asList(BBqlJsBuild.INSTANCE.getDependencies()));
  }

  /**
   * Walks depth-first through dependencies and returns true as soon as the target appears. seen
   * keeps shared dependencies from being walked twice, and stops a cycle that does not include the
   * target from recursing forever. Example: if A depends on B and B depends on A, reaches(A, A's
   * type) visits B, finds A's type among B's dependencies, and returns true.
   */
  private static boolean reaches(BJsBuild from, Type target, Set<Type> seen)
  {
    for (Type dep : from.getDependencies())
    {
      if (dep.equals(target)) return true;
      if (seen.add(dep) && reaches((BJsBuild)dep.getInstance(), target, seen)) return true;
    }
    return false;
  }

  private static List<TypeInfo> concrete(Class<?> base)
  {
    // The fixed-size list from Arrays.asList is copied into an ArrayList, so the caller can addAll
    // to it.
    return new java.util.ArrayList<>(Arrays.asList(Sys.getRegistry().getConcreteTypes(TypeInfo.make(base.getName()))));
  }
}
