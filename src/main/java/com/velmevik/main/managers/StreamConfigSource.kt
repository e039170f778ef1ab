/*
 * Names the two config documents a stream rotation can start from.
 */
package com.velmevik.main.managers

enum class StreamConfigSource {
    CURRENT,
    LAST_GOOD,
}
