/*
 * Holds one connection profile as immutable data that can be encoded with kotlinx.serialization
 * and also passed between Android components as a Parcelable. writeToParcel writes every property
 * in a fixed order and Creator.createFromParcel reads them back in exactly that order, so adding,
 * removing or reordering a property means editing both places together. Enums travel as their
 * constant names and booleans as the ints 1 or 0. The companion object exposes the CREATOR that
 * Android looks up and builds the three built-in presets.
 */
package io.sellanor.sellanor

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization builds the serializer from the constructor properties, so a property with
 * a default value may be missing from the encoded input and still decode with that default.
 */
@Serializable
data class ConnectionPreset(
    val id: String,
    val title: String,
    val connectionType: ConnectionType,
    val fragmentationEnabled: Boolean = false,
    val muxEnabled: Boolean = false,
    val autoStealthOnFailure: Boolean = true,
    val gamingRoutingEnabled: Boolean = false,
    val dnsPrimary: String,
    val dnsSecondary: String,
    val dnsFilterMode: DnsFilterMode,
    val encryptionLevel: EncryptionLevel,
    val excludedApps: List<String>,
    val includedApps: List<String> = emptyList(),
    val pingMethod: PingMethod = PingMethod.ICMP,
    val pingTimeoutMs: Int = 1500,
    val autoPingOnLaunch: Boolean = true,
    val autoMtuEnabled: Boolean = true,
    val advancedMtu: Int = ADVANCED_MTU_BASELINE,
    val fastTrackEnabled: Boolean = false,
    val fastTrackUdpPorts: String = "3074,3478-3480,3659,7777,27000-27100",
    val cdnEdgeEnabled: Boolean = false,
    val cdnEdgeSniCandidates: String = "",
    val trafficGhostingEnabled: Boolean = false,
    val trafficGhostingMode: TrafficGhostingMode = TrafficGhostingMode.AUTO,
    val dynamicMimicryEnabled: Boolean = false,
    val advancedDnsPrimary: String = "",
    val advancedDnsSecondary: String = "",
    val advancedIpv6Enabled: Boolean = true,
    val multiPathEnabled: Boolean = false,
    val batterySaveMultipathEnabled: Boolean = false,
    val transportPreference: TransportPreference = TransportPreference.AUTO,
    val randomizeTransportPath: Boolean = false,
    val smartWarmingEnabled: Boolean = false
) : Parcelable {

    // Returns 0 because nothing written below is a file descriptor.
    override fun describeContents(): Int = 0

    // The write order here is the wire format; Creator must read the same types in the same
    // sequence.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        // Enums are stored by name, so reading back with valueOf throws IllegalArgumentException
        // if that name no longer matches a constant.
        dest.writeString(connectionType.name)
        // Booleans are written as 1 or 0; the reader treats any non-zero int as true.
        dest.writeInt(if (fragmentationEnabled) 1 else 0)
        dest.writeInt(if (muxEnabled) 1 else 0)
        dest.writeInt(if (autoStealthOnFailure) 1 else 0)
        dest.writeInt(if (gamingRoutingEnabled) 1 else 0)
        dest.writeString(dnsPrimary)
        dest.writeString(dnsSecondary)
        dest.writeString(dnsFilterMode.name)
        dest.writeString(encryptionLevel.name)
        // Both app lists are written even when empty; the reader rebuilds each as an ArrayList,
        // which satisfies the List<String> property type.
        dest.writeStringList(excludedApps)
        dest.writeStringList(includedApps)
        dest.writeString(pingMethod.name)
        dest.writeInt(pingTimeoutMs)
        dest.writeInt(if (autoPingOnLaunch) 1 else 0)
        dest.writeInt(if (autoMtuEnabled) 1 else 0)
        // Written as a raw int with no range check, so whatever value the preset holds arrives
        // unchanged.
        dest.writeInt(advancedMtu)
        dest.writeInt(if (fastTrackEnabled) 1 else 0)
        dest.writeString(fastTrackUdpPorts)
        dest.writeInt(if (cdnEdgeEnabled) 1 else 0)
        dest.writeString(cdnEdgeSniCandidates)
        dest.writeInt(if (trafficGhostingEnabled) 1 else 0)
        dest.writeString(trafficGhostingMode.name)
        dest.writeInt(if (dynamicMimicryEnabled) 1 else 0)
        dest.writeString(advancedDnsPrimary)
        dest.writeString(advancedDnsSecondary)
        dest.writeInt(if (advancedIpv6Enabled) 1 else 0)
        dest.writeInt(if (multiPathEnabled) 1 else 0)
        dest.writeInt(if (batterySaveMultipathEnabled) 1 else 0)
        dest.writeString(transportPreference.name)
        dest.writeInt(if (randomizeTransportPath) 1 else 0)
        dest.writeInt(if (smartWarmingEnabled) 1 else 0)
    }

    // Each read must line up with the matching write; reading two ints in swapped order, such as
    // pingTimeoutMs and advancedMtu, would swap their values silently, while mixing a string and
    // an int read shifts every later field.
    class Creator : Parcelable.Creator<ConnectionPreset> {
        /**
         * The !! assertions throw NullPointerException if a string or list read comes back null,
         * which a parcel produced by writeToParcel never yields because every value it writes is
         * non-null.
         */
        override fun createFromParcel(parcel: Parcel): ConnectionPreset {
            return ConnectionPreset(
                id = parcel.readString()!!,
                title = parcel.readString()!!,
                connectionType = ConnectionType.valueOf(parcel.readString()!!),
                fragmentationEnabled = parcel.readInt() != 0,
                muxEnabled = parcel.readInt() != 0,
                autoStealthOnFailure = parcel.readInt() != 0,
                gamingRoutingEnabled = parcel.readInt() != 0,
                dnsPrimary = parcel.readString()!!,
                dnsSecondary = parcel.readString()!!,
                dnsFilterMode = DnsFilterMode.valueOf(parcel.readString()!!),
                encryptionLevel = EncryptionLevel.valueOf(parcel.readString()!!),
                excludedApps = parcel.createStringArrayList()!!,
                includedApps = parcel.createStringArrayList()!!,
                pingMethod = PingMethod.valueOf(parcel.readString()!!),
                pingTimeoutMs = parcel.readInt(),
                autoPingOnLaunch = parcel.readInt() != 0,
                autoMtuEnabled = parcel.readInt() != 0,
                advancedMtu = parcel.readInt(),
                fastTrackEnabled = parcel.readInt() != 0,
                fastTrackUdpPorts = parcel.readString()!!,
                cdnEdgeEnabled = parcel.readInt() != 0,
                cdnEdgeSniCandidates = parcel.readString()!!,
                trafficGhostingEnabled = parcel.readInt() != 0,
                trafficGhostingMode = TrafficGhostingMode.valueOf(parcel.readString()!!),
                dynamicMimicryEnabled = parcel.readInt() != 0,
                advancedDnsPrimary = parcel.readString()!!,
                advancedDnsSecondary = parcel.readString()!!,
                advancedIpv6Enabled = parcel.readInt() != 0,
                multiPathEnabled = parcel.readInt() != 0,
                batterySaveMultipathEnabled = parcel.readInt() != 0,
                transportPreference = TransportPreference.valueOf(parcel.readString()!!),
                randomizeTransportPath = parcel.readInt() != 0,
                smartWarmingEnabled = parcel.readInt() != 0
            )
        }

        /**
         * Android uses this to size typed arrays when unparcelling; every slot starts as null
         * until it is filled.
         */
        override fun newArray(size: Int): Array<ConnectionPreset?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConnectionPreset> = Creator()

        /**
         * Builds a new list on every call. Each preset sets only the required properties, so all
         * three differ only in id, title, connection type, DNS pair, filter mode and encryption
         * level; everything else comes from the constructor defaults, for example ICMP pings with
         * a 1500 ms timeout and automatic MTU turned on.
         */
        fun defaultPresets(): List<ConnectionPreset> = listOf(
            ConnectionPreset("wifi", "Wi-Fi", ConnectionType.WIFI, dnsPrimary = "1.1.1.1", dnsSecondary = "1.0.0.1", dnsFilterMode = DnsFilterMode.BALANCE, encryptionLevel = EncryptionLevel.BALANCED, excludedApps = emptyList()),
            ConnectionPreset("5g", "4G/5G", ConnectionType.MOBILE, dnsPrimary = "9.9.9.9", dnsSecondary = "149.112.112.112", dnsFilterMode = DnsFilterMode.PROFESSIONAL, encryptionLevel = EncryptionLevel.MAXIMUM, excludedApps = emptyList()),
            ConnectionPreset("office", "Рабочая сеть", ConnectionType.WORK, dnsPrimary = "8.8.8.8", dnsSecondary = "8.8.4.4", dnsFilterMode = DnsFilterMode.CLEAN, encryptionLevel = EncryptionLevel.HARD, excludedApps = emptyList())
        )
    }
}
