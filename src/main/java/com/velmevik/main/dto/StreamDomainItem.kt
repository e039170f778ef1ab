/*
 * A stream domain name with a mutable flag for whether it is used.
 */
package com.velmevik.main.dto

data class StreamDomainItem(var name: String, var used: Boolean)
