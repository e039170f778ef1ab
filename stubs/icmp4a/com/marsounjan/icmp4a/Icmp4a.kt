// Stands in for the ICMP library com.marsounjan:icmp4a (not served by any registry here), with only
// what main/speedtest/Ping.kt calls. It pings through InetAddress.isReachable: an ICMP echo where
// the process may send one, else a TCP probe of the echo port (a refused connection counts as a reply).
// A reply's time is counted in whole milliseconds, rounded up: one from loopback comes back in
// microseconds, and a Success of 0 ms would read as no reply to the program.
package com.marsounjan.icmp4a

import java.net.InetAddress
import java.net.UnknownHostException

interface Icmp {
    class PingStatus(val ip: InetAddress, val result: PingResult)

    sealed class PingResult {
        class Success(val ms: Long) : PingResult()
        object Failed : PingResult()
    }

    sealed class Error(message: String) : Exception(message) {
        class UnknownHost(host: String) : Error("Unknown host $host")
    }
}

class Icmp4a {
    fun ping(host: String, timeoutMillis: Int): Icmp.PingStatus {
        val ip = try {
            InetAddress.getByName(host)
        } catch (ex: UnknownHostException) {
            throw Icmp.Error.UnknownHost(host)
        }
        val start = System.nanoTime()
        val reached = ip.isReachable(timeoutMillis)
        val ms = (System.nanoTime() - start + 999_999) / 1_000_000
        return Icmp.PingStatus(ip, if (reached) Icmp.PingResult.Success(ms) else Icmp.PingResult.Failed)
    }
}
