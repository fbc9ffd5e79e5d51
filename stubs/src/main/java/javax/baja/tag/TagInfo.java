// Stand-in for the host framework: a tag a tag dictionary defines.
package javax.baja.tag;

public interface TagInfo
{
  String getName();
}
