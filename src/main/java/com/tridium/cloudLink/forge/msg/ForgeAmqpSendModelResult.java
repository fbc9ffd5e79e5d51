package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.ISendModelResult;

/**
 * The result of a model file that was sent.
 */
public class ForgeAmqpSendModelResult implements ISendModelResult
{
}
