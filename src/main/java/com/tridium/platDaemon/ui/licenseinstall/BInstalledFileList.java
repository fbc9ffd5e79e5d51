/*
 * Shows one row per installed file of one kind, read from a host's daemon file space, and offers
 * view and delete commands over the selected rows. Subclasses supply the directory and the parser
 * for a file. loadValue must run before either command, because it stores the session and manager
 * that the commands use. Deleting sends one file transfer, then asks the daemon to reload its
 * licenses, then reloads the manager.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.list.BList;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.ReloadLicenseMessage;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

/**
 * The files of one kind installed on a host (licenses or certificates), one row each, with
 * commands to view and delete them through the daemon.
 */
abstract class BInstalledFileList<T extends IFileInfo>
  extends BList
{
  /**
   * kind names the file extension and the lexicon keys: LicenseManager.view<Kind>,
   * LicenseManager.delete<Kind>, LicenseManager.readonly<Kind>s.
   */
  BInstalledFileList(String kind)
  {
    this.kind = kind;
    // Only the first letter is capitalized for the keys, so "license" becomes "License", giving
    // LicenseManager.viewLicense and LicenseManager.readonlyLicenses. An empty kind throws here.
    String name = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
    viewCommand = new ViewCommand("LicenseManager.view" + name);
    deleteCommand = new DeleteCommand("LicenseManager.delete" + name, "LicenseManager.readonly" + name + "s");
  }

  protected abstract FilePath getDir(boolean niagara4, boolean perpetual);

  protected abstract T read(BIFile file)
    throws Exception;

  public Command getViewCommand() { return viewCommand; }
  public Command getDeleteCommand() { return deleteCommand; }

  /**
   * Lists the files of the host's directory; a file that cannot be read is logged and left out.
   */
  public void loadValue(BDaemonSession session, BLicenseManager manager)
  {
    this.session = session;
    this.manager = manager;
    removeAllItems();
    BHostProperties hostProperties = session.getHostProperties();
    // The directory depends on whether the host runs Niagara 4 and whether its host id status is
    // perpetual. Both are read from the host properties on each load.
    FilePath dir = getDir(hostProperties.isNiagara4(), hostProperties.getHostIdSettings().getHostIdStatus().isPerpetual());
    for (BIFile file : session.getFileSpace().listFiles(dir))
    {
      // The extension must equal kind exactly. Any other file in the directory is skipped.
      if (!kind.equals(file.getExtension())) continue;
      try
      {
        addItem(read(file));
      }
      catch (Exception e)
      {
        logger.log(Level.WARNING, "Cannot read " + file.getFilePath(), e);
      }
    }
  }

  /**
   * The cast is unchecked; rows hold only what loadValue added from read, so each one is a T.
   */
  @SuppressWarnings("unchecked")
  T getInfo(int row) { return (T)getItem(row); }

  List<T> getAll()
  {
    List<T> list = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) list.add(getInfo(i));
    return list;
  }

  private class ViewCommand extends AsyncCommand
  {
    ViewCommand(String key) { super(BInstalledFileList.this, BLicenseManager.TYPE.getModule(), key); }

    public void doInvokeAsync()
    {
      // Only the first selected row is shown, as its installed file name and its encoding.
      T info = getInfo(getSelection().getItems()[0]);
      BDialog.message(getOwner(), info.getInstalledFileName(), info.getEncoding());
    }
  }

  /**
   * Deletes the selected files from the host in one transfer once the user confirms, has the
   * daemon reload its licenses and reloads the view.
   */
  private class DeleteCommand extends AsyncCommand
  {
    DeleteCommand(String key, String readonlyKey)
    {
      super(BInstalledFileList.this, BLicenseManager.TYPE.getModule(), key);
      this.key = key;
      this.readonlyKey = readonlyKey;
    }

    public void doInvokeAsync()
    {
      try
      {
        // A read-only license stops the delete before anything is built or asked. The exception
        // reaches CommandUtil.error below with the readonly lexicon key.
        if (manager.isLicenseReadonly())
          throw new LocalizableRuntimeException("platDaemon", readonlyKey);

        FileTransferMessage message = new FileTransferMessage(session.getFileSpace());
        List<String> names = new ArrayList<>();
        // All selected files go into one message, and their names are joined for the prompt, e.g.
        // "a.license, b.license".
        for (int row : getSelection().getItems())
        {
          T info = getInfo(row);
          message.addDelete(info.getFile().getFilePath());
          names.add(info.getInstalledFileName());
        }
        // Any answer other than YES returns before the transfer, so nothing is deleted.
        if (BDialog.YES != BDialog.confirm(getOwner(), getLabel(),
              BLicenseManager.lex.getText(key + ".confirm", String.join(", ", names))))
          return;

        DaemonFileUtil.transfer(session, message, null, getOwner());
        // The order matters: the files are gone before the daemon reloads its licenses, and the
        // view reloads last so that it lists what remains.
        session.sendMessage(new ReloadLicenseMessage());
        manager.loadValue(session, manager.getCurrentContext());
      }
      catch (Throwable t)
      {
        // Catches everything, including the readonly exception and transfer failures, and reports
        // it through CommandUtil.
        CommandUtil.error(this, t);
      }
    }

    private final String key;
    private final String readonlyKey;
  }

  private final String kind;
  private final Command viewCommand;
  private final Command deleteCommand;
  /**
   * Set by loadValue and null until then.
   */
  private BDaemonSession session;
  private BLicenseManager manager;

  private static final Logger logger = Logger.getLogger("platDaemon");
}
