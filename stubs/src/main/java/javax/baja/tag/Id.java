// Stand-in for the host framework: a tag id, namespace:name.
package javax.baja.tag;

public final class Id
{
  public static Id newId(String qname)
  {
    int colon = qname.indexOf(':');
    return new Id(colon < 0 ? "" : qname.substring(0, colon), qname.substring(colon + 1));
  }

  public static Id newId(String dictionary, String name)
  {
    return new Id(dictionary, name);
  }

  private Id(String dictionary, String name)
  {
    this.dictionary = dictionary;
    this.name = name;
  }

  public String getDictionary() { return dictionary; }
  public String getName() { return name; }
  public String getQName() { return dictionary.isEmpty() ? name : dictionary + ":" + name; }

  public boolean equals(Object o) { return o instanceof Id i && i.getQName().equals(getQName()); }
  public int hashCode() { return getQName().hashCode(); }
  public String toString() { return getQName(); }

  private final String dictionary;
  private final String name;
}
