// Stand-in for the host framework: one scheme:body query of an ord, as its scheme parsed it.
package javax.baja.naming;

public interface OrdQuery
{
  boolean isHost();
  boolean isSession();
  void normalize(OrdQueryList list, int index);
  String getScheme();
  String getBody();
}
