/*
 * Checks the active log's size against the policy threshold and moves the active file into a
 * single "previous" slot, replacing any older copy.
 */
package com.velmevik.main

import java.io.File

object ErrorLogRotation {
    @JvmStatic
    fun shouldRotate(activeBytes: Long): Boolean =
        activeBytes > ErrorLogPolicy.rotationBytes()

    /**
     * Возвращает копию массива, чтобы не мутировать исходный буфер.
     */
    @JvmStatic
    fun previousSegment(active: ByteArray): ByteArray = active.copyOf()

    @JvmStatic
    fun archive(active: File, previous: File): Boolean {
        if (previous.exists() && !previous.delete()) return false
        // If the rename fails, the active file is deleted instead, so its contents are lost but
        // the active log still starts over.
        if (active.renameTo(previous)) return true
        return active.delete()
    }
}
