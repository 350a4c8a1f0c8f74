/*
 * The SDK's log: info and warning lines handed on to java.util.logging.
 */
package com.veltanix.logger

/**
 * Writes the SDK's log lines through the "com.veltanix" java.util.logging logger.
 */
object Logger {
    private val logger = java.util.logging.Logger.getLogger("com.veltanix")

    /** Logs [message] at INFO. */
    fun info(message: String) = logger.info(message)

    /** Logs [message] at WARNING. */
    fun warn(message: String) = logger.warning(message)
}
