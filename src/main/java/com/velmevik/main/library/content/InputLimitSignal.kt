/*
 * An IOException subclass carrying the fixed message LIMIT_EXCEEDED.
 */
package com.velmevik.main.library.content

import java.io.IOException

internal class InputLimitSignal : IOException("LIMIT_EXCEEDED")
