/*
 * Sends error entries to the device file only when both flags are set, and sets the rotation
 * threshold at 512 KiB.
 */
package com.velmevik.main

object ErrorLogPolicy {
    const val ROTATE_AT_BYTES = 512 * 1024

    @JvmStatic
    fun shouldWriteDeviceFile(isError: Boolean, save: Boolean): Boolean =
        isError && save

    @JvmStatic
    fun rotationBytes(): Long = ROTATE_AT_BYTES.toLong()
}
