// Stand-in for the host framework: the station's history service, holding its history database (in
// memory here) and the providers of archived histories.
package javax.baja.history;

import javax.baja.history.db.BArchiveHistoryProviders;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BAbstractService;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BHistoryService
  extends BAbstractService
{
  public static final Property archiveHistoryProviders = newProperty(0, new BArchiveHistoryProviders(), null);

  public BArchiveHistoryProviders getArchiveHistoryProviders() { return (BArchiveHistoryProviders)get(archiveHistoryProviders); }

  public BHistoryDatabase getDatabase() { return database; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

  private final BHistoryDatabase database = new BHistoryDatabase();
}
