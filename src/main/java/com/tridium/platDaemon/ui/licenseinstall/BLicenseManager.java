/*
 * Implements a Workbench view on a daemon session that shows the remote host's name, host ID and
 * brand, with side-by-side lists of installed licenses and certificates. doLoadSession stores the
 * session, resolves the license and certificate directories, loads both lists and then refreshes
 * the labels, host ID buttons and command states. Every way of changing licenses ends in sync,
 * which packs all changes into one file transfer message. The import paths are a chosen file, the
 * local license database, the portal, the entitlement system and a brand change, plus adding
 * certificates. sync checks FIPS readiness, transfers the message, can restart apps or reboot the
 * host, and then reloads. The session, the cached host ID status and the fault text drawn by paint
 * are shared by the commands, the refresh and the painting code.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.FipsOptionsHelper;
import com.tridium.platDaemon.ui.HostNotFipsReadyItem;
import com.tridium.platform.BHostIdStatus;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.RegenerateNreIdMessage;
import com.tridium.platform.daemon.message.RegisterNreIdMessage;
import com.tridium.platform.daemon.message.ReloadLicenseMessage;
import com.tridium.platform.daemon.message.SubscriptionLicenseMessage;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseModel;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.license.UiUtil;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.BFileChooserListView;
import com.tridium.platform.ui.util.BIBeamPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.sys.license.dom.Feature;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.tools.BRequestLicenseTool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * The view is registered as an agent on the platform DaemonSession type. It acts as the
 * CommandBindings support for both lists, so every bound command's enabled state passes through
 * setBoundCommandEnabled.
 */
@NiagaraType(agent = @AgentOn(types = "platform:DaemonSession"))
public class BLicenseManager
  extends BDaemonSessionView
  implements CommandBindings.Support
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseManager.class);

  public BLicenseManager()
  {
    // border around entire view
    BIBeamPane contentPane = new BIBeamPane();

    // host properties
    BGridPane upperPane = new BGridPane(2);
    upperPane.setHalign(BHalign.left);
    upperPane.setValign(BValign.top);
    upperPane.setColumnGap(10);
    upperPane.setRowGap(6);

    // Three columns hold the host ID text followed by the register and regenerate buttons. Both
    // buttons start disabled and stay so until initializeHostIdCommandPane runs with a real host
    // ID status.
    hostIdCommandPane = new BGridPane(3);
    hostIdCommandPane.setHalign(BHalign.left);
    hostIdCommandPane.setValign(BValign.top);
    hostIdCommandPane.setColumnGap(10);
    hostIdCommandPane.setRowGap(6);
    hostIdCommandPane.add("hostIdLabel", hostIDLabel = new BLabel());
    hostIdCommandPane.add("hostIdRegisterButton", hostIdRegisterButton = new BButton(new RegisterCommand(this, getLexicon().getText("LicenseManager.registerButton.label"))));
    hostIdCommandPane.add("hostIdRegenerateButton", hostIdRegenerateButton = new BButton(new RegenerateCommand(this, getLexicon().getText("LicenseManager.regenerateButton.label"))));
    hostIdRegenerateButton.setEnabled(false);
    hostIdRegenerateButton.setButtonStyle(BButtonStyle.normal);
    hostIdRegisterButton.setEnabled(false);
    hostIdRegisterButton.setButtonStyle(BButtonStyle.normal);

    upperPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "LicenseManager.hostNameLabel"), true));
    upperPane.add(null, hostNameLabel = new BLabel());
    upperPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "LicenseManager.hostIDLabel"), true));

    // The named host ID pane fills the second column of the row whose first cell is the host ID
    // caption, so the two-column grid stays aligned.
    upperPane.add("hostIdCommandPane", hostIdCommandPane);

    upperPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "LicenseManager.brandLabel"), true));
    upperPane.add(null, brandLabel = new BLabel());

    contentPane.setTop(new BBorderPane(upperPane, 0, 0, 6, 0));

    // left panel
    licenses = new BLicenseList();
    // View and delete come from the list itself, while import, export and brand change are local
    // commands. All five are registered in the licenses bindings so their enabled state follows
    // the list selection.
    importLicenseCommand = new ImportLicenseCommand(licenses);
    exportLicenseCommand = new ExportLicenseCommand(licenses);
    viewLicenseCommand = licenses.getViewCommand();
    deleteLicenseCommand = licenses.getDeleteCommand();
    changeBrandLicenseCommand = new ChangeBrandLicenseCommand(licenses);

    // Import and brand change are always enabled by selection, export and delete need at least one
    // selected row, and view needs exactly one. setBoundCommandEnabled narrows these further by
    // session and read-only state.
    CommandBindings bindings = new CommandBindings();
    bindings.addCommand(importLicenseCommand, BCommandEnablePolicy.always);
    bindings.addCommand(exportLicenseCommand, BCommandEnablePolicy.anySelection);
    bindings.addCommand(viewLicenseCommand, BCommandEnablePolicy.singleSelection);
    bindings.addCommand(deleteLicenseCommand, BCommandEnablePolicy.anySelection);
    bindings.addCommand(changeBrandLicenseCommand, BCommandEnablePolicy.always);
    bindings.setDoubleClickCommand(viewLicenseCommand);
    bindings.setSupport(this);
    // The controller and selection both hold this bindings object, so focus changes and selection
    // changes in the license list re-evaluate only the license commands.
    licenses.setController(new FileListController(bindings));
    licenses.setSelection(licensesSelection = new CommandBindings.ListSelection(bindings));
    licenses.setMultipleSelection(true);

    // Only import, export, view and delete get buttons here. The brand change command is reachable
    // through the bindings but has no button in this pane.
    licenseButtons = new BButtonPane();
    licenseButtons.setUniformColumnWidth(false);
    licenseButtons.add(importLicenseCommand);
    licenseButtons.add(exportLicenseCommand);
    licenseButtons.add(viewLicenseCommand);
    licenseButtons.add(deleteLicenseCommand);

    BLabel label;
    contentPane.setLeft(new BEdgePane(label = new BLabel(getLexicon().getText("LicenseManager.licenseList.header")),
                                      licenseButtons,
                                      null, null,
                                      new BBorderPane(new BBorderPane(licenses, BBorder.none, BInsets.DEFAULT), 4, 0, 10, 0)));
    label.setHalign(BHalign.left);

    // right panel
    certs = new BCertList();
    addCertCommand = new AddCertCommand(certs);
    viewCertificateCommand = certs.getViewCommand();
    deleteCertificateCommand = certs.getDeleteCommand();

    // A second, separate bindings object is used for the certificate list so its selection
    // policies are evaluated independently of the license list.
    bindings = new CommandBindings();
    bindings.addCommand(addCertCommand, BCommandEnablePolicy.always);
    bindings.addCommand(viewCertificateCommand, BCommandEnablePolicy.singleSelection);
    bindings.addCommand(deleteCertificateCommand, BCommandEnablePolicy.anySelection);
    bindings.setDoubleClickCommand(certs.getViewCommand());
    bindings.setSupport(this);
    certs.setController(new FileListController(bindings));
    certs.setSelection(certsSelection = new CommandBindings.ListSelection(bindings));
    certs.setMultipleSelection(true);

    certButtons = new BButtonPane();
    certButtons.setUniformColumnWidth(false);
    certButtons.add(addCertCommand);
    certButtons.add(viewCertificateCommand);
    certButtons.add(deleteCertificateCommand);

    contentPane.setRight(new BEdgePane(label = new BLabel(getLexicon().getText("LicenseManager.certList.header")),
                                       certButtons,
                                       null, null,
                                       new BBorderPane(new BBorderPane(certs, BBorder.none, BInsets.DEFAULT), 4, 0, 10, 0)));
    label.setHalign(BHalign.left);

    // middle
    contentPane.setCenter(new BBox(20, 0));

    // load it up
    setContent(new BTitlePane(getTypeDisplayName(null), contentPane));
  }

  /**
   * The session is stored before anything else because getHostId, isLicenseReadonly and the
   * commands all read it. The lists are loaded before the brand label, since the brand comes from
   * the license list. Command states are recomputed last, after the session is set, so
   * setBoundCommandEnabled no longer disables everything.
   */
  @Override
  protected final void doLoadSession(BDaemonSession session, Context cx) throws AuthenticationException {
    this.session = session;
    BHostProperties hostProperties = session.getHostProperties();

    hostIdStatus = hostProperties.getHostIdSettings().getHostIdStatus();

    // Both directory paths depend on whether the host is Niagara 4 and whether its host ID is
    // perpetual. The certificate path is where AddCertCommand opens its chooser, and the license
    // path is the root of the branded license files in the brand change.
    licenseFilepath = SystemFilePaths.getLicensesDirPath(hostProperties.isNiagara4(), hostIdStatus.isPerpetual());
    certFilepath = SystemFilePaths.getCertificatesDirPath(hostProperties.isNiagara4(), hostIdStatus.isPerpetual());

    certs.loadValue(session, this);
    licenses.loadValue(session, this);
    hostNameLabel.setText(session.getRemoteAddressString());
    initializeHostIdCommandPane(hostProperties.getHostId(), hostIdStatus);
    // A null brand from the license list is shown as an empty label rather than the text null.
    brandLabel.setText(licenses.getBrandId() == null ? "" : licenses.getBrandId());
    licensesSelection.setCommandEnabledStates();
    certsSelection.setCommandEnabledStates();

    // launch refresh timer
    startRefreshTimer();
  }

  /**
   * Register and regenerate are hidden for a perpetual host ID. Regenerate is enabled only for a
   * cloned ID, and register only for unregistered or registration in progress. Any status other
   * than perpetual or ok sets faultBuilder to the lexicon text for that status, which paint then
   * draws as a warning box; for example, a cloned status looks up LicenseManager.hostIDFaultCause
   * followed by the cloned tag.
   */
  private void initializeHostIdCommandPane(String hostId, BHostIdStatus hostIdStatus) {
    hostIdRegisterButton.setVisible(hostIdStatus != BHostIdStatus.perpetual);
    hostIdRegenerateButton.setVisible(hostIdStatus != BHostIdStatus.perpetual);
    hostIDLabel.setText(hostId);
    hostIdRegenerateButton.setEnabled(hostIdStatus == BHostIdStatus.cloned);
    hostIdRegisterButton.setEnabled(hostIdStatus == BHostIdStatus.unregistered || hostIdStatus == BHostIdStatus.registrationInProgress);

    if (hostIdStatus == BHostIdStatus.perpetual || hostIdStatus == BHostIdStatus.ok)
      faultBuilder = "";
    else
      faultBuilder = getHostIdFaultCause(hostIdStatus);
  }

  /**
   * Asks for confirmation, sends a RegenerateNreIdMessage, reloads the host properties and reruns
   * doLoadSession so the new host ID, status, buttons and lists appear. A connection failure is
   * only logged and the view keeps its old state.
   */
  private class RegenerateCommand extends Command
  {
    public RegenerateCommand(BWidget owner, String label) {
      super(owner, label);
    }
    public CommandArtifact doInvoke()
    {
      // Nothing is sent unless the dialog returns 1.
      if (1 == BDialog.open(getOwner(), getLexicon().getText("LicenseManager.regenerateNreIdDialog.title"),
          getLexicon().getText("LicenseManager.regenerateNreIdDialog.message"),
          3))
      {
        try
        {
          session.sendMessage(new RegenerateNreIdMessage());
          session.reloadHostProperties();
          doLoadSession(session, null);
        } catch (ConnectException e)
        {
          logger.log(Level.SEVERE, "Unable to send regenerate message to daemon session", e);
        }
      }
      return null;
    }
  }

  /**
   * Registers the host ID with the daemon. When registration is already in progress, the
   * re-register title and message are shown and the dialog is opened with type 1 instead of 3.
   */
  private class RegisterCommand extends Command
  {
    public RegisterCommand(BWidget owner, String label) {
      super(owner, label);
    }
    public CommandArtifact doInvoke()
    {
      String titleLex = getLexicon().getText("LicenseManager.registerNreIdDialog.title");
      String messageLex = getLexicon().getText("LicenseManager.registerNreIdDialog.message");
      int dialogType = 3;

      if (getHostIdStatus().isRegistrationInProgress()) {
        titleLex = getLexicon().getText("LicenseManager.reRegisterNreIdDialog.title");
        messageLex = getLexicon().getText("LicenseManager.reRegisterNreIdDialog.message");
        dialogType = 1;
      }

      if (1 == BDialog.open(getOwner(), titleLex, messageLex, dialogType))
      {
        try
        {
          // The whole response is read into one string before the host properties are reloaded.
          // REGISTER_TIMEOUT, 30000, is passed as the timeout for this call. The response text is
          // used only for the FINE log message.
          InputStream inputStream = session.getInputStream(new RegisterNreIdMessage(), REGISTER_TIMEOUT);
          String responseText = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
              .lines()
              .collect(Collectors.joining("\n"));
          if (logger.isLoggable(Level.FINE)) {
            logger.fine("Host Id registration: " + responseText);
          }
          session.reloadHostProperties();
          // doLoadSession is rerun so the new registration status updates the buttons and the
          // fault text.
          doLoadSession(session, null);
        } catch (ConnectException e)
        {
          logger.log(Level.SEVERE, "Unable to send register message to daemon session", e);
        }
      }
      return null;
    }
  }

  /**
   * Both lists use this controller class, so whichever list gains focus becomes the transfer
   * widget and clears the other list's selection. This means only one list's commands act on a
   * selection at a time.
   */
  private class FileListController extends CommandBindings.ListController
  {
    public FileListController(CommandBindings bindings) { super(bindings); }

    // update the clipboard focus and deselect the other list
    public void focusGained(BFocusEvent event)
    {
      setTransferWidget(getList());
      if (getList() == certs)
        licenses.getSelection().deselectAll();
      else
        certs.getSelection().deselectAll();
    }
  }

  /**
   * Reads the local license database for the current host ID and keeps the unbranded licenses plus
   * those matching a single brand. Each kept license is wrapped with a null file, because database
   * entries have no installed file.
   */
  protected LicenseInfo[] getDatabaseLicenses()
    throws Exception
  {
    List<LicenseInfo> result = new ArrayList<LicenseInfo>();
    VendorLicense[] dbLicenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(getHostId());
    String b = getBrandId();
    for (VendorLicense dbLicense : dbLicenses)
    {
      // Unbranded licenses always pass. Without an installed brand, the first accepted branded
      // license's brand becomes the filter. With an installed brand of "A", database licenses
      // branded A, none and B yield A and none.
      if ((dbLicense.getBrandId() == null) || (b == null) || b.equals(dbLicense.getBrandId()))
      {
        result.add(new LicenseInfo(dbLicense, null));
        if (dbLicense.getBrandId() != null)
          b = dbLicense.getBrandId();
      }
    }
    return result.toArray(new LicenseInfo[result.size()]);
  }

  /**
   * Builds the lexicon key from the status tag, so each non-ok status needs its own
   * LicenseManager.hostIDFaultCause entry.
   */
  public String getHostIdFaultCause(BHostIdStatus hostIdStatus) {
    return getLexicon().getText("LicenseManager.hostIDFaultCause." + hostIdStatus.getTag());
  }

  public String getHostId() {
    return session.getHostProperties().getHostId();
  }

  public BHostIdStatus getHostIdStatus() {
    return session.getHostProperties().getHostIdSettings().getHostIdStatus();
  }

  /**
   * Derives the NRE version used to query the portal. An empty part version falls back to 4.0 for
   * Niagara 4 hosts and 3.0 otherwise. A trailing ".???" is stripped first, so "4.9.1.???" becomes
   * "4.9.1" before parsing.
   */
  public Version getNreVersion() {
    String versionString = session.getHostProperties().getNrePartVersion();
    if (versionString.equals("")) {
      return session.getHostProperties().isNiagara4() ? new Version("4.0") : new Version("3.0");
    }

    if (versionString.endsWith(".???")) {
      versionString = versionString.substring(0, versionString.length() - 4);
    }

    return new Version(versionString);
  }

  /**
   * The brand is taken from the loaded license list, so it is only current after
   * licenses.loadValue has run.
   */
  public String getBrandId()
  {
    return licenses.getBrandId();
  }

  public boolean isLicenseReadonly() {
    return session.getHostProperties().getIsLicenseReadonly();
  }

  public boolean isBrandChangeAllowed() {
    return session.getHostProperties().getAllowBrandChange();
  }

  /**
   * Without a session every command is disabled. Import, delete license, add certificate and
   * delete certificate also need the host licenses to be writable. Brand change additionally needs
   * the host to allow brand changes. Every other command uses the selection-based state unchanged;
   * for example, export with two rows selected stays enabled even on a read-only host.
   */
  public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
  {
    if (session == null) {
      command.setEnabled(false);
    } else {

      boolean combinedEnabledState = false;
      if (command == importLicenseCommand || command == deleteLicenseCommand
              || command == addCertCommand  || command == deleteCertificateCommand)
        combinedEnabledState = bindingBasedState && !isLicenseReadonly();
      else if (command == changeBrandLicenseCommand) {
        combinedEnabledState =  bindingBasedState && !isLicenseReadonly() && isBrandChangeAllowed();
      }
      else
        combinedEnabledState = bindingBasedState;

      command.setEnabled(combinedEnabledState);
    }
  }


  /**
   * Turns a license sync and a certificate sync into one FileTransferMessage and applies it.
   * Either sync may be null. isPerpetual is passed to PortalLicenseUtil.addFile for every file
   * added. Removed licenses become delete entries. Added and updated licenses and certificates are
   * added as files. Only license adds or updates set mustRestart.
   */
  public void sync(LicenseSync<LicenseInfo> licenseSync, LicenseSync<CertificateInfo> certSync, boolean isPerpetual)
          throws Exception
  {
    FileTransferMessage message = new FileTransferMessage(session.getFileSpace());
    List<IFileInfo> allAdds = new ArrayList<IFileInfo>();
    List<IFileInfo> allUpdates = new ArrayList<IFileInfo>();
    List<IFileInfo> allRemoves = new ArrayList<IFileInfo>();
    // Added or updated licenses that carry the fips140-2 feature are collected here. If any exist
    // and the host is not FIPS ready, the whole transfer is refused.
    List<LicenseInfo> fipsLicenses = new ArrayList<>();

    boolean mustRestart = false;
    boolean anyUpdates = false;

    if (licenseSync != null)
    {
      IFileInfo remove;
      int count = licenseSync.toRemove.size();
      allRemoves.addAll(licenseSync.toRemove);
      for (int i = 0; i<count; i++)
      {
        // The sync lists are read positionally, after being copied into the combined lists used
        // for the result description.
        remove = (IFileInfo)licenseSync.toRemove.get(i);
        message.addDelete(remove.getFile().getFilePath());
        anyUpdates = true;
      }

      IFileInfo add;
      count = licenseSync.toAdd.size();
      allAdds.addAll(licenseSync.toAdd);
      for (int i = 0; i<count; i++)
      {

        add = (IFileInfo)licenseSync.toAdd.get(i);
        if (hasFipsFeature(add)) {
          fipsLicenses.add((LicenseInfo) add);
        }
        PortalLicenseUtil.addFile(message, add, isPerpetual);
        mustRestart = true;
        anyUpdates = true;
      }

      IFileInfo update;
      count = licenseSync.toUpdate.size();
      allUpdates.addAll(licenseSync.toUpdate);
      for (int i = 0; i<count; i++)
      {
        update = (IFileInfo)licenseSync.toUpdate.get(i);
        if (hasFipsFeature(update)) {
          fipsLicenses.add((LicenseInfo) update);
        }
        PortalLicenseUtil.addFile(message, update, isPerpetual);
        mustRestart = true;
        anyUpdates = true;
      }
    }

    if (certSync != null)
    {
      IFileInfo add;
      int count = certSync.toAdd.size();
      allAdds.addAll(certSync.toAdd);
      for (int i = 0; i<count; i++)
      {
        add = (IFileInfo)certSync.toAdd.get(i);
        PortalLicenseUtil.addFile(message, add, isPerpetual);
        anyUpdates = true;
      }

      IFileInfo update;
      count = certSync.toUpdate.size();
      allUpdates.addAll(certSync.toUpdate);
      for (int i = 0; i<count; i++)
      {
        update = (IFileInfo)certSync.toUpdate.get(i);
        PortalLicenseUtil.addFile(message, update, isPerpetual);
        anyUpdates = true;
      }

    }

    // isHostFipsReady reports each problem through errors::add, so this list fills only when that
    // check runs and fails.
    List<HostNotFipsReadyItem> errors = new ArrayList<>();

    // The three outcomes are checked in order: nothing to change shows an up-to-date message,
    // unready FIPS shows the error pane, and otherwise the transfer proceeds. In the first two
    // cases nothing is sent and the lists are not reloaded.
    if (!anyUpdates)
      BDialog.message(this, getLexicon().getText("LicenseManager.sync.currentTitle"), getLexicon().getText("LicenseManager.sync.currentMessage"));
    else if (!fipsLicenses.isEmpty() && !FipsOptionsHelper.getInstance().isHostFipsReady(session, errors::add)) {
      BDialog.error(this, getLexicon().getText("LicenseManager.sync.fipsNotReady.title"), buildFipsPane(fipsLicenses, errors));
    } else
    {
      // The transfer happens before any dialog, so the files are on the host even if the user then
      // declines the restart.
      DaemonFileUtil.transfer(session, message, null, this);
      String msg = getLexicon().getText("LicenseManager.sync.successMessage");
      // The restart or reboot prompt appears only when licenses changed and at least one app is
      // running. Certificate-only changes, or no running apps, show the plain success description.
      if (mustRestart && areAppsRunning())
      {
        String footer;
        if (session.getHostProperties().getAllowStationRestart())
          footer = getLexicon().getText("LicenseManager.sync.promptRestart");
        else
          footer = getLexicon().getText("LicenseManager.sync.promptReboot");

        BWidget content = UiUtil.buildUpdateDescription(msg, footer,
          allAdds.toArray(new IFileInfo[allAdds.size()]),
          allUpdates.toArray(new IFileInfo[allUpdates.size()]),
          allRemoves.toArray(new IFileInfo[allRemoves.size()]));

        // Acts only when the confirm dialog returns 4. Hosts that allow station restart get each
        // running app restarted asynchronously, while other hosts get a reboot request.
        if (4 == BDialog.confirm(this, getLexicon().getText("LicenseManager.sync.successTitle"), content, 12))
        {
          if (session.getHostProperties().getAllowStationRestart())
          {
            BAppSurrogate[] apps = getAppSurrogates();
            for(BAppSurrogate app : apps)
            {
              if (app.isAppRunning())
                app.restartAppAsync();
            }
          }
          else
          {
            session.sendRebootRequest();
          }
        }
      }
      else
      {
        BWidget content = UiUtil.buildUpdateDescription(msg,
          allAdds.toArray(new IFileInfo[allAdds.size()]),
          allUpdates.toArray(new IFileInfo[allUpdates.size()]),
          allRemoves.toArray(new IFileInfo[allRemoves.size()]));
        BDialog.message(this, getLexicon().getText("LicenseManager.sync.successTitle"), content);
      }

      // After either dialog path, the daemon is told to reload licenses and the remote platform is
      // asked to reload. Both lists and the brand label are then reloaded so a brand change from
      // the sync shows at once.
      session.sendMessage(new ReloadLicenseMessage());
      BRemoteDaemonPlatform.make(session, null).requestReload();

      certs.loadValue(session, this);
      licenses.loadValue(session, this);
      brandLabel.setText(licenses.getBrandId() == null ? "" : licenses.getBrandId());
    }
  }

  /**
   * Only LicenseInfo entries can carry features, so certificates and other file infos always
   * report false.
   */
  private boolean hasFipsFeature(IFileInfo fileInfo) {
    if (fileInfo instanceof LicenseInfo) {
      LicenseInfo licenseInfo = (LicenseInfo) fileInfo;
      return licenseInfo.vendorLicense.getFeature("fips140-2") != null;
    }
    return false;
  }

  /**
   * Builds the FIPS error body: a details line, the indented file names of the FIPS licenses, then
   * the indented description widgets of each readiness problem. Small vertical boxes separate the
   * sections.
   */
  private BWidget buildFipsPane(List<LicenseInfo> licenseInfos, List<HostNotFipsReadyItem> notFipsReadyItems) {
    BIndentPane indentPane = new BIndentPane();
    indentPane.add(getLexicon().getText("LicenseManager.sync.fipsNotReady.details"));
    indentPane.add(new BBox(0.0, 3.0));
    indentPane.add(getLexicon().getText("LicenseManager.sync.fipsNotReady.licenses"));
    indentPane.indent();
    for (LicenseInfo licenseInfo : licenseInfos) {
      indentPane.add(licenseInfo.getInstalledFileName());
    }
    indentPane.unindent();
    indentPane.add(new BBox(0.0, 3.0));
    indentPane.add(getLexicon().getText("LicenseManager.sync.fipsNotReady.items"));
    indentPane.indent();
    for (HostNotFipsReadyItem notFipsReadyItem : notFipsReadyItems) {
      indentPane.add(notFipsReadyItem.getDescriptionWidget());
    }
    return new BBorderPane(indentPane, 5.0, 5.0, 5.0, 5.0);
  }

  /**
   * Chooser list model that adds a host ID column next to the name. It is static, so it reads
   * lexicon text through the static lex field instead of getLexicon.
   */
  public static class LicenseListModel extends BFileChooserListView.ListModel {
    public int getColumnCount()
    {
      return 2;
    }

    public String getColumnName(int col)
    {
      switch(col)
      {
      case 0:
        return UiLexicon.bajaui().getText("fileChooser.name");
      case 1:
        return lex.getText("LicenseManager.hostIDLabel");
      default:
        return "";
      }
    }

    /**
     * Column 1 parses each file with the license extension and returns the root element's hostId
     * attribute. Files with any other extension, or that fail to read or parse, show an empty
     * string instead of an error.
     */
    public Object getValueAt(int row, int col)
    {
      BIFile file = (BIFile)kids[row];
      switch(col)
      {
      case 0:
        return super.getValueAt(row, col);
      case 1:
        try {
          if (file.getExtension() == null || !file.getExtension().equals("license")) {
            return "";
          }
          XElem licenseElem = XParser.make(file.getInputStream()).parse(true);
          return licenseElem.get("hostId", "");
        }
        catch(Exception e)
        {
          return "";
        }
      default:
        return null;
      }
    }
  }

  /**
   * Offers a choice of license sources in a dialog of radio buttons and runs the selected one.
   * Each source ends in sync. The command starts disabled and is later enabled through
   * setBoundCommandEnabled.
   */
  private class ImportLicenseCommand extends AsyncCommand
  {
    public ImportLicenseCommand(BList list)
    {
      super(list, TYPE.getModule(), "LicenseManager.importLicense");
      setEnabled(false);
    }

    /**
     * The chooser starts at the local sys home. Files the license list's validator rejects are
     * skipped. The remaining files are expanded into LicenseInfo entries for this host ID and
     * brand, then compared with the installed licenses. sync runs only if at least one entry was
     * produced.
     */
    private void importFile() throws Exception {
      BIFile currentSelection = BFileSystem.INSTANCE.getSysHome();
      BIFile[] licenseFiles = BFileChooserDialog.chooseFiles(this.getOwner(),
              BImage.make(getLexicon().getText("LicenseManager.importFileDialog.icon")),
              getLexicon().getText("LicenseManager.importFileDialog.title"),
              getLexicon().getText("LicenseManager.importFileDialog.message",
                      new String[] { session.getRemoteAddressString() }),
              currentSelection, BLicenseList.importFilter,
              BLicenseList.importFilter, new LicenseListModel());

      if (licenseFiles.length > 0) {
        // Add valid import files to temporary list
        List<LicenseInfo> toInstall = new ArrayList<LicenseInfo>();
        for (BIFile licenseFile : licenseFiles) {
          if (licenses.getValidator().accept(licenseFile))
            Collections.addAll(toInstall, PortalLicenseUtil.getLicenseInfo(licenseFile, getHostId(), getBrandId()));
        }

        if (toInstall.size() > 0) {
          LicenseInfo[] installedLicenses = licenses.getLicenses();
          LicenseSync<LicenseInfo> sync = PortalLicenseUtil.syncLicenses(getHostId(), installedLicenses, toInstall.toArray(new LicenseInfo[toInstall.size()]));
          sync(sync, null, hostIdStatus == BHostIdStatus.perpetual);
        }
      }
    }

    /**
     * Syncs against licenses already fetched from the portal, which may be an empty list, and also
     * fetches certificates for every vendor seen. The install is always done with isPerpetual
     * true.
     */
    public void getOnline(List<LicenseInfo> portalLicenseList) throws Exception {

      LicenseInfo[] installedLicenses = licenses.getLicenses();
      CertificateInfo[] installedCerts = certs.getCertificates();

      // Get a list of all known vendors
      HashSet<String> vendorSet = new HashSet<String>();
      {
        for (LicenseInfo installedLicense : installedLicenses)
          vendorSet.add(installedLicense.vendorLicense.getVendor());
        for (CertificateInfo installedCert : installedCerts)
          vendorSet.add(installedCert.vendorCertificate.getVendor());
      }

      // mustRequest starts true, so a failure in syncLicenses still ends in the license request
      // tool. After a successful sync it stays true only when nothing changes and no installed
      // license is active right now.
      LicenseInfo[] portalLicenses = portalLicenseList.toArray(new LicenseInfo[portalLicenseList.size()]);
      boolean mustRequest = true;

      LicenseSync<LicenseInfo> licenseSync = null;
      LicenseSync<CertificateInfo> certSync = null;

      try
      {
        licenseSync = PortalLicenseUtil.syncLicenses(getHostId(), installedLicenses, portalLicenses);
        for (LicenseInfo portalLicense : portalLicenses)
          vendorSet.add(portalLicense.vendorLicense.getVendor());
        mustRequest = licenseSync.unchanged() && LicenseInfo.countActiveLicenses(installedLicenses, BAbsTime.now()) == 0;
      }
      catch (Exception e)
      {
        // ignore the failure; a license request is still offered
      }

      try
      {
        String[] vendors = new String[vendorSet.size()];
        vendorSet.toArray(vendors);
        // Certificates are fetched for the union of installed license, installed certificate and
        // portal license vendors, so a new vendor's certificate arrives together with its license.
        CertificateInfo[] portalCerts = CertificateInfo.make(PortalLicenseUtil.getCertificates(vendors));
        certSync = PortalLicenseUtil.syncCertificates(installedCerts, portalCerts);
      }
      catch (Exception e)
      {
        logger.log(Level.WARNING, "Error getting certificate updates online", e);
      }

      // A failure in either sync leaves that sync null, and sync then skips that half. This step
      // is skipped only when both syncs failed.
      if (licenseSync != null || certSync != null)
        sync(licenseSync, certSync, true);

      if (mustRequest)
        BRequestLicenseTool.requestLicense(getWbShell(), getHostId());
    }

    /**
     * Asks the daemon for subscription licenses and certificates from the entitlement system and
     * installs the differences with isPerpetual false. Unlike getOnline, installed vendors are not
     * used to build the request.
     */
    public void getEntitlement() throws Exception {

      LicenseInfo[] installedLicenses = licenses.getLicenses();
      CertificateInfo[] installedCerts = certs.getCertificates();
      HashSet<LicenseInfo> entitlementLicenses = new HashSet<LicenseInfo>();
      HashSet<CertificateInfo> entitlementCerts = new HashSet<CertificateInfo>();

      // Collect the installed vendor licenses and certificates
      HashSet<VendorLicense> vendorLicenses = new HashSet<VendorLicense>();
      HashSet<VendorCertificate> vendorCerts = new HashSet<VendorCertificate>();
      {
        for (LicenseInfo installedLicense : installedLicenses)
          vendorLicenses.add(installedLicense.vendorLicense);
        for (CertificateInfo installedCert : installedCerts)
          vendorCerts.add(installedCert.vendorCertificate);
      }

      boolean mustRequest = true;

      LicenseSync<LicenseInfo> licenseSync = null;
      LicenseSync<CertificateInfo> certSync = null;

      try {
        InputStream inputStream = session.getInputStream(new SubscriptionLicenseMessage());
        String responseText = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
        if (logger.isLoggable(Level.FINE))
        {
          logger.fine(" License Update response: " + responseText);
        }

        // The joined text is re-encoded as UTF-8 and parsed as XML. Error elements only produce a
        // warning log, and the license and certificate elements are still read from the same
        // response.
        XElem mainElem = XParser.make(new ByteArrayInputStream(responseText.getBytes(StandardCharsets.UTF_8))).parse();

        XElem[] errorElems = mainElem.elems("error");
        if (errorElems != null && errorElems.length > 0) {
          if (logger.isLoggable(Level.FINE)) {
            // At FINE level each error element's text is appended after ": ". At other levels only
            // a fixed warning is logged.
            StringBuilder errorMessage = new StringBuilder();
            for (XElem errorElem : errorElems) {
              errorMessage.append(": ").append(errorElem.string());
            }
            logger.log(Level.WARNING, "Error response from the entitlement system during license update request" + errorMessage.toString());
          } else {
            logger.log(Level.WARNING, "Error response from the entitlement system during license update request.");
          }
        }

        XElem[] licenseElems = mainElem.elems("license");
        for (XElem elem : licenseElems) {
          LicenseInfo licenseInfo = new LicenseInfo(elem);
          entitlementLicenses.add(licenseInfo);
        }

        XElem[] certElems = mainElem.elems("certificate");
        for (XElem elem : certElems) {
          CertificateInfo certInfo = new CertificateInfo(elem);
          entitlementCerts.add(certInfo);
        }
      } catch (Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.WARNING, "Error getting license update from the entitlement system", e);
        }
        else {
          logger.log(Level.WARNING, "Error getting license update from the entitlement system: " + e.getMessage());
        }
      }

      try {
        licenseSync = PortalLicenseUtil.syncLicenses(getHostId(), installedLicenses, entitlementLicenses.toArray(new LicenseInfo[0]));
        certSync = PortalLicenseUtil.syncCertificates(installedCerts, entitlementCerts.toArray(new CertificateInfo[0]));
        // The license request tool opens only if the sync left licenses unchanged and none of the
        // installed licenses is currently active. The same holds if the syncs throw, because
        // mustRequest keeps its initial true.
        mustRequest = licenseSync.unchanged() && LicenseInfo.countActiveLicenses(installedLicenses, BAbsTime.now()) == 0;
        if (licenseSync != null || certSync != null)
          sync(licenseSync, certSync, false);
      }
      catch (Exception e)
      {
        // ignore the failure and if no licenses we will automatically open the request license UI
      }

      if (mustRequest)
        BRequestLicenseTool.requestLicense(getWbShell(), getHostId());

    }

    public void requestLicense() throws Exception {
      UiUtil.requestLicense(getOwner().getShell(), getHostId());
    }

    /**
     * Read-only hosts are refused before the dialog is built. File import is always offered and
     * preselected. The local database option is offered but disabled when it would change nothing.
     * Perpetual or unknown host ID status gets portal options, and any other status gets the
     * entitlement option.
     */
    public void doInvokeAsync()
    {
      try
      {
        if (isLicenseReadonly())
          throw new LocalizableRuntimeException("platDaemon", "LicenseManager.readonlyLicenses");

        BGridPane grid = new BGridPane(1);

        ToggleCommandGroup<ToggleCommand> grp = new ToggleCommandGroup<ToggleCommand>();
        grid.add(null, makeButton(grp, getLexicon().getText("LicenseManager.importType.file"), true, () -> importFile()));

        final LicenseInfo[] installedLicenses = licenses.getLicenses();

        // The database sync is computed before the dialog opens, so a failure here aborts the
        // whole import dialog through the outer catch.
        final LicenseInfo[] dbLicenses = getDatabaseLicenses();
        final LicenseSync<LicenseInfo> dbSync = PortalLicenseUtil.syncLicenses(getHostId(), installedLicenses, dbLicenses);
        BRadioButton useDb = makeButton(grp, getLexicon().getText("LicenseManager.importType.localDb"), false,
                                        () -> sync(dbSync, null, hostIdStatus == BHostIdStatus.perpetual));
        grid.add(null, useDb);

        if (dbSync.unchanged())
          useDb.setEnabled(false);


        // With the portal API available and online requests enabled, one button is added per
        // existing license model, labeled with the model text when it has a description. An empty
        // model list gives one plain online button. With online requests disabled, a request
        // license button is shown instead. If the API is unavailable, no portal button appears.
        if (hostIdStatus == null || hostIdStatus == BHostIdStatus.perpetual) {
          try
          {
            if (PortalLicenseUtil.isApiAvailable())
            {
              if (PortalLicenseUtil.requestLicensesOnline()) {
                List<LicenseModel> licenseModels = PortalLicenseUtil.getExistingLicenses(getHostId(), licenses.getBrandId(),
                        getNreVersion());
                if (licenseModels.size() == 0) {
                  grid.add(null, makeButton(grp, getLexicon().getText("LicenseManager.importType.getOnline"), false,
                          () -> getOnline(Collections.emptyList())));
                } else {
                  for (LicenseModel model : licenseModels) {
                    if (model.hasDescription()) {
                      grid.add(null, makeButton(grp, getLexicon().getText("LicenseManager.importType.getModelOnline",
                              new String[]{model.toString(getCurrentContext())}), false,
                              () -> getOnline(model.getLicenseInfos())));
                    } else {
                      grid.add(null, makeButton(grp, getLexicon().getText("LicenseManager.importType.getOnline"), false,
                              () -> getOnline(model.getLicenseInfos())));
                    }
                  }
                }
              } else {
                BRadioButton requestLicense = makeButton(grp, lex.getText("LicenseManager.importType.requestLicense"), false, this::requestLicense);
                grid.add(null, requestLicense);
              }
            }
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Error getting license updates online", e);
            grid.add(null, makeButton(grp, getLexicon().getText("LicenseManager.importType.getOnline"), false,
                    () -> getOnline(Collections.emptyList())));
          }
        }
        else {
          grid.add(null, makeButton(grp, getLexicon().getText("LicenseManager.importType.getEntitlement"), false,
            () -> getEntitlement()));
        }

        // The selected radio button's import runs only when the dialog returns 1. The cast relies
        // on makeButton having created every command in the group.
        if (1 == BDialog.open(getOwner(), getLexicon().getText("LicenseManager.importType.dlgTitle"),
                              new BBorderPane(grid, 10, 10, 10, 10), 3))
        {
          ((ImportLicenseButtonCommand)grp.getSelected()).importLicense();
        }
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }

  /**
   * Returns true when at least one license has a non-null, non-empty brand ID, so a list holding
   * only unbranded licenses counts as having none.
   */
  private boolean brandedLicenseExists(List<VendorLicense> licenses) {
    for (VendorLicense license : licenses) {
      if (license.getBrandId() != null && !license.getBrandId().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the host to a new brand. Several checks run in order, any of which shows an error and
   * stops: read-only and brand-change permission, the entered brand, an existing brand and
   * installed licenses, and portal API availability. It then finds licenses for the new brand,
   * gives a final warning and syncs them in.
   */
  private class ChangeBrandLicenseCommand extends AsyncCommand
  {
    public ChangeBrandLicenseCommand(BList list)
    {
      super(list, TYPE.getModule(), "LicenseManager.changeBrandLicense");
      setEnabled(false);
    }
    
    public void doInvokeAsync()
    {
      try
      {
        if (isLicenseReadonly())
          throw new LocalizableRuntimeException("platDaemon", "LicenseManager.readonlyLicenses");

        if (!isBrandChangeAllowed())
          throw new LocalizableRuntimeException("platDaemon", "LicenseManager.readonlyBrand");

        // Change brand dialog
        BGridPane grid = new BGridPane(1);
        BEdgePane pane = new BEdgePane();
        pane.setTop(new BLabel(lex.getText("LicenseManager.changeBrandMessage")));

        BGridPane brandGrid = new BGridPane(1);
        // A new text field is created on every invocation and kept in the brandField field. Its
        // text is read after the dialog closes.
        brandField = new BTextField("", 40);
        brandField.setEnabled(true);
        brandGrid.add("brandField", brandField);
        pane.setCenter(brandGrid);
        grid.add(null, pane);

        // Confirm the operation...
        if (2 == BDialog.open(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
          new BBorderPane(grid, 10, 10, 10, 10), 3))
          return;

        // Validate...
        if (session == null)
        {
          BDialog.error(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.noPlatConnection")),
              10, 10, 10, 10));
          return;
        }
        if (getBrandId() == null)
        {
          BDialog.error(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.noExistingBrand")),
              10, 10, 10, 10));
          return;
        }

        String newBrand = brandField.getText();
        // An empty brand or one equal to the current brand is rejected as not unique. A host with
        // no current brand was already rejected above, because getBrandId returned null.
        if (newBrand.length() == 0 || getBrandId().equals(newBrand))
        {
          BDialog.error(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.brandNotUnique")),
              10, 10, 10, 10));
          return;
        }

        LicenseInfo[] existingLicenses = null;
        try
        {
          existingLicenses = licenses.getLicenses();
        }
        catch (Exception e)
        {
          BDialog.error(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.noDeviceLicense")),
              10, 10, 10, 10), e);
          return;
        }

        if (existingLicenses == null || existingLicenses.length == 0)
        {
          BDialog.error(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.noDeviceLicense")),
              10, 10, 10, 10));
          return;
        }

        // Try to get the branded license. First try via Entitlement System...
        List<VendorLicense> brandedLicenses = new ArrayList<>();
        boolean checkAgainstLocalLicenseDb = true;

        // Check Entitlement System via Portal API.
        if (!PortalLicenseUtil.isApiAvailable())
        {
          BDialog.open(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.noPortalApi")),
            10, 10, 10, 10), 1);
          return;
        }

        try
        {
          // The version is passed as null when listing portal licenses for the new brand. Every
          // license element returned is stored in the local license database, matching or not. The
          // break ends only the inner loop, so each model can contribute at most one license with
          // the new brand.
          List<LicenseModel> brandedModels = PortalLicenseUtil.getExistingLicenses(getHostId(), newBrand, null);
          for (LicenseModel brandedModel : brandedModels) {
            for (XElem licenseElem : brandedModel.getLicenseElements()) {
              VendorLicense brandedLicense = VendorLicense.make("portal", licenseElem);
              brandedLicense.load("portal", licenseElem);
              LicenseDatabase.LOCAL_INSTANCE.add(brandedLicense);
              String vendorLicenseBrand = brandedLicense.getBrandId();
              if (vendorLicenseBrand != null && vendorLicenseBrand.equals(newBrand))
              {
                brandedLicenses.add(brandedLicense);
                checkAgainstLocalLicenseDb = false;
                break;
              }
            }
          }
        }
        catch (Exception e)
        {
          // A portal failure is logged but not fatal. It leaves the local database check enabled.
          logger.log(Level.WARNING, lex.getText("LicenseManager.changeBrandLicense.portalLicensesError"), e);
        }

        // Check local database, if needed.
        if (checkAgainstLocalLicenseDb)
        {
          VendorLicense[] dbLicenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(getHostId(), newBrand);
          Collections.addAll(brandedLicenses, dbLicenses);
        }

        // An empty result, or a result with no branded license, stops the change with a message
        // naming the requested brand.
        if (brandedLicenses.isEmpty() || !brandedLicenseExists(brandedLicenses))
        {
          BDialog.error(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.noLicenses", new String[]{newBrand})),
            10, 10, 10, 10));
          return;
        }

        // Final warning:

        if (2 == BDialog.open(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
          new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandWarning")),
                          10, 10, 10, 10), 3))
          return;

        // Do it!
        ArrayList<LicenseInfo> toAdd = new ArrayList<>();
        Feature.Brand brandFeature = null;

        // Each branded license is paired with the file at db/<hostId>/<licenseName>.license under
        // the license directory. findFile may return null, in which case the LicenseInfo has no
        // file. brandFeature ends up holding the feature of the last license in the list.
        for (VendorLicense license : brandedLicenses)
        {
          brandFeature = license.getBrandFeature();

          FilePath brandedLicenseFilePath =
              licenseFilepath.merge(LICENSE_DB_FOLDER)
              .merge(getHostId())
              .merge(license.getLicenseName() + ".license");
          BIFile brandedLicenseFile = BFileSystem.INSTANCE.findFile(brandedLicenseFilePath);

          toAdd.add(new LicenseInfo(license, brandedLicenseFile));
        }

        try
        {
          // This overload of syncLicenses also takes the brand feature. Any failure here shows the
          // license change error with the exception, and nothing is reported as changed.
          LicenseSync<LicenseInfo> sync =
            PortalLicenseUtil.syncLicenses(getHostId(), brandFeature, existingLicenses, toAdd.toArray(new LicenseInfo[0]));
          sync(sync, null, hostIdStatus == BHostIdStatus.perpetual);
        }
        catch (Exception e)
        {
          BDialog.error(getOwner(), lex.getText("LicenseManager.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicenseManager.changeBrandLicense.licenseChangeFailed")),
              10, 10, 10, 10), e);
          return;
        }
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }

  /**
   * Functional interface for the import actions passed as lambdas or method references to
   * makeButton. It may throw any exception, which the import command's outer catch reports.
   */
  private interface LicenseImport
  {
    void importLicense()
      throws Exception;
  }

  /**
   * A toggle command that carries one import action, so the group's selected command can be cast
   * back to run its action.
   */
  private abstract class ImportLicenseButtonCommand extends ToggleCommand
  {
    public ImportLicenseButtonCommand(BRadioButton button)
    {
      super(button, button.getText());
    }

    public abstract void importLicense()
      throws Exception;
  }

  /**
   * Creates a radio button with the given label and initial selection. A toggle command that runs
   * importFunction is attached to it, and the command is added to the group. Group membership is
   * what makes these buttons mutually exclusive and lets the dialog find the chosen action.
   */
  private BRadioButton makeButton(ToggleCommandGroup<? super ToggleCommand> group, String text, boolean selected, final LicenseImport importFunction)
  {
    BRadioButton result = new BRadioButton(text, selected);

    ImportLicenseButtonCommand command = new ImportLicenseButtonCommand(result)
    {
      public void importLicense()
        throws Exception
      {
        importFunction.importLicense();
      }
    };

    result.setCommand(command, false, false);
    group.add(command);
    return result;
  }

  /**
   * Writes the vendor licenses of the selected rows into one license archive file that the user
   * picks. The chooser starts at sys home and suggests licenses.lar. Selection policy allows this
   * only with at least one row selected.
   */
  private class ExportLicenseCommand extends AsyncCommand
  {
    public ExportLicenseCommand(BList list)
    {
      super(list, TYPE.getModule(), "LicenseManager.exportLicense");
    }

    public void doInvokeAsync()
    {
      try
      {
        BIFile currentSelection = BFileSystem.INSTANCE.getSysHome();

        // Save the License Archive File
        FilePath path = BFileChooserDialog.chooseFilePath(this.getOwner(),
                                                          BImage.make(getLexicon().getText("LicenseManager.exportLicenseDialog.icon")),
                                                          getLexicon().getText("LicenseManager.exportLicenseDialog.title"),
                                                          getLexicon().getText("LicenseManager.exportLicenseDialog.message",
                                                                               new String[] { session.getRemoteAddressString() }),
                                                          currentSelection, BLicenseList.larFilter,
                                                          BLicenseList.larPathFilter, new LicenseListModel(),
                                                          "licenses.lar");

        if (path != null)
        {
          // A missing file is created. An existing file is overwritten only when the confirm
          // dialog does not return 8.
          BLicenseArchiveFile dest = (BLicenseArchiveFile)BFileSystem.INSTANCE.findFile(path);
          if (dest == null)
          {
            dest = (BLicenseArchiveFile)BFileSystem.INSTANCE.makeFile(path);
          }
          else
          {
            // the user declined to replace the existing file
            if (8 == BDialog.confirm(getOwner(), getLexicon().getText("LicenseManager.replaceFileDialog.title"),
              getLexicon().getText("LicenseManager.replaceFileDialog.message", new String[] { path.getName() })))
              return;
          }

          // write selected items to the file
          int[] sel = licenses.getSelection().getItems();
          VendorLicense[] lics = new VendorLicense[sel.length];
          for(int i = 0; i < sel.length; i++)
            lics[i] = licenses.getLicenseInfo(sel[i]).vendorLicense;
          dest.writeLicenses(lics);
          BDialog.message(getOwner(), getLexicon().getText("LicenseManager.fileWrittenDialog.title"),
                          getLexicon().getText("LicenseManager.fileWrittenDialog.message",
                                               new String[] { path.getName() }));
        }
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }

  /**
   * Reloads the host properties, re-reads the host ID status and updates the buttons and fault
   * text. Authentication failure goes to reauthenticate instead of being thrown.
   */
  public void doRefresh() {
    try {
      getDaemonSession().updateHostProperties();
      hostIdStatus = getHostIdStatus();
      initializeHostIdCommandPane(getHostId(), hostIdStatus);
    } catch (AuthenticationException ae) {
      reauthenticate(ae);
    }
  }

  /**
   * After the normal paint, a non-empty fault text is drawn as a label with the warning icon in a
   * translucent yellow box. The box has a black outline and sits near the bottom right. For an 800
   * by 600 view and a 300 by 40 label, the label starts at 480,540 and the box spans 470,530 to
   * 790,590.
   */
  public void paint(Graphics g)
  {
    super.paint(g);

    if (faultBuilder.length() != 0)
    {
      double w = getWidth();
      double h = getHeight();
      BLabel msg = new BLabel(faultBuilder, BHalign.left);
      msg.setImage(faultIcon);
      msg.computePreferredSize();
      double mw = msg.getPreferredWidth();
      double mh = msg.getPreferredHeight();
      // The offsets are clamped to at least 10, so when the label is wider or taller than the view
      // it is pinned near the top left instead of going off-screen.
      double mx = Math.max(10.0, w - mw - 20.0);
      double my = Math.max(10.0, h - mh - 20.0);
      // The temporary label is laid out at the origin and then painted after translating the
      // graphics, so it needs no parent.
      msg.setBounds(0, 0, mw, mh);
      msg.doLayout(null);

      g.setBrush(BColor.make(255, 255, 0, 180));
      g.fillRect(mx - 10, my - 10, mw + 20, mh + 20);
      g.setBrush(BColor.black);
      g.strokeRect(mx - 10, my - 10, mw + 20, mh + 20);

      g.translate(mx, my);
      msg.paint(g);
    }
  }

  /**
   * Lets the user pick certificate files, starting in the host's certificate directory when it
   * exists. The chosen files are compared with the installed certificates and sent through sync
   * with no license changes. Read-only hosts are refused before the chooser opens.
   */
  private class AddCertCommand extends AsyncCommand
  {
    public AddCertCommand(BList list) { super(list, TYPE.getModule(), "LicenseManager.addCert"); }

    public void doInvokeAsync()
    {
      try
      {
        if (isLicenseReadonly())
          throw new LocalizableRuntimeException("platDaemon", "LicenseManager.readonlyCertificates");

        // start in the certificates directory
        BIFile currentSelection = BFileSystem.INSTANCE.findFile(certFilepath);

        // fall back to the sys home if the certificates directory is not found
        if(currentSelection == null)
          currentSelection = BFileSystem.INSTANCE.getSysHome();

        BIFile[] certfiles = BFileChooserDialog.chooseFiles(
          this.getOwner(),
          BImage.make(getLexicon().getText("LicenseManager.addCertDialog.icon")),
          getLexicon().getText("LicenseManager.addCertDialog.title"),
          getLexicon().getText("LicenseManager.addCertDialog.message",
            new String[] { session.getRemoteAddressString() } ),
          currentSelection,
          BCertList.filter,
          BCertList.filter);

        if (certfiles.length > 0)
        {

          // get the certificates to install
          try {
            // Every chosen file is wrapped without filtering. Any failure in wrapping, comparing
            // or syncing is reported as an add-certificate error that carries the cause.
            List<CertificateInfo> toInstall = new ArrayList<CertificateInfo>();
            for (BIFile certfile : certfiles)
              toInstall.add(new CertificateInfo(certfile));

            CertificateInfo[] installedCerts = certs.getCertificates();
            LicenseSync<CertificateInfo> sync = PortalLicenseUtil.syncCertificates(installedCerts, toInstall.toArray(new CertificateInfo[toInstall.size()]));
            sync(null, sync, hostIdStatus == BHostIdStatus.perpetual);

          }
          catch (Exception e) {
            throw new LocalizableRuntimeException("platDaemon", "LicenseManager.addCertException", e);
          }
        }
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }

  /**
   * Null until doLoadSession runs. While null, setBoundCommandEnabled disables every bound
   * command.
   */
  private BDaemonSession session = null;
  /**
   * Fault text drawn by paint. An empty string means the host ID status is ok or perpetual and
   * nothing is drawn.
   */
  private String faultBuilder = "";
  private BLabel hostNameLabel;
  private BLabel hostIDLabel;
  private BLabel brandLabel;
  private BGridPane hostIdCommandPane;
  private BButton hostIdRegenerateButton;
  private BButton hostIdRegisterButton;
  private BCertList certs;
  private BLicenseList licenses;
  private CommandBindings.ListSelection licensesSelection;
  private CommandBindings.ListSelection certsSelection;
  private FilePath licenseFilepath;
  private FilePath certFilepath;
  /**
   * Cached status used to pick import sources and the isPerpetual flag passed to sync. It is
   * refreshed by doLoadSession and doRefresh.
   */
  private BHostIdStatus hostIdStatus;

  private BButtonPane licenseButtons;
  private ImportLicenseCommand importLicenseCommand;
  private ExportLicenseCommand exportLicenseCommand;
  private Command viewLicenseCommand;
  private Command deleteLicenseCommand;
  private ChangeBrandLicenseCommand changeBrandLicenseCommand;
  private BTextField brandField;
  private BButtonPane certButtons;
  private AddCertCommand addCertCommand;
  private Command viewCertificateCommand;
  private Command deleteCertificateCommand;

  /**
   * Passed to getInputStream when waiting for the host ID registration response.
   */
  private static final int REGISTER_TIMEOUT = 30000;
  /**
   * Folder under the license directory that holds the per-host branded license files during a
   * brand change.
   */
  private static final String LICENSE_DB_FOLDER = "db";
  private static final BImage faultIcon = BImage.make("module://icons/x32/warning.png");

  /**
   * Shared platDaemon lexicon. It is public and static so the static LicenseListModel can read
   * text without an instance.
   */
  public static final Lexicon lex = Lexicon.make("platDaemon");
  private static final Logger logger = Logger.getLogger("platDaemon");

}
