/*
 * Rebuilds a Profile from any kotlinx.serialization format by reading its 71 elements, numbered 0
 * through 70, out of one structure. The nested serializer opens the structure and then takes one
 * of two paths. If the decoder promises every element in index order, it reads them straight
 * through. Otherwise it loops over whatever indexes the decoder reports, in any order. Each
 * element read sets one bit in one of three Int masks, and those masks go with the decoded values
 * into a Profile constructor.
 */
package io.sellanor.sellanor

import android.os.Parcelable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.internal.GeneratedSerializer

@Serializable
class Profile : Parcelable {
    /**
     * Holds state that every deserialize call shares, so the per-index child serializers are kept
     * here rather than rebuilt on each decode.
     */
    companion object {
        /**
         * Indexed by element number, so serializers[i] handles element i. Each entry is a Lazy, so
         * its serializer is built only when .value is first read. Entries are typed
         * KSerializer<Any>, which is why each result taken from them is cast back to the field's
         * own type. Elements 1 and 3 do not read this array because they use Server.serializer()
         * and String.serializer() directly.
         */
        private val childSerializers: Array<Lazy<KSerializer<Any>>>
    }

    /**
     * DeprecationLevel.HIDDEN stops Kotlin source from resolving this object by name. The object
     * still exists at runtime as Profile's GeneratedSerializer, and the framework uses it from
     * there.
     */
    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        level = DeprecationLevel.HIDDEN
    )
    /**
     * A singleton that keeps no state of its own between calls: each deserialize call holds its
     * progress in local variables, so nothing carries over from one decode to the next.
     */
    object `$serializer` : GeneratedSerializer<Profile> {
        /**
         * Describes the 71 elements by position. Every element read in both branches passes it in,
         * and the indexes that decodeElementIndex returns are positions in this descriptor.
         */
        override val descriptor: SerialDescriptor

        /**
         * Returns a Profile built from one decoded structure. Each value starts at null, false or
         * 0 and is overwritten when its element arrives. An element the input leaves out keeps
         * that starting value and leaves its mask bit clear. The structure is ended before the
         * constructor runs. An exception from a read, a cast or an unknown index passes straight
         * out of this method.
         */
        override fun deserialize(decoder: Decoder): Profile {
            // Read once into a local that shadows the property, so every element call below and
            // endStructure use the same descriptor instance.
            val descriptor = this.descriptor
            // All element reads go through this composite decoder, and they must all happen before
            // endStructure is called with the same descriptor.
            val compositeDecoder = decoder.beginStructure(descriptor)
            // Local alias of the companion's lazy array. An entry is still built only when its
            // .value is first read inside one of the branches.
            val serializers = childSerializers
            // Bit masks of the elements that were read: seen0 covers 0-31, seen1 32-63, seen2 64-70.
            var seen0 = 0
            var seen1 = 0
            var seen2 = 0
            // Reference-typed results start as null. In the index loop, each one is also handed
            // back to the decoder as previousValue if the same element shows up again.
            var string0: String? = null
            var server: Server? = null
            // Booleans and Ints start at false and 0, and an omitted primitive element is passed
            // on with that value. Only the mask bit separates a missing element from a real false
            // or 0.
            var flag2 = false
            var string3: String? = null
            var list4: List<*>? = null
            var string5: String? = null
            var flag6 = false
            var flag7 = false
            var flag8 = false
            var flag9 = false
            var smartRoutingMode: SmartRoutingMode? = null
            var flag11 = false
            var dpiMode: DpiMode? = null
            var list13: List<*>? = null
            var list14: List<*>? = null
            var encryptionLevel: EncryptionLevel? = null
            var dnsFilterMode: DnsFilterMode? = null
            var list17: List<*>? = null
            var list18: List<*>? = null
            var list19: List<*>? = null
            var list20: List<*>? = null
            var flag21 = false
            var flag22 = false
            var string23: String? = null
            var themeMode: ThemeMode? = null
            var ipPreference: IpPreference? = null
            var corePreference: CorePreference? = null
            var map27: Map<*, *>? = null
            var flag28 = false
            var flag29 = false
            var routingMode: RoutingMode? = null
            var flag31 = false
            var pingMethod: PingMethod? = null
            var int33 = 0
            var flag34 = false
            var int35 = 0
            var flag36 = false
            var autoStartMode: AutoStartMode? = null
            var list38: List<*>? = null
            var flag39 = false
            var flag40 = false
            var flag41 = false
            var actionButtonsPlacement: ActionButtonsPlacement? = null
            var flag43 = false
            var flag44 = false
            var uiFontScale: UiFontScale? = null
            var uiFontFamily: UiFontFamily? = null
            var int47 = 0
            var flag48 = false
            var flag49 = false
            var string50: String? = null
            var flag51 = false
            var string52: String? = null
            var flag53 = false
            var flag54 = false
            var trafficGhostingMode: TrafficGhostingMode? = null
            var flag56 = false
            var performanceMode: PerformanceMode? = null
            var flag58 = false
            var string59: String? = null
            var string60: String? = null
            var flag61 = false
            var flag62 = false
            var flag63 = false
            var flag64 = false
            var transportPreference: TransportPreference? = null
            var flag66 = false
            var flag67 = false
            var flag68 = false
            var flag69 = false
            var map70: Map<*, *>? = null
            // When decodeSequentially() returns true, the format guarantees that every element
            // arrives in declaration order with none skipped. Indexes 0 through 70 are then read
            // in a fixed run without asking the decoder for the next index.
            if (compositeDecoder.decodeSequentially()) {
                // Element 0 is a non-null String. decodeStringElement has no null case, unlike the
                // nullable String read for element 3.
                string0 = compositeDecoder.decodeStringElement(descriptor, 0)
                // Element 1 may decode to null, which is stored as is. previousValue is null on
                // this path because nothing has been read yet.
                server = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, Server.serializer(), null)
                flag2 = compositeDecoder.decodeBooleanElement(descriptor, 2)
                // Element 3 is read through String.serializer() with the nullable call rather than
                // decodeStringElement, so a null in the input stays null.
                string3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), null)
                // List elements come back typed Any from the lazy serializer. The cast to List<*>
                // checks only the outer type, because the element types are erased at runtime.
                list4 = compositeDecoder.decodeSerializableElement(descriptor, 4, serializers[4].value, null) as List<*>
                string5 = compositeDecoder.decodeStringElement(descriptor, 5)
                flag6 = compositeDecoder.decodeBooleanElement(descriptor, 6)
                flag7 = compositeDecoder.decodeBooleanElement(descriptor, 7)
                flag8 = compositeDecoder.decodeBooleanElement(descriptor, 8)
                flag9 = compositeDecoder.decodeBooleanElement(descriptor, 9)
                // Enum-like and other object elements use a non-null cast. A null result, or a
                // value of another type, makes the cast throw here, so that value never reaches
                // the constructor.
                smartRoutingMode = compositeDecoder.decodeSerializableElement(descriptor, 10,
                    serializers[10].value, null) as SmartRoutingMode
                flag11 = compositeDecoder.decodeBooleanElement(descriptor, 11)
                dpiMode = compositeDecoder.decodeSerializableElement(descriptor, 12,
                    serializers[12].value, null) as DpiMode
                list13 = compositeDecoder.decodeSerializableElement(descriptor, 13,
                    serializers[13].value, null) as List<*>
                list14 = compositeDecoder.decodeSerializableElement(descriptor, 14,
                    serializers[14].value, null) as List<*>
                encryptionLevel = compositeDecoder.decodeSerializableElement(descriptor, 15,
                    serializers[15].value, null) as EncryptionLevel
                dnsFilterMode = compositeDecoder.decodeSerializableElement(descriptor, 16,
                    serializers[16].value, null) as DnsFilterMode
                list17 = compositeDecoder.decodeSerializableElement(descriptor, 17,
                    serializers[17].value, null) as List<*>
                list18 = compositeDecoder.decodeSerializableElement(descriptor, 18,
                    serializers[18].value, null) as List<*>
                list19 = compositeDecoder.decodeSerializableElement(descriptor, 19,
                    serializers[19].value, null) as List<*>
                list20 = compositeDecoder.decodeSerializableElement(descriptor, 20,
                    serializers[20].value, null) as List<*>
                flag21 = compositeDecoder.decodeBooleanElement(descriptor, 21)
                flag22 = compositeDecoder.decodeBooleanElement(descriptor, 22)
                string23 = compositeDecoder.decodeStringElement(descriptor, 23)
                themeMode = compositeDecoder.decodeSerializableElement(descriptor, 24,
                    serializers[24].value, null) as ThemeMode
                ipPreference = compositeDecoder.decodeSerializableElement(descriptor, 25,
                    serializers[25].value, null) as IpPreference
                corePreference = compositeDecoder.decodeSerializableElement(descriptor, 26,
                    serializers[26].value, null) as CorePreference
                // Map elements are cast to Map<*, *>. As with the lists, the cast does not check
                // key or value types.
                map27 = compositeDecoder.decodeSerializableElement(descriptor, 27,
                    serializers[27].value, null) as Map<*, *>
                flag28 = compositeDecoder.decodeBooleanElement(descriptor, 28)
                flag29 = compositeDecoder.decodeBooleanElement(descriptor, 29)
                routingMode = compositeDecoder.decodeSerializableElement(descriptor, 30,
                    serializers[30].value, null) as RoutingMode
                flag31 = compositeDecoder.decodeBooleanElement(descriptor, 31)
                pingMethod = compositeDecoder.decodeSerializableElement(descriptor, 32,
                    serializers[32].value, null) as PingMethod
                // Int elements are taken exactly as decoded with no range check, so any Int the
                // input holds goes to the constructor.
                int33 = compositeDecoder.decodeIntElement(descriptor, 33)
                flag34 = compositeDecoder.decodeBooleanElement(descriptor, 34)
                int35 = compositeDecoder.decodeIntElement(descriptor, 35)
                flag36 = compositeDecoder.decodeBooleanElement(descriptor, 36)
                autoStartMode = compositeDecoder.decodeSerializableElement(descriptor, 37,
                    serializers[37].value, null) as AutoStartMode
                list38 = compositeDecoder.decodeSerializableElement(descriptor, 38,
                    serializers[38].value, null) as List<*>
                flag39 = compositeDecoder.decodeBooleanElement(descriptor, 39)
                flag40 = compositeDecoder.decodeBooleanElement(descriptor, 40)
                flag41 = compositeDecoder.decodeBooleanElement(descriptor, 41)
                actionButtonsPlacement = compositeDecoder.decodeSerializableElement(descriptor, 42,
                    serializers[42].value, null) as ActionButtonsPlacement
                flag43 = compositeDecoder.decodeBooleanElement(descriptor, 43)
                flag44 = compositeDecoder.decodeBooleanElement(descriptor, 44)
                uiFontScale = compositeDecoder.decodeSerializableElement(descriptor, 45,
                    serializers[45].value, null) as UiFontScale
                uiFontFamily = compositeDecoder.decodeSerializableElement(descriptor, 46,
                    serializers[46].value, null) as UiFontFamily
                int47 = compositeDecoder.decodeIntElement(descriptor, 47)
                flag48 = compositeDecoder.decodeBooleanElement(descriptor, 48)
                flag49 = compositeDecoder.decodeBooleanElement(descriptor, 49)
                string50 = compositeDecoder.decodeStringElement(descriptor, 50)
                flag51 = compositeDecoder.decodeBooleanElement(descriptor, 51)
                string52 = compositeDecoder.decodeStringElement(descriptor, 52)
                flag53 = compositeDecoder.decodeBooleanElement(descriptor, 53)
                flag54 = compositeDecoder.decodeBooleanElement(descriptor, 54)
                trafficGhostingMode = compositeDecoder.decodeSerializableElement(descriptor, 55,
                    serializers[55].value, null) as TrafficGhostingMode
                flag56 = compositeDecoder.decodeBooleanElement(descriptor, 56)
                performanceMode = compositeDecoder.decodeSerializableElement(descriptor, 57,
                    serializers[57].value, null) as PerformanceMode
                flag58 = compositeDecoder.decodeBooleanElement(descriptor, 58)
                string59 = compositeDecoder.decodeStringElement(descriptor, 59)
                string60 = compositeDecoder.decodeStringElement(descriptor, 60)
                flag61 = compositeDecoder.decodeBooleanElement(descriptor, 61)
                flag62 = compositeDecoder.decodeBooleanElement(descriptor, 62)
                flag63 = compositeDecoder.decodeBooleanElement(descriptor, 63)
                flag64 = compositeDecoder.decodeBooleanElement(descriptor, 64)
                transportPreference = compositeDecoder.decodeSerializableElement(descriptor, 65,
                    serializers[65].value, null) as TransportPreference
                flag66 = compositeDecoder.decodeBooleanElement(descriptor, 66)
                flag67 = compositeDecoder.decodeBooleanElement(descriptor, 67)
                flag68 = compositeDecoder.decodeBooleanElement(descriptor, 68)
                flag69 = compositeDecoder.decodeBooleanElement(descriptor, 69)
                // Element 70 is the highest index. After it, the sequential path reads nothing
                // more and only sets the masks.
                map70 = compositeDecoder.decodeSerializableElement(descriptor, 70,
                    serializers[70].value, null) as Map<*, *>
                // Every element is present when decoding sequentially.
                seen0 = -1
                // Elements 64 through 70 are seven elements, so the mask is 2^7 - 1 = 127 = 0x7F,
                // which sets bits 0 to 6.
                seen2 = 127
                // -1 has all 32 bits set, which marks elements 32 through 63 as read, just as
                // seen0 does for 0 through 31.
                seen1 = -1
            } else {
                // On this path the format chooses the order. Each pass asks for the next index,
                // reads that one element and records its bit, until the decoder reports that it is
                // done.
                var reading = true
                while (reading) {
                    // The index picks both the local to fill and the mask bit. Element i sets bit
                    // i % 32 of seen0, seen1 or seen2, for i / 32 equal to 0, 1 or 2. For example,
                    // element 45 gives 45 / 32 = 1 and 45 % 32 = 13, so seen1 gets 1 shl 13 =
                    // 0x2000.
                    when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                        // DECODE_DONE is the normal exit from the loop. Any index not listed falls
                        // to the else branch and throws UnknownFieldException with that index.
                        // This includes indexes above 70 and negative codes other than
                        // DECODE_DONE.
                        CompositeDecoder.DECODE_DONE -> reading = false
                        0 -> {
                            // If an element arrives twice, it is read again and the new value
                            // overwrites the old one. Or-ing the same bit again leaves the mask
                            // unchanged.
                            string0 = compositeDecoder.decodeStringElement(descriptor, 0)
                            seen0 = seen0 or 0x1
                        }
                        1 -> {
                            // The current server value goes in as previousValue, so a repeated
                            // element 1 reaches the decoder together with what was read before.
                            server = compositeDecoder.decodeNullableSerializableElement(descriptor, 1,
                                Server.serializer(), server)
                            seen0 = seen0 or 0x2
                        }
                        2 -> {
                            flag2 = compositeDecoder.decodeBooleanElement(descriptor, 2)
                            seen0 = seen0 or 0x4
                        }
                        3 -> {
                            // Element 3 also passes its earlier value back. A null in the input
                            // replaces an earlier string with null.
                            string3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3,
                                String.serializer(), string3)
                            seen0 = seen0 or 0x8
                        }
                        4 -> {
                            // Passing list4 back as previousValue means the collection serializer
                            // gets whatever was decoded before, for formats that spread one list
                            // across several occurrences of element 4.
                            list4 = compositeDecoder.decodeSerializableElement(descriptor, 4,
                                serializers[4].value, list4) as List<*>
                            seen0 = seen0 or 0x10
                        }
                        5 -> {
                            string5 = compositeDecoder.decodeStringElement(descriptor, 5)
                            seen0 = seen0 or 0x20
                        }
                        6 -> {
                            flag6 = compositeDecoder.decodeBooleanElement(descriptor, 6)
                            seen0 = seen0 or 0x40
                        }
                        7 -> {
                            flag7 = compositeDecoder.decodeBooleanElement(descriptor, 7)
                            seen0 = seen0 or 0x80
                        }
                        8 -> {
                            flag8 = compositeDecoder.decodeBooleanElement(descriptor, 8)
                            seen0 = seen0 or 0x100
                        }
                        9 -> {
                            flag9 = compositeDecoder.decodeBooleanElement(descriptor, 9)
                            seen0 = seen0 or 0x200
                        }
                        10 -> {
                            smartRoutingMode = compositeDecoder.decodeSerializableElement(descriptor, 10,
                                serializers[10].value, smartRoutingMode) as SmartRoutingMode
                            seen0 = seen0 or 0x400
                        }
                        11 -> {
                            flag11 = compositeDecoder.decodeBooleanElement(descriptor, 11)
                            seen0 = seen0 or 0x800
                        }
                        12 -> {
                            dpiMode = compositeDecoder.decodeSerializableElement(descriptor, 12,
                                serializers[12].value, dpiMode) as DpiMode
                            seen0 = seen0 or 0x1000
                        }
                        13 -> {
                            list13 = compositeDecoder.decodeSerializableElement(descriptor, 13,
                                serializers[13].value, list13) as List<*>
                            seen0 = seen0 or 0x2000
                        }
                        14 -> {
                            list14 = compositeDecoder.decodeSerializableElement(descriptor, 14,
                                serializers[14].value, list14) as List<*>
                            seen0 = seen0 or 0x4000
                        }
                        15 -> {
                            encryptionLevel = compositeDecoder.decodeSerializableElement(descriptor, 15,
                                serializers[15].value, encryptionLevel) as EncryptionLevel
                            seen0 = seen0 or 0x8000
                        }
                        16 -> {
                            dnsFilterMode = compositeDecoder.decodeSerializableElement(descriptor, 16,
                                serializers[16].value, dnsFilterMode) as DnsFilterMode
                            seen0 = seen0 or 0x10000
                        }
                        17 -> {
                            list17 = compositeDecoder.decodeSerializableElement(descriptor, 17,
                                serializers[17].value, list17) as List<*>
                            seen0 = seen0 or 0x20000
                        }
                        18 -> {
                            list18 = compositeDecoder.decodeSerializableElement(descriptor, 18,
                                serializers[18].value, list18) as List<*>
                            seen0 = seen0 or 0x40000
                        }
                        19 -> {
                            list19 = compositeDecoder.decodeSerializableElement(descriptor, 19,
                                serializers[19].value, list19) as List<*>
                            seen0 = seen0 or 0x80000
                        }
                        20 -> {
                            list20 = compositeDecoder.decodeSerializableElement(descriptor, 20,
                                serializers[20].value, list20) as List<*>
                            seen0 = seen0 or 0x100000
                        }
                        21 -> {
                            flag21 = compositeDecoder.decodeBooleanElement(descriptor, 21)
                            seen0 = seen0 or 0x200000
                        }
                        22 -> {
                            flag22 = compositeDecoder.decodeBooleanElement(descriptor, 22)
                            seen0 = seen0 or 0x400000
                        }
                        23 -> {
                            string23 = compositeDecoder.decodeStringElement(descriptor, 23)
                            seen0 = seen0 or 0x800000
                        }
                        24 -> {
                            themeMode = compositeDecoder.decodeSerializableElement(descriptor, 24,
                                serializers[24].value, themeMode) as ThemeMode
                            seen0 = seen0 or 0x1000000
                        }
                        25 -> {
                            ipPreference = compositeDecoder.decodeSerializableElement(descriptor, 25,
                                serializers[25].value, ipPreference) as IpPreference
                            seen0 = seen0 or 0x2000000
                        }
                        26 -> {
                            corePreference = compositeDecoder.decodeSerializableElement(descriptor, 26,
                                serializers[26].value, corePreference) as CorePreference
                            seen0 = seen0 or 0x4000000
                        }
                        27 -> {
                            map27 = compositeDecoder.decodeSerializableElement(descriptor, 27,
                                serializers[27].value, map27) as Map<*, *>
                            seen0 = seen0 or 0x8000000
                        }
                        28 -> {
                            flag28 = compositeDecoder.decodeBooleanElement(descriptor, 28)
                            seen0 = seen0 or 0x10000000
                        }
                        29 -> {
                            flag29 = compositeDecoder.decodeBooleanElement(descriptor, 29)
                            seen0 = seen0 or 0x20000000
                        }
                        30 -> {
                            routingMode = compositeDecoder.decodeSerializableElement(descriptor, 30,
                                serializers[30].value, routingMode) as RoutingMode
                            seen0 = seen0 or 0x40000000
                        }
                        31 -> {
                            flag31 = compositeDecoder.decodeBooleanElement(descriptor, 31)
                            // Bit 31 is the Int sign bit, and 1 shl 31 equals Int.MIN_VALUE. The
                            // mask becomes negative once element 31 is read.
                            seen0 = seen0 or Int.MIN_VALUE
                        }
                        32 -> {
                            pingMethod = compositeDecoder.decodeSerializableElement(descriptor, 32,
                                serializers[32].value, pingMethod) as PingMethod
                            // Element 32 starts the second mask at bit 0, because 32 % 32 = 0. The
                            // same offset applies through element 63.
                            seen1 = seen1 or 0x1
                        }
                        33 -> {
                            int33 = compositeDecoder.decodeIntElement(descriptor, 33)
                            seen1 = seen1 or 0x2
                        }
                        34 -> {
                            flag34 = compositeDecoder.decodeBooleanElement(descriptor, 34)
                            seen1 = seen1 or 0x4
                        }
                        35 -> {
                            int35 = compositeDecoder.decodeIntElement(descriptor, 35)
                            seen1 = seen1 or 0x8
                        }
                        36 -> {
                            flag36 = compositeDecoder.decodeBooleanElement(descriptor, 36)
                            seen1 = seen1 or 0x10
                        }
                        37 -> {
                            autoStartMode = compositeDecoder.decodeSerializableElement(descriptor, 37,
                                serializers[37].value, autoStartMode) as AutoStartMode
                            seen1 = seen1 or 0x20
                        }
                        38 -> {
                            list38 = compositeDecoder.decodeSerializableElement(descriptor, 38,
                                serializers[38].value, list38) as List<*>
                            seen1 = seen1 or 0x40
                        }
                        39 -> {
                            flag39 = compositeDecoder.decodeBooleanElement(descriptor, 39)
                            seen1 = seen1 or 0x80
                        }
                        40 -> {
                            flag40 = compositeDecoder.decodeBooleanElement(descriptor, 40)
                            seen1 = seen1 or 0x100
                        }
                        41 -> {
                            flag41 = compositeDecoder.decodeBooleanElement(descriptor, 41)
                            seen1 = seen1 or 0x200
                        }
                        42 -> {
                            actionButtonsPlacement = compositeDecoder.decodeSerializableElement(descriptor, 42,
                                serializers[42].value, actionButtonsPlacement) as ActionButtonsPlacement
                            seen1 = seen1 or 0x400
                        }
                        43 -> {
                            flag43 = compositeDecoder.decodeBooleanElement(descriptor, 43)
                            seen1 = seen1 or 0x800
                        }
                        44 -> {
                            flag44 = compositeDecoder.decodeBooleanElement(descriptor, 44)
                            seen1 = seen1 or 0x1000
                        }
                        45 -> {
                            uiFontScale = compositeDecoder.decodeSerializableElement(descriptor, 45,
                                serializers[45].value, uiFontScale) as UiFontScale
                            seen1 = seen1 or 0x2000
                        }
                        46 -> {
                            uiFontFamily = compositeDecoder.decodeSerializableElement(descriptor, 46,
                                serializers[46].value, uiFontFamily) as UiFontFamily
                            seen1 = seen1 or 0x4000
                        }
                        47 -> {
                            int47 = compositeDecoder.decodeIntElement(descriptor, 47)
                            seen1 = seen1 or 0x8000
                        }
                        48 -> {
                            flag48 = compositeDecoder.decodeBooleanElement(descriptor, 48)
                            seen1 = seen1 or 0x10000
                        }
                        49 -> {
                            flag49 = compositeDecoder.decodeBooleanElement(descriptor, 49)
                            seen1 = seen1 or 0x20000
                        }
                        50 -> {
                            string50 = compositeDecoder.decodeStringElement(descriptor, 50)
                            seen1 = seen1 or 0x40000
                        }
                        51 -> {
                            flag51 = compositeDecoder.decodeBooleanElement(descriptor, 51)
                            seen1 = seen1 or 0x80000
                        }
                        52 -> {
                            string52 = compositeDecoder.decodeStringElement(descriptor, 52)
                            seen1 = seen1 or 0x100000
                        }
                        53 -> {
                            flag53 = compositeDecoder.decodeBooleanElement(descriptor, 53)
                            seen1 = seen1 or 0x200000
                        }
                        54 -> {
                            flag54 = compositeDecoder.decodeBooleanElement(descriptor, 54)
                            seen1 = seen1 or 0x400000
                        }
                        55 -> {
                            trafficGhostingMode = compositeDecoder.decodeSerializableElement(descriptor, 55,
                                serializers[55].value, trafficGhostingMode) as TrafficGhostingMode
                            seen1 = seen1 or 0x800000
                        }
                        56 -> {
                            flag56 = compositeDecoder.decodeBooleanElement(descriptor, 56)
                            seen1 = seen1 or 0x1000000
                        }
                        57 -> {
                            performanceMode = compositeDecoder.decodeSerializableElement(descriptor, 57,
                                serializers[57].value, performanceMode) as PerformanceMode
                            seen1 = seen1 or 0x2000000
                        }
                        58 -> {
                            flag58 = compositeDecoder.decodeBooleanElement(descriptor, 58)
                            seen1 = seen1 or 0x4000000
                        }
                        59 -> {
                            string59 = compositeDecoder.decodeStringElement(descriptor, 59)
                            seen1 = seen1 or 0x8000000
                        }
                        60 -> {
                            string60 = compositeDecoder.decodeStringElement(descriptor, 60)
                            seen1 = seen1 or 0x10000000
                        }
                        61 -> {
                            flag61 = compositeDecoder.decodeBooleanElement(descriptor, 61)
                            seen1 = seen1 or 0x20000000
                        }
                        62 -> {
                            flag62 = compositeDecoder.decodeBooleanElement(descriptor, 62)
                            seen1 = seen1 or 0x40000000
                        }
                        63 -> {
                            flag63 = compositeDecoder.decodeBooleanElement(descriptor, 63)
                            // Element 63 takes bit 31 of seen1, which is again the sign bit. Once
                            // all 32 of its elements are read, seen1 equals -1, the same value the
                            // sequential path sets.
                            seen1 = seen1 or Int.MIN_VALUE
                        }
                        64 -> {
                            flag64 = compositeDecoder.decodeBooleanElement(descriptor, 64)
                            // Element 64 starts the third mask. Only bits 0 to 6 are ever set in
                            // seen2, so its value stays between 0 and 127.
                            seen2 = seen2 or 0x1
                        }
                        65 -> {
                            transportPreference = compositeDecoder.decodeSerializableElement(descriptor, 65,
                                serializers[65].value, transportPreference) as TransportPreference
                            seen2 = seen2 or 0x2
                        }
                        66 -> {
                            flag66 = compositeDecoder.decodeBooleanElement(descriptor, 66)
                            seen2 = seen2 or 0x4
                        }
                        67 -> {
                            flag67 = compositeDecoder.decodeBooleanElement(descriptor, 67)
                            seen2 = seen2 or 0x8
                        }
                        68 -> {
                            flag68 = compositeDecoder.decodeBooleanElement(descriptor, 68)
                            seen2 = seen2 or 0x10
                        }
                        69 -> {
                            flag69 = compositeDecoder.decodeBooleanElement(descriptor, 69)
                            seen2 = seen2 or 0x20
                        }
                        70 -> {
                            map70 = compositeDecoder.decodeSerializableElement(descriptor, 70,
                                serializers[70].value, map70) as Map<*, *>
                            // Element 70 sets bit 6, which is 0x40. With elements 64 through 69
                            // also read, seen2 reaches 0x7F = 127, the value the sequential path
                            // uses.
                            seen2 = seen2 or 0x40
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            // Reached on both paths only after the last element has been read. Formats may use
            // this call to check or consume the end of the structure, so it comes before the
            // Profile is built.
            compositeDecoder.endStructure(descriptor)
            // Arguments follow descriptor order: the three masks first, then elements 0 through
            // 70, then a final null. Adding an element needs a new index, a new mask bit, a read
            // in both branches and a new argument in the matching position here.
            return Profile(seen0, seen1, seen2, string0, server, flag2, string3, list4, string5, flag6,
                flag7, flag8, flag9, smartRoutingMode, flag11,
                dpiMode, list13, list14, encryptionLevel, dnsFilterMode, list17, list18, list19, list20, flag21,
                flag22, string23, themeMode, ipPreference, corePreference, map27, flag28,
                flag29, routingMode, flag31, pingMethod, int33,
                flag34, int35, flag36, autoStartMode, list38,
                flag39, flag40, flag41, actionButtonsPlacement,
                flag43, flag44, uiFontScale, uiFontFamily, int47,
                flag48, flag49, string50, flag51, string52,
                flag53, flag54, trafficGhostingMode, flag56, performanceMode,
                flag58, string59, string60, flag61, flag62, flag63,
                flag64, transportPreference, flag66, flag67,
                flag68, flag69, map70, null)
        }
    }
}
