// Stand-in for the host framework: the station's backup service. zip writes a zip of the station
// folder (the station home), leaving out the files whose names match one of the excludeFiles
// patterns ('*' for any characters, ';' between patterns).
package javax.baja.backup;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BBackupService
  extends BAbstractService
{
  public static final Property excludeFiles = newProperty(0, "*.hdb;*.adb;*.lock;*backup*;console.*;config.bog.b*;config_backup*", null);

  public String getExcludeFiles() { return getString(excludeFiles); }

  /** Writes the backup zip to the stream, closing the stream after it when close is true. */
  public void zip(BJob job, OutputStream out, boolean close)
    throws Exception
  {
    Path home = Sys.getStationHome().toPath();
    ZipOutputStream zip = new ZipOutputStream(out);
    List<Path> files;
    try (Stream<Path> walk = Files.walk(home))
    {
      files = walk.filter(Files::isRegularFile).filter(f -> !excluded(f.getFileName().toString())).sorted().collect(Collectors.toList());
    }
    for (Path f : files)
    {
      if (!job.isAlive()) throw new InterruptedException("Backup job ended");
      job.heartbeat();
      zip.putNextEntry(new ZipEntry(home.relativize(f).toString().replace(File.separatorChar, '/')));
      Files.copy(f, zip);
      zip.closeEntry();
    }
    zip.finish();
    if (close) zip.close();
    else zip.flush();
  }

  private boolean excluded(String name)
  {
    for (String p : getExcludeFiles().split(";"))
    {
      if (!p.isEmpty() && Pattern.matches(Pattern.quote(p).replace("*", "\\E.*\\Q"), name)) return true;
    }
    return false;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupService.class);
}
