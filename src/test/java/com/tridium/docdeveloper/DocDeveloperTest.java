/*
 * Checks how the JavaScript playground saves and loads code files under the station home and loads
 * its default script. It also checks a test component's message topic and the server-side handler
 * registered as an agent on its type.
 */
package com.tridium.docdeveloper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BString;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class DocDeveloperTest
{
  @Test
  void playgroundSavesAndLoadsUserCode() throws Exception
  {
    BJsPlayground playground = new BJsPlayground();
    // Saving throws until enableSave is set.
    assertThrows(IllegalStateException.class, () -> playground.save(BString.make("x")));

    playground.setEnableSave(true);
    // save returns an id. The code is stored as jsPlaygroundCode/<id>.js and loads back under that
    // id.
    String id = playground.save(BString.make("console.log('hi');")).getString();
    assertTrue(new File(Sys.getStationHome(), "jsPlaygroundCode/" + id + ".js").isFile());
    assertEquals("console.log('hi');", playground.load(BString.make(id)).getString());
    // An id with a ../ prefix loads as empty text instead of the saved file's content.
    assertEquals("", playground.load(BString.make("../" + id)).getString());
  }

  @Test
  void playgroundLoadsItsDefaultScriptFile() throws Exception
  {
    File js = new File(Sys.getStationHome(), "default.js");
    js.getParentFile().mkdirs();
    Files.writeString(js.toPath(), "var a = 1;");
    BJsPlayground playground = new BJsPlayground();
    // With no default file set, loading the default string gives empty text. Once the file ord is
    // set, the same call returns that file's content.
    assertEquals("", playground.load(BString.DEFAULT).getString());
    playground.setDefaultJsFile(javax.baja.naming.BOrd.make("file:^default.js"));
    assertEquals("var a = 1;", playground.load(BString.DEFAULT).getString());
  }

  @Test
  void bajaScriptTestComponentAndItsHandler() throws Exception
  {
    BBajaScriptTestComp comp = new BBajaScriptTestComp();
    assertEquals("Hi Bob! BajaScript rocks!!!", comp.hello("Bob", null));
    List<String> heard = new ArrayList<>();
    // The subscriber records the slot name and value of each event, so firing the topic must give
    // exactly message:ping.
    new Subscriber()
    {
      public void event(BComponentEvent e) { heard.add(e.getSlot().getName() + ":" + e.getValue()); }
    }.subscribe(comp);
    comp.fireMessage(BString.make("ping"));
    assertEquals(List.of("message:ping"), heard);

    // The handler is the first agent registered on the component's type.
    var handler = (BTestServerSideCallHandler)Sys.getRegistry().getAgents("docDeveloper:BajaScriptTestComp")[0].getInstance();
    assertEquals("Hi Ann! BajaScript rocks!!!", handler.hello(comp, BString.make("Ann"), null).toString());
  }
}
