/*
 * The outcome of a USB transfer, and the exception that carries a failed one.
 */
package com.veltanix.sdk.usb.core

/**
 * Result of one USB transfer.
 */
sealed class TransferResult {
    /** Human-readable description of the result. */
    fun message(): String = when (this) {
        is Success -> "Transferred $nbBytesTransferred bytes"
        Failure.ErrorTimeout -> "Transfer timed out"
        Failure.ErrorPipe -> "Endpoint stalled (pipe error)"
        Failure.ErrorOverflow -> "Device sent more data than requested (overflow)"
        Failure.ErrorNoDevice -> "Device is gone"
    }

    /** The transfer moved [nbBytesTransferred] bytes. */
    class Success(val nbBytesTransferred: Int) : TransferResult()

    /** The transfer failed. */
    sealed class Failure : TransferResult() {
        object ErrorTimeout : Failure()
        object ErrorPipe : Failure()
        object ErrorOverflow : Failure()
        object ErrorNoDevice : Failure()
    }
}

/**
 * A transfer that failed with [transferResult].
 */
open class TransferException(val transferResult: TransferResult.Failure) : Exception(transferResult.message())
