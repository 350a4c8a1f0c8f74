/*
 * Stores user storage as a small JSON object with keys a, b and c inside a fixed 112-byte
 * zero-padded block, and reads it back by regex. Any field that cannot be found comes back null.
 */
package com.veltanix.sdk.product.essential.parsers

/**
 * Parse user storage from bytes
 * Extract string until null terminator
 * Parse JSON object
 * Return UserStorage with extracted values
 */
fun ByteArray.parseUserStorage(): UserStorage {
    // Extract string until null terminator
    val str = this.takeWhile { it != 0.toByte() }.toByteArray()
    // Reading stops at the first zero byte, which is the padding left by encodeUserStorage. A
    // block with no zero is read whole, and a leading zero gives all-null fields.
    if (str.isEmpty()) {
        return UserStorage(null, null, null)
    }

    return try {
        val jsonStr = str.decodeToString().trim()
        parseUserStorageJson(jsonStr)
    } catch (e: Exception) {
        UserStorage(null, null, null)
    }
}

/**
 * Encode user storage to bytes
 */
fun encodeUserStorage(storage: UserStorage): ByteArray {
    val json = buildString {
        append("{")
        val parts = mutableListOf<String>()
        
        parts.add("\"a\":${storage.accountId?.let { "\"$it\"" } ?: "null"}")
        parts.add("\"b\":${storage.signalType ?: "null"}")
        parts.add("\"c\":${storage.phaseName?.let { "\"$it\"" } ?: "null"}")
        
        append(parts.joinToString(","))
        append("}")
    }

    val bytes = json.toByteArray()
    val result = ByteArray(112)
    // For example, ("x", 2, null) gives {"a":"x","b":2,"c":null}, which is 24 bytes followed by 88
    // zeros. JSON longer than 112 bytes is cut at 112.
    bytes.copyInto(result, 0, 0, minOf(bytes.size, 112))
    return result
}

private fun parseUserStorageJson(json: String): UserStorage {
    var accountId: String? = null
    var signalType: Int? = null
    var phaseName: String? = null

    // Simple regex-based JSON field extraction
    val aMatch = Regex("\"a\"\\s*:\\s*\"([^\"]*?)\"").find(json)
    accountId = aMatch?.groupValues?.get(1)

    // Only unsigned digits match here, so a null, negative or too-large value leaves signalType
    // null. Keys a and c match only quoted values with no quotes inside.
    val bMatch = Regex("\"b\"\\s*:\\s*(\\d+)").find(json)
    signalType = bMatch?.groupValues?.get(1)?.toIntOrNull()

    val cMatch = Regex("\"c\"\\s*:\\s*\"([^\"]*?)\"").find(json)
    phaseName = cMatch?.groupValues?.get(1)

    return UserStorage(accountId, signalType, phaseName)
}
