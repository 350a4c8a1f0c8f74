/*
 * Rule tests of the bus protocol: the 4-byte bus header and the answer check, config packet
 * headers, crc16 (CCITT check value, resume) and crc32 (against java.util.zip.CRC32, resume).
 */
import com.veltanix.sdk.product.essential.protocol.*
import java.util.zip.CRC32
import kotlin.test.*

class ProtocolTest {
    private fun hex(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun busHeaderPacksEachFieldInItsBitsAndReadsThemBack() {
        // The first byte holds the destination 0xA in its high nibble and the origin 2 in its low
        // nibble, giving 0xA2.
        val header = LibBusHeader(origin = 0x2, destination = 0xA, identifier = 0xC3, error = true, type = 0x45, size32 = 0xF0)
        // type sits above the error bit: (0x45 shl 1) or 1 = 0x8B
        assertContentEquals(hex(0xA2, 0xC3, 0x8B, 0xF0), header.toByteArray())
        assertEquals(header, LibBusHeader.fromByteArray(hex(0, 0) + header.toByteArray(), offset = 2))
        // An offset of 1 into four bytes leaves only three header bytes, so the call throws.
        assertFailsWith<IllegalArgumentException> { LibBusHeader.fromByteArray(hex(0, 0, 0, 0), offset = 1) }
    }

    @Test
    fun requestHeadersComeFromTheHostAndCountWordsAfterTheHeader() {
        // Requests come from host 1; a read has type 3 and size32 8 / 4 = 2.
        assertEquals(LibBusHeader(1, 2, 7, false, 3, 2), LibBusHeader.buildReadHeader(2, 7, configPacketSize = 8))
        // A write has type 1 and size32 (8 + 12) / 4 = 5.
        assertEquals(LibBusHeader(1, 3, 7, false, 1, 5), LibBusHeader.buildWriteHeader(3, 7, configPacketSize = 8, dataSize = 12))
    }

    @Test
    fun answerCheckRejectsEachFaultAndAcceptsTheAnswerTypes() {
        val write = LibBusHeader.buildWriteHeader(2, 7, 8, 4)
        val read = LibBusHeader.buildReadHeader(2, 7, 8)
        // A valid answer to either request comes from 2 to 1; each failing case breaks one field.
        fun answer(type: Int, error: Boolean = false, origin: Int = 2, destination: Int = 1, size32: Int = 3) =
            LibBusHeader(origin, destination, 7, error, type, size32)

        assertEquals("Response has error flag set", verifyResponseHeader(write, answer(2, error = true)))
        assertNotNull(verifyResponseHeader(write, answer(2, origin = 3)))
        assertNotNull(verifyResponseHeader(write, answer(2, destination = 3)))
        assertNotNull(verifyResponseHeader(write, answer(4)))
        // A read request answered with write type 2 is rejected.
        assertNotNull(verifyResponseHeader(read, answer(2)))
        // size32 2 is one word short of the 3 that a 16-byte answer needs.
        assertNotNull(verifyResponseHeader(read, answer(4, size32 = 2), expectedResponseSize = 16))

        // Answer types 2 and 5 are accepted for a write, and 4 and 6 for a read.
        for (type in listOf(2, 5)) assertNull(verifyResponseHeader(write, answer(type)))
        // (16 - 4) / 4 = 3 words
        for (type in listOf(4, 6)) assertNull(verifyResponseHeader(read, answer(type), expectedResponseSize = 16))
    }

    @Test
    fun configPacketHeadersCountWordsCarryTheDataCrcAndRoundTrip() {
        // 18 data bytes divide down to 4 words, and a read carries a zero crc.
        assertEquals(ConfigPacketHeader(4, 3, 4, 0), ConfigPacketHeader.buildReadPacket(4, 3, dataSizeBytes = 18))

        val data = "12345678".toByteArray()
        val crc = crc16(data)
        val write = ConfigPacketHeader.buildWritePacket(0x1234, 0xFFFE, data)
        assertEquals(ConfigPacketHeader(0x1234, 0xFFFE, 2, crc), write)
        // The fields are written little-endian: address, then value, then word count 2 for 8
        // bytes, then the crc low byte first.
        assertContentEquals(hex(0x34, 0x12, 0xFE, 0xFF, 2, 0, crc and 0xFF, crc shr 8), write.toByteArray())
        assertEquals(write, ConfigPacketHeader.fromByteArray(hex(9) + write.toByteArray(), offset = 1))
    }

    @Test
    fun crc16GivesTheCcittCheckValueAndResumesFromAPreviousResult() {
        val data = "123456789".toByteArray()
        // 0x29B1 is the published CRC-16/CCITT-FALSE check value for "123456789".
        assertEquals(0x29B1, crc16(data))
        // Passing the first part's crc as initial continues over the rest and gives the same
        // result.
        assertEquals(0x29B1, crc16(data.copyOfRange(4, 9), initial = crc16(data.copyOfRange(0, 4))))
    }

    @Test
    fun crc32WithTheRegisterInvertedMatchesJavaCrc32AndResumesOverChunks() {
        val data = ByteArray(300) { (it * 7 + 3).toByte() }
        val reference = CRC32().apply { update(data) }.value
        // Seeding with 0xFFFFFFFF and inverting the result reproduces java.util.zip.CRC32, so
        // crc32 applies no final inversion of its own.
        assertEquals(reference, crc32(data, 0xFFFFFFFFL) xor 0xFFFFFFFFL)

        val firstChunk = crc32(data.copyOfRange(0, 100))
        // Both resume forms, continuing from the first 100 bytes' crc, match a single pass over
        // all 300 bytes.
        assertEquals(crc32(data), crc32Incremental(data.copyOfRange(100, 300), firstChunk))
        assertEquals(crc32(data), crc32(data, 100, 200, firstChunk))
    }
}
