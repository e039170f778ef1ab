/*
 * Measures one ICMP round trip to a host and reports the time in milliseconds. It blocks the
 * calling thread with runBlocking until the suspend ping finishes.
 */
package com.velmevik.main.speedtest

import android.util.Log
import com.marsounjan.icmp4a.Icmp
import com.marsounjan.icmp4a.Icmp4a
import kotlinx.coroutines.runBlocking

class Ping {
    fun ping(host: String): Long {
        val icmpFour = Icmp4a()
        // Stays -1 for a failed ping or an unknown host; any other exception reaches the caller.
        var ping: Long = -1
        try {
            runBlocking {
                val status = icmpFour.ping(host, 300)
                val result = status.result
                if (result is Icmp.PingResult.Success) {
                    ping = result.ms
                } else if (result is Icmp.PingResult.Failed) {
                    ping = -1
                }
            }
        } catch (ex: Icmp.Error.UnknownHost) {
            Log.d("ICMP", "Unknown host $host")
        }
        return ping
    }
}
