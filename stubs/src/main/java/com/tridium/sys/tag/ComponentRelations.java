// Stand-in for the host framework: the relations a component holds (its BRelation slots).
package com.tridium.sys.tag;

import java.util.Arrays;
import java.util.Collection;

import javax.baja.sys.BComponent;
import javax.baja.tag.BRelation;
import javax.baja.tag.Relation;

public class ComponentRelations
{
  public ComponentRelations(BComponent component)
  {
    this.component = component;
  }

  public Collection<Relation> getAll()
  {
    return Arrays.asList(component.getChildren(BRelation.class));
  }

  private final BComponent component;
}
