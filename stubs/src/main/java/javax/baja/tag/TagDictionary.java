// Stand-in for the host framework: a dictionary of the tags and relations of one namespace.
package javax.baja.tag;

import java.util.Iterator;

import javax.baja.sys.Context;

public interface TagDictionary
{
  String getNamespace();

  String getDisplayName(Context cx);

  Iterator<TagInfo> getTags();

  Iterator<RelationInfo> getRelations();
}
