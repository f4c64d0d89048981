package util

/**
 * Byte array helpers for the update packet builders.
 */
object ByteArrayUtils {
    /**
     * Bytes from index from (inclusive) to index to (exclusive) of src.
     */
    fun sliceBytes(from: Int, to: Int, src: ByteArray): ByteArray = src.copyOfRange(from, to)
}
