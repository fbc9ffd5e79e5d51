package com.tridium.platDaemon.ui;

import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * A condition of FIPS mode that a host does not meet, described by a lexicon key.
 */
public class HostNotFipsReadyItem
{
  public HostNotFipsReadyItem(String key)
  {
    this.key = key;
  }

  public BWidget getDescriptionWidget()
  {
    return new BLabel(Lexicon.make("platDaemon").getText(key));
  }

  private final String key;
}
