package com.tridium.gradle.plugins.util;

import com.tridium.util.XElemUtil;

import java.io.Serializable;
import java.util.Objects;

import javax.baja.xml.XElem;

/**
 * A POJO class to represent an XML element representing a dependency.
 */
public class DependencyElement implements Serializable
{
  /**
   * Constructor.
   * @param name element name
   */
  public DependencyElement(String name)
  {
    // This is the XML tag name, not the "name" attribute, which is held in nameAttribute. All
    // other settings start null.
    this.name = name;
  }

  /**
   * @return name setting
   */
  public String getNameAttribute() { return nameAttribute; }

  /**
   * @param nameAttribute name attribute setting
   */
  public void setNameAttribute(String nameAttribute) { this.nameAttribute = nameAttribute; }

  /**
   * @return version setting
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * @param version version setting
   */
  public void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * @return vendor setting
   */
  public String getVendor()
  {
    return vendor;
  }

  /**
   * @param vendor vendor setting
   */
  public void setVendor(String vendor)
  {
    this.vendor = vendor;
  }

  /**
   * @return description setting
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @param description description setting
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * @return dependency rule description setting
   */
  public String getDependencyRule()
  {
    return dependencyRule;
  }

  /**
   * @param dependencyRule dependency rule setting
   */
  public void setDependencyRule(String dependencyRule)
  {
    this.dependencyRule = dependencyRule;
  }

  /**
   * @return solvers dependency rule setting
   */
  public String getSolvers()
  {
    return solvers;
  }

  /**
   * @param solvers solvers dependency rule setting
   */
  public void setSolvers(String solvers)
  {
    this.solvers = solvers;
  }

  /**
   * @return element name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name element name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * @return converts to an {@link XElem}
   */
  public XElem toElement()
  {
    // The element name becomes the tag, so an unset name throws NullPointerException before
    // anything is built.
    Objects.requireNonNull(name);
    final XElem node = new XElem(name);

    // Attribute names differ from some field names: nameAttribute is written as "name",
    // description as "desc" and dependencyRule as "rel". Attributes are written in this fixed
    // order.
    XElemUtil.writeOptionalAttribute(node, "name", nameAttribute);
    XElemUtil.writeOptionalAttribute(node, "vendor", vendor);
    XElemUtil.writeOptionalAttribute(node, "version", version);
    XElemUtil.writeOptionalAttribute(node, "desc", description);
    XElemUtil.writeOptionalAttribute(node, "rel", dependencyRule);
    XElemUtil.writeOptionalAttribute(node, "solvers", solvers);

    return node;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    DependencyElement that = (DependencyElement) o;
    // All seven fields, including the tag name, take part. Sets of elements, such as those built
    // by XmlManifest, therefore collapse only exact duplicates.
    return Objects.equals(name, that.name)
      && Objects.equals(nameAttribute, that.nameAttribute)
      && Objects.equals(version, that.version)
      && Objects.equals(vendor, that.vendor)
      && Objects.equals(description, that.description)
      && Objects.equals(dependencyRule, that.dependencyRule)
      && Objects.equals(solvers, that.solvers);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same fields as equals, so equal elements land in the same bucket of a
    // LinkedHashSet.
    return Objects.hash(name, nameAttribute, version, vendor, description, dependencyRule, solvers);
  }


  /**
   * The element name
   */
  private String name;


  /**
   * The element name attribute setting
   */
  private String nameAttribute;


  /**
   * The element version setting
   */
  private String version;


  /**
   * The element vendor setting
   */
  private String vendor;


  /**
   * The element description setting
   */
  private String description;


  /**
   *  The element dependency rule description setting
   */
  private String dependencyRule;


  /**
   * The element solvers dependency rule setting
   */
  private String solvers;


  /**
   * Serialization ID
   */
  private static final long serialVersionUID = -814602586860259853L;
}
