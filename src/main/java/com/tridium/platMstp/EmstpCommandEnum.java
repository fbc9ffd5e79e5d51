package com.tridium.platMstp;

/**
 * The commands of the E-MSTP line between the station and the MS/TP coprocessor.
 */
public enum EmstpCommandEnum
{
  /** Send an MS/TP data frame (address, reply flag, data) on the MS/TP line. */
  MSTP_APP_TX,
  /** An MS/TP data frame received on the MS/TP line (address of the sender, reply flag, data). */
  MSTP_APP_RX,
  /** Run the MS/TP node: address, max master, max info frames, baud rate, usage timeout. */
  MSTP_CONFIG,
  /** Stop passing the token. */
  MSTP_STOP_TOKEN,
  /** Zero the coprocessor's counters. */
  MSTP_RESET_COUNTERS,
  /** Requested: report the counters. Response: frames sent, frames received. */
  MSTP_STATISTICS,
  /** Leave coprocessor mode. */
  EXIT_COPROCESSOR
}
