// Stand-in for the host framework: the path of a file in a file space. A body starting with '!'
// lies under the space's home, one starting with '^' under the station home; others are local
// paths. It is the query of a file: ord.
package javax.baja.file;

public class FilePath
  implements javax.baja.naming.OrdQuery
{
  public FilePath(String body) { this.body = body; }

  public String getBody() { return body; }

  public String getScheme() { return "file"; }
  public boolean isHost() { return false; }
  public boolean isSession() { return false; }
  public void normalize(javax.baja.naming.OrdQueryList list, int index) {}

  /** The last name of the path. */
  public String getName() { return body.substring(body.lastIndexOf('/') + 1); }

  /** The path of a child of this one. */
  public FilePath merge(String child)
  {
    return new FilePath(body.endsWith("/") || body.equals("!") || body.equals("^") ? body + child : body + "/" + child);
  }

  public boolean equals(Object o) { return o instanceof FilePath p && p.body.equals(body); }
  public int hashCode() { return body.hashCode(); }
  public String toString() { return body; }

  private final String body;
}
