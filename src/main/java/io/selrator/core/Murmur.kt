/*
 * Hashes strings with 32-bit MurmurHash3 over their UTF-8 bytes and reduces the result to one of
 * 1000 user buckets. `userSeedBucket` is the entry point: it hashes the app user id with seed 0
 * and takes the result modulo 1000. The object holds no state, so equal ids always map to the same
 * bucket.
 */
package io.selrator.core

import kotlin.text.Charsets

/**
 * MurmurHash3 implementation for deterministic hashing.
 *
 * Used for assigning users to buckets in a way that is:
 * - Deterministic: same user always hashes to same value
 * - Fast: O(n) in key length
 *
 * This is a pure Kotlin implementation of MurmurHash3 x86 32-bit.
 */
object Murmur {
    private const val USER_SEED_MODULUS = 1000L

    /**
     * Computes MurmurHash3 (x86 32-bit variant) of a string.
     *
     * @param key The string to hash
     * @param seed The seed value (default 0)
     * @return The 32-bit hash as an unsigned Long (0 to 2^32-1)
     */
    fun murmurhash3(key: String, seed: Int = 0): Long {
        // Hashing runs over encoded bytes, so a non-ASCII character such as "é" contributes two
        // bytes.
        val data = key.toByteArray(Charsets.UTF_8)
        var h1 = seed

        val c1 = 0xcc9e2d51.toInt()
        val c2 = 0x1b873593

        // Body - process 4-byte chunks
        val nblocks = data.size / 4
        for (i in 0 until nblocks) {
            // Bytes are joined little-endian; `and 0xff` removes the sign extension of Kotlin's
            // signed `Byte`, so a byte of -1 contributes 0xFF and not 0xFFFFFFFF.
            var k1 = (data[i * 4].toInt() and 0xff) or
                    ((data[i * 4 + 1].toInt() and 0xff) shl 8) or
                    ((data[i * 4 + 2].toInt() and 0xff) shl 16) or
                    ((data[i * 4 + 3].toInt() and 0xff) shl 24)

            // Int multiplication wraps modulo 2^32, which the hash depends on.
            k1 = k1 * c1
            // This is a rotate-left by 15; `ushr` fills with zeros so the sign bit does not
            // spread.
            k1 = (k1 shl 15) or (k1 ushr 17)
            k1 = k1 * c2

            h1 = h1 xor k1
            h1 = (h1 shl 13) or (h1 ushr 19)
            h1 = h1 * 5 + 0xe6546b64.toInt()
        }

        // Tail - process remaining bytes
        var k1 = 0
        val tail = nblocks * 4
        // `size and 3` equals `size % 4`; for a 7-byte key, one block is read and the tail holds
        // bytes 4 to 6. Each branch repeats the lower bytes because `when` does not fall through.
        when (data.size and 3) {
            3 -> {
                k1 = k1 xor ((data[tail + 2].toInt() and 0xff) shl 16)
                k1 = k1 xor ((data[tail + 1].toInt() and 0xff) shl 8)
                k1 = k1 xor (data[tail].toInt() and 0xff)
                k1 = k1 * c1
                k1 = (k1 shl 15) or (k1 ushr 17)
                k1 = k1 * c2
                h1 = h1 xor k1
            }
            2 -> {
                k1 = k1 xor ((data[tail + 1].toInt() and 0xff) shl 8)
                k1 = k1 xor (data[tail].toInt() and 0xff)
                k1 = k1 * c1
                k1 = (k1 shl 15) or (k1 ushr 17)
                k1 = k1 * c2
                h1 = h1 xor k1
            }
            1 -> {
                k1 = k1 xor (data[tail].toInt() and 0xff)
                k1 = k1 * c1
                k1 = (k1 shl 15) or (k1 ushr 17)
                k1 = k1 * c2
                h1 = h1 xor k1
            }
        }

        // Finalization
        h1 = h1 xor data.size
        h1 = h1 xor (h1 ushr 16)
        h1 = h1 * 0x85ebca6b.toInt()
        h1 = h1 xor (h1 ushr 13)
        h1 = h1 * 0xc2b2ae35.toInt()
        // After this step, h1 is widened to Long and masked with 0xFFFFFFFF, so an Int of -1 is
        // returned as 4294967295, never as a negative value.
        h1 = h1 xor (h1 ushr 16)

        // Return as unsigned
        return h1.toLong() and 0xFFFFFFFFL
    }

    /**
     * Get the userSeed bucket (0-999) for a given appUserId.
     * If appUserId is null or empty, returns 0.
     *
     * @param appUserId The user's app-specific identifier
     * @return The userSeed bucket (0-999)
     */
    fun userSeedBucket(appUserId: String?): Int {
        // Null and empty ids skip hashing, so they all share bucket 0.
        if (appUserId.isNullOrEmpty()) {
            return 0
        }
        // The hash is non-negative, so the remainder is always between 0 and 999; a hash of
        // 4294967295 gives bucket 295.
        return (murmurhash3(appUserId) % USER_SEED_MODULUS).toInt()
    }
}
