/*
 * Holds one Niagara module dependency as a fixed vendor, name and vendorVersion triple and renders
 * it as a dependency element carrying those three attributes. Equality and hashing use all three
 * fields, so a set of these keeps one copy of each exact triple.
 */
package com.tridium.gradle.plugins.module.util;

import javax.baja.xml.XElem;

/**
 * Convenience class to handle the dependencies structure in the module.xml.
 *
 */
public class NiagaraModuleDependency {

    /**
     * Arguments arrive as vendor, name, vendorVersion, which is not the order of the fields or the
     * XML attributes.
     */
    public NiagaraModuleDependency(String vendor, String name, String vendorVersion) {
        this.name = name;
        this.vendor = vendor;
        this.vendorVersion = vendorVersion;
    }

    /**
     * Generate the dependency XML
     * @return XElem
     */
    public XElem asXml() {
        XElem elem = new XElem("dependency");
        elem.addAttr("name", name);
        elem.addAttr("vendor", vendor);
        elem.addAttr("vendorVersion", vendorVersion);
        return elem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NiagaraModuleDependency that = (NiagaraModuleDependency) o;

        // Dependencies that differ only in vendorVersion are unequal, so a set can hold both
        // versions of the same module.
        if (!name.equals(that.name)) return false;
        if (!vendor.equals(that.vendor)) return false;
        return vendorVersion.equals(that.vendorVersion);
    }

    @Override
    public int hashCode() {
        // Folds the three field hashes with multiplier 31 over the same fields equals compares, so
        // equal objects hash alike.
        int result = name.hashCode();
        result = 31 * result + vendor.hashCode();
        result = 31 * result + vendorVersion.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "NiagaraModuleDependency{" +
            "name='" + name + '\'' +
            ", vendor='" + vendor + '\'' +
            ", vendorVersion='" + vendorVersion + '\'' +
            '}';
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVendorVersion() {
        return vendorVersion;
    }

    private final String name;
    private final String vendor;
    private final String vendorVersion;
}
