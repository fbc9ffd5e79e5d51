package com.tridium.cloudLink.msg;

/**
 * The result of sending model entities.
 */
public interface ISendModelResult
{
}
