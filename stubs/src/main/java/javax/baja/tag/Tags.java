// Stand-in for the host framework: the tags of an entity, its own (direct) ones and those the tag
// dictionaries' rules imply for it.
package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

import javax.baja.data.BIDataValue;

public interface Tags
{
  /** The value of the tag, direct ones first. */
  Optional<BIDataValue> get(Id id);

  /** Adds the direct tag, or gives it the value. */
  void set(Id id, BIDataValue value);

  /** Removes the direct tag; false when there was none. */
  boolean removeAll(Id id);

  /** Every tag, direct and implied, one per id. */
  Collection<Tag> getAll();
}
