// Stand-in for the host framework: a registered bundle of web scripts, known by id, with the
// builds it depends on.
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Type;

public abstract class BJsBuild
  extends BSingleton
{
  protected BJsBuild(String id, BOrd buildFile, Type[] dependencies)
  {
    this(id, new BOrd[] { buildFile }, dependencies);
  }

  protected BJsBuild(String id, BOrd[] buildFiles)
  {
    this(id, buildFiles, new Type[0]);
  }

  protected BJsBuild(String id, BOrd[] buildFiles, Type[] dependencies)
  {
    this.id = id;
    this.buildFiles = buildFiles.clone();
    this.dependencies = dependencies.clone();
  }

  public String getId() { return id; }
  public BOrd[] getBuildFiles() { return buildFiles.clone(); }
  public Type[] getDependencies() { return dependencies.clone(); }

  private final String id;
  private final BOrd[] buildFiles;
  private final Type[] dependencies;
}
