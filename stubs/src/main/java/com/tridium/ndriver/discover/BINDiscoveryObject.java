// Stand-in for the host framework's ndriver toolkit: an object a discovery job found.
package com.tridium.ndriver.discover;

import javax.baja.sys.BInterface;

public interface BINDiscoveryObject
  extends BInterface
{
}
