/*
 * Turns two or three date bytes into a Date, reading each byte's hex digits as a decimal number:
 * the year is 2000 plus the first byte, the month is the second byte, and the day is the third
 * byte if present, else the month's last day. Any other length, or null bytes, gives a null date,
 * and the Date is computed once, on the first read of expiryDate.
 */
package com.s.dy

import com.sdk.bytes.ByteUtils
import com.sdk.secure.SecureBytes
import com.sdk.util.HexUtils
import com.s.util.LazyFactory
import java.util.Calendar
import java.util.Date

class ExpiryDate(
    private val bytes: ByteArray?
) : SecureBytes {

    private val yearIndex = 0
    private val monthIndex = 1
    val dayIndex = 2
    private val baseYear = 2000
    private val lengthWithDay = 3
    private val lengthWithoutDay = 2
    private val monthOffset = 1

    // Three bytes carry the day, two bytes mean the last day of the month
    private val expiry: Lazy<Date?> = LazyFactory.create {
        val length = bytes?.size
        val calendar: Calendar? = when (length) {
            lengthWithDay -> createCalendar().apply {
                set(
                    Calendar.DAY_OF_MONTH,
                    HexUtils.toHex(bytes!![dayIndex]).toInt()
                )
            }
            lengthWithoutDay -> createCalendar().apply {
                set(
                    Calendar.DAY_OF_MONTH,
                    getActualMaximum(Calendar.DAY_OF_MONTH)
                )
            }
            else -> null
        }
        calendar?.time
    }

    /**
     * @param year last 2 digits, e.g. 21 for 2021
     * @param month number from 1 to 12
     */
    constructor(year: Int, month: Int) : this(HexUtils.fromHex(String.format("%02d%02d", year, month)))

    /**
     * Needs non-null bytes with at least two entries, and fields it doesn't set keep the current
     * time's values; e.g. bytes 0x25 0x07 give year 2025 and Calendar.MONTH 6.
     */
    fun createCalendar(): Calendar {
        return Calendar.getInstance().apply {
            set(Calendar.YEAR, baseYear + HexUtils.toHex(bytes!![yearIndex]).toInt())
            set(Calendar.MONTH, HexUtils.toHex(bytes!![monthIndex]).toInt() - monthOffset)
        }
    }

    override fun toByteArray(): ByteArray {
        return bytes?.copyOf() ?: return ByteArray(0)
    }

    val expiryDate: Date?
        get() = expiry.value

    /**
     * Reading expiryDate here computes it if needed, then sets that cached Date to the epoch
     * before the source bytes go to ByteUtils.wipe.
     */
    override fun clear() {
        expiryDate?.time = 0L
        bytes?.let { ByteUtils.wipe(it) }
    }
}
