/*
 * Holds the lifetime counters built by parseRemoteStats; values read as unsigned 32-bit are
 * widened to Long, while the 16-bit crash counters and the signed overMaxSpeed fit in Int.
 */
package com.veltanix.sdk.product.essential.parsers

/**
 * radio groups the link counters that follow the crash counters in the byte layout.
 */
data class RemoteStats(
    /** Number of sessions */
    val nbSessions: Long,
    /** Total use duration */
    val totalUseDuration: Long,
    /** Total angle */
    val totalAngle: Float,
    /** Number of charges */
    val nbCharges: Long,
    /** Number of full charges */
    val nbFullCharges: Long,
    /** Over max speed counter */
    val overMaxSpeed: Int,
    /** Number of shutdowns due to no movement */
    val nbShutdownOnNoMove: Long,
    /** Number of shutdowns due to lost radio */
    val nbShutdownOnLostRadio: Long,
    /** Number of shutdowns due to a receiver connection */
    val nbShutdownOnReceiverConnection: Long,
    /** Number of SAM crashes */
    val crashSam: Int,
    /** Number of fault crashes */
    val crashFault: Int,
    /** Number of assert crashes */
    val crashAssert: Int,
    /** Number of watchdog crashes */
    val crashWatchdog: Int,
    /** Radio counters */
    val radio: RadioStats,
)
