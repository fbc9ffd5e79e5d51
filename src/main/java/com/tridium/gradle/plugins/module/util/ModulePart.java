/*
 * Holds one module part as a name paired with a runtime profile, and renders it as a modulePart
 * XML element; equality and hashing use both fields.
 */
package com.tridium.gradle.plugins.module.util;

import java.io.Serializable;

import javax.baja.xml.XElem;

public class ModulePart implements Serializable
{
  public ModulePart()
  {
  }

  public ModulePart(String name, RuntimeProfile runtimeProfile)
  {
    this.runtimeProfile = runtimeProfile;
    this.name = name;
  }

  public RuntimeProfile getRuntimeProfile()
  {
    return runtimeProfile;
  }

  public void setRuntimeProfile(RuntimeProfile runtimeProfile)
  {
    this.runtimeProfile = runtimeProfile;
  }

  public void setRuntimeProfile(String runtimeProfile)
  {
    // valueOf is case-sensitive and throws IllegalArgumentException for any text other than rt,
    // ux, wb, se or doc.
    this.runtimeProfile = RuntimeProfile.valueOf(runtimeProfile);
  }
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public XElem asXml()
  {
    XElem elem = new XElem("modulePart");
    elem.setAttr("name", name);
    // runtimeProfile must be set before this call, because toString is called on it.
    elem.setAttr("runtimeProfile", runtimeProfile.toString());
    return elem;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Both fields must be non-null here and in hashCode, since name.equals and
    // runtimeProfile.hashCode dereference them.
    if (o == null || getClass() != o.getClass()) return false;

    ModulePart that = (ModulePart)o;

    if (runtimeProfile != that.runtimeProfile) return false;
    if (!name.equals(that.name)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = runtimeProfile.hashCode();
    result = 31 * result + name.hashCode();
    return result;
  }

  public static enum RuntimeProfile { rt, ux, wb, se, doc }

  private static final long serialVersionUID = -6130170913972982750L;

  private RuntimeProfile runtimeProfile;
  private String name;
}
