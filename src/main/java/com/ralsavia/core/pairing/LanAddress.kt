package com.ralsavia.core.pairing

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/** Pure selector over an injected, already-enumerated list; `find()` touches system interfaces only. */
object LanAddress {
    data class Candidate(
        val name: String,
        val isUp: Boolean,
        val isLoopback: Boolean,
        val isVirtual: Boolean,
        val addresses: List<InetAddress>,
    )

    /** First usable IPv4 LAN address, else null. Prefers `192.168.…` addresses. */
    fun pick(interfaces: List<Candidate>): String? {
        val lan = interfaces
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.addresses }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress && !it.isLoopbackAddress }
            .mapNotNull { it.hostAddress }
        // Prefer the common home LAN range; fall back to the first usable LAN address otherwise.
        return lan.firstOrNull { it.startsWith("192.168.") } ?: lan.firstOrNull()
    }

    /** Enumerate the real system interfaces and pick. */
    fun find(): String? = pick(systemInterfaces())

    private fun systemInterfaces(): List<Candidate> = try {
        val ifaces = NetworkInterface.getNetworkInterfaces()
        // A null enumeration is treated as having no interfaces.
        val list = if (ifaces == null) emptyList<NetworkInterface>() else Collections.list(ifaces)
        list.mapNotNull { ni ->
            try {
                Candidate(
                    name = ni.name,
                    isUp = ni.isUp,
                    isLoopback = ni.isLoopback,
                    isVirtual = ni.isVirtual,
                    addresses = Collections.list<InetAddress>(ni.inetAddresses),
                )
            } catch (_: SocketException) {
                // An interface whose flags cannot be read is skipped rather than failing the whole
                // list.
                null
            }
        }
    } catch (_: SocketException) {
        // If enumeration fails, the list is empty, so find() returns null.
        emptyList()
    }
}
