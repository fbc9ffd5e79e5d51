package com.tridium.platMstp;

/**
 * The direction of an E-MSTP frame: a request from the station to the coprocessor, or a response
 * (or received data) from the coprocessor.
 */
public enum EmstpCommandPrefixEnum
{
  REQ,
  RSP
}
