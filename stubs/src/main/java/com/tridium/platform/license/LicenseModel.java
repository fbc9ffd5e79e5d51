// Stand-in for the host framework's platform: the licences the portal holds for a host, one
// <licensefile> of its answer, with the description of the model they license when it gives one.
package com.tridium.platform.license;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Context;
import javax.baja.xml.XElem;

public class LicenseModel
{
  public LicenseModel(XElem licenseFile) { this.licenseFile = licenseFile; }

  public boolean hasDescription() { return licenseFile.get("description", null) != null; }

  public String toString(Context cx) { return licenseFile.get("description", ""); }

  public XElem[] getLicenseElements() { return licenseFile.elems("license"); }

  public List<LicenseInfo> getLicenseInfos()
  {
    List<LicenseInfo> list = new ArrayList<>();
    for (XElem e : getLicenseElements()) list.add(new LicenseInfo(e));
    return list;
  }

  private final XElem licenseFile;
}
