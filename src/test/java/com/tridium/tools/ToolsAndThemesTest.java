/*
 * Contains independent tests of several framework pieces, run in-process. They cover an SMS worker
 * that accepts work only while it sits in a running station, a workbench tool whose dialog is
 * caught by swapping the static BDialog answerer, and shared bajadoc options. They also cover
 * mobile theme style sheets, a batch job step factory defined here, and a cloud command found by
 * its name in the registry. Each test that needs a station boots it and stops it in finally.
 */
package com.tridium.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.web.mobile.BIMobileTheme;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

import org.junit.jupiter.api.Test;

import com.tridium.help.bajadoc.ui.BBajadocOptions;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.nc.cmds.BCloudCustomCommand;
import com.tridium.sms.util.BSmsWorker;
import com.tridium.sys.station.Station;

class ToolsAndThemesTest
{
  @Test
  void smsWorkerRunsPostedWorkOnItsOwnThread() throws Exception
  {
    // A worker that was never added to a running station must refuse work.
    assertThrows(NotRunningException.class, () -> new BSmsWorker().post(() -> {}));
    BStation station = Station.boot();
    try
    {
      BComponent modem = new BComponent();
      station.add("Modem", modem);
      BSmsWorker worker = new BSmsWorker();
      // Once the worker is parented under a station component, it starts and accepts work.
      modem.add("w1", worker);
      CompletableFuture<String> ran = new CompletableFuture<>();
      // post returns null, and the task completes the future with the name of the thread it ran
      // on.
      assertNull(worker.post(() -> ran.complete(Thread.currentThread().getName())));
      // The thread name joins "SmsWorker", the parent name and the worker name with colons.
      assertEquals("SmsWorker:Modem:w1", ran.get(5, TimeUnit.SECONDS));
      // Removing the worker stops it, so a later post must fail again.
      modem.remove("w1");
      assertThrows(NotRunningException.class, () -> worker.post(() -> {}));
    }
    finally
    {
      station.stopStation();
    }
  }

  @Test
  void ramDiskToolOpensItsDialog() throws Exception
  {
    List<Object> shown = new ArrayList<>();
    BDialog.Answerer before = BDialog.answerer;
    // The recording answerer shows no real dialog. It stores kind, title, content and buttons,
    // then answers with the buttons passed in.
    BDialog.answerer = (kind, title, content, buttons) -> { shown.addAll(List.of(kind, title, content, buttons)); return buttons; };
    try
    {
      BWbTool tool = (BWbTool)Sys.getType("sysmon:RamDiskEstimator").getInstance();
      assertNull(tool.invoke(new BWbShell()));
    }
    finally
    {
      // Restores the shared static answerer, so that other tests see the dialog behaviour they
      // expect.
      BDialog.answerer = before;
    }
    // Index 2, the content, is checked separately on the next line because it is a widget, not a
    // plain value.
    assertEquals(List.of("open", "RAM Disk Estimator", BDialog.OK), List.of(shown.get(0), shown.get(1), shown.get(3)));
    assertInstanceOf(BEdgePane.class, shown.get(2));
  }

  @Test
  void bajadocOptionsLoadOnce()
  {
    BBajadocOptions options = BBajadocOptions.make();
    assertFalse(options.getShowBajaOnly() || options.getFlattenInheritance());
    options.setShowBajaOnly(true);
    // A new make() must see the flag set on the earlier instance, so the options are loaded only
    // once and then shared.
    assertTrue(BBajadocOptions.make().getShowBajaOnly());
  }

  @Test
  void mobileThemesGiveTheirStyleSheets()
  {
    // Finds the Zebra theme among all registered concrete BIMobileTheme types, and throws if it is
    // missing.
    TypeInfo[] themes = Sys.getRegistry().getConcreteTypes(TypeInfo.make(BIMobileTheme.class.getName()));
    BIMobileTheme zebra = (BIMobileTheme)Arrays.stream(themes).filter(t -> t.getTypeName().equals("ZebraMobileTheme"))
      .findFirst().orElseThrow().getInstance();
    // The null arguments are accepted. The base style sheet comes first and the custom sheet
    // second.
    BOrd[] css = zebra.getCssResources(null, null, null);
    assertEquals("module://mobileThemeZebra/rc/theme/Zebra.css", css[0].toString());
    assertEquals("module://mobileThemeZebra/rc/theme/Zebra-custom.css", css[1].toString());
  }

  /** A stage whose steps the factory below makes. */
  public static class BReportStage extends BJobStage
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BReportStage.class);
  }

  /** A step factory as a batch job module writes one: it adds a step to the job. */
  public static class BReportStepFactory extends BJobStepFactory
  {
    public static final BReportStepFactory INSTANCE = new BReportStepFactory();
    public Type[] getStageTypes() { return new Type[] { BReportStage.TYPE }; }

    public BJobStep makeStep(BWidget owner, BBatchJob job, BObject target, BObject arg, Context cx)
    {
      BJobStep step = new BJobStep();
      // The step is added to the job under a lexKey-based name, which the test expects to read
      // "ReportStepFactory.step".
      job.add(lexKey("step") + "?", step);
      return step;
    }

    public BJobStep editStep(BWidget owner, BBatchJob job, BObject target, BObject arg, Context cx) { return null; }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BReportStepFactory.class);
  }

  @Test
  void jobStepFactoryMakesStepsForItsStagesWhereTheBatchJobServiceRuns() throws Exception
  {
    BReportStepFactory factory = BReportStepFactory.INSTANCE;
    BBatchJob job = new BBatchJob();
    // While the job is not in a station running the batch job service, the factory is not valid
    // for it.
    assertFalse(factory.isValidFor(job, job, BReportStage.TYPE, null));
    BStation station = Station.boot("batchJob:BatchJobService");
    try
    {
      station.add("job", job);
      assertTrue(factory.isValidFor(job, job, BReportStage.TYPE, null));
      // The base stage type is accepted as well as the declared stage, but an unrelated type such
      // as BBatchJob is not.
      assertTrue(factory.isValidFor(job, job, BJobStage.TYPE, null));
      assertFalse(factory.isValidFor(job, job, BBatchJob.TYPE, null));
      BJobStep step = factory.makeStep(null, job, job, null);
      assertEquals("ReportStepFactory.step", step.getName());
      // This factory defines neither a description nor an icon, and the test expects the type name
      // split into words and the standard object icon.
      assertEquals("Report Step Factory", factory.getDescription(null));
      assertEquals(BIcon.std("object.png"), factory.getIcon());
    }
    finally
    {
      station.stopStation();
    }
  }

  @Test
  void addCommandAddsTheArgumentsOfItsPayload()
  {
    // Picks the registered command whose command name is "AddCommand". orElseThrow fails the test
    // if no such command is found.
    BCloudCustomCommand add = Arrays.stream(Sys.getRegistry().getConcreteTypes(TypeInfo.make(BCloudCustomCommand.class.getName())))
      .map(t -> (BCloudCustomCommand)t.getInstance()).filter(c -> c.getCommandName().equals("AddCommand")).findFirst().orElseThrow();
    // The payload is JSON text held inside a string, so arg1 2 and arg2 40 must be parsed out to
    // give 42.
    JSONObject message = new JSONObject().put("CommandName", "AddCommand").put("CommandPayload", "{\"arg1\": 2, \"arg2\": 40}");
    Map<String, Object> results = new HashMap<>();
    add.doRun(message, results, null);
    assertEquals(42, results.get("result"));
    // A payload without arg2 must raise JSONException. This message also has no CommandName.
    JSONObject noArg2 = new JSONObject().put("CommandPayload", "{\"arg1\": 2}");
    assertThrows(JSONException.class, () -> add.doRun(noArg2, new HashMap<>(), null));
  }
}
