// Stand-in for the host framework: a scheme:body query as it is written, parsed no further.
package javax.baja.naming;

public class BasicQuery
  implements OrdQuery
{
  public BasicQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

  public boolean isHost() { return false; }
  public boolean isSession() { return false; }
  public void normalize(OrdQueryList list, int index) {}
  public String getScheme() { return scheme; }
  public String getBody() { return body; }
  public String toString() { return scheme + ':' + body; }

  private final String scheme;
  private final String body;
}
