package com.tridium.cloudLink.command;

/**
 * An event about a command from the cloud, tied to the command by its correlation id.
 */
public class CommandEvent
{
  public CommandEvent(String correlationId)
  {
    this.correlationId = correlationId;
  }

  public String getCorrelationId() { return correlationId; }

  private final String correlationId;
}
