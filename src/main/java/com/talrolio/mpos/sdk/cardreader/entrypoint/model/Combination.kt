/*
 * Pairs a kernel ID with an AID. The companion exposes a default combination whose AID is a fixed
 * hex string and whose kernel ID is decoded at class initialisation. Decoding passes int pairs
 * through rounds whose key derivation, mixing and index step are methods looked up in MethodCache
 * and invoked reflectively through callHidden. The init block runs before defaultCombination is
 * initialised, so both fields are set when it is built.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.model

import com.shared.cipher.BlockState
import com.shared.reflect.MethodCache
import java.lang.reflect.Method

internal data class Combination(@JvmField val kernelID: String, @JvmField val aid: String) {
    /**
     * Caches the JVM maximum heap as an Int. The value is refreshed on the first call and then on
     * every 7451678th call, and every other call returns the cached value.
     */
    class CallCounter {
        private var maxMemory: Int = 0
        private var count = 0

        fun next(): Int {
            if (count++ % 7451678 == 0) maxMemory = Runtime.getRuntime().maxMemory().toInt()
            return maxMemory
        }
    }

    companion object Setup {
        /**
         * Each of the 18 entries is turned into a key by a resolved method. Sixteen keys serve the
         * rounds and two serve the final whitening.
         */
        private val keyTable = IntArray(18)
        private val kernelIdCall2: String
        private val aidCall2: String

        init {
            val kernel: String = decrypt(intArrayOf(1700910294, -2082770529), 2)

            kernelIdCall2 = kernel

            aidCall2 = "A0000001523010"
        }

        val defaultCombination =
            Combination(kernelID = kernelIdCall2, aid = aidCall2)

        // Invokes a method resolved at runtime and rethrows the underlying cause of any failure.
        private fun callHidden(resolve: () -> Any?, vararg args: Any?): Any? =
            try {
                (resolve() as Method).invoke(null, *args)
            } catch (e: Throwable) {
                // Reflective invocation wraps thrown exceptions, so the cause is rethrown instead,
                // falling back to e itself when there is no cause.
                throw e.cause ?: e
            }

        // Decodes a string constant stored as 16-round Feistel-encrypted blocks of two ints each.
        private fun decrypt(data: IntArray, length: Int): String {
            val state = BlockState()
            val block = CharArray(4)
            // Each int carries two 16-bit chars, so two ints give four chars. The length argument
            // then trims the result, and length 2 keeps the first two.
            val output = CharArray(data.size * 2)
            val keys = IntArray(keyTable.size) {
                callHidden({
                    MethodCache.get(374400526)
                        ?: MethodCache.load(41, 17708, '\u0000', 624966893, false, "q", arrayOf(Integer.TYPE))
                }, keyTable[it]) as Int
            }
            state.index = 0
            // Nothing in the loop body changes state.index directly. Progress relies on the final
            // resolved call, which receives the state.
            while (state.index < data.size) {
                val position = state.index
                block[0] = (data[position] shr 16).toChar()
                block[1] = data[position].toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                block[3] = data[position + 1].toChar()
                // Reassembles each 32-bit half from its high and low chars.
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                BlockState.toggleKeys(keys)
                for (round in 0 until 16) {
                    // The keyed left half is mixed, the resolved call's result becomes the new
                    // right half, and the old right half moves left.
                    state.left = state.left xor keys[round]
                    val mixed = BlockState.round(state.left)
                    val next = callHidden({
                        MethodCache.get(6503288)
                            ?: MethodCache.load(
                                30, 54368, '\u0000', 863232411, false, "v",
                                arrayOf(Any::class.java, Integer.TYPE, Any::class.java, Any::class.java)
                            )
                    }, state, mixed, state, state) as Int
                    state.left = state.right
                    state.right = next
                }
                // Reverses the last swap and whitens both halves with keys 16 and 17.
                val left = state.left
                state.left = state.right
                state.right = left xor keys[16]
                state.left = state.left xor keys[17]
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                BlockState.toggleKeys(keys)
                // Index counts ints and each int holds two chars. For example, index 2 writes
                // output positions 4 to 7.
                val offset = state.index * 2
                output[offset] = block[0]
                output[offset + 1] = block[1]
                output[offset + 2] = block[2]
                output[offset + 3] = block[3]
                callHidden({
                    MethodCache.get(-1451863866)
                        ?: MethodCache.load(
                            18, 63171, 33118.toChar(), -1704555995, false, "u",
                            arrayOf(Any::class.java, Any::class.java)
                        )
                }, state, state)
            }
            // Drops trailing chars beyond the requested length.
            return String(output, 0, length)
        }
    }
}
