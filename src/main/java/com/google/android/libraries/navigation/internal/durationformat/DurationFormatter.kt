/*
 * Formats times of day and trip durations for display, and sorts minute offsets into buckets.
 * formatDateTime keeps one date format holder in an atomic cache and reuses it until the context
 * no longer matches. formatDurationWithOptions splits a duration into days, hours and minutes,
 * then chooses plural resource keys by type. It passes them to buildSimplePart or buildPluralPart,
 * and both of those get their styled numbers from formatNumberPart. Number formats are kept per
 * thread and rebuilt only when the locale changes.
 */
package com.google.android.libraries.navigation.internal.durationformat

import android.content.Context
import android.content.res.Resources
import android.text.Spanned
import com.google.android.libraries.navigation.internal.logging.Logger
import com.google.android.libraries.navigation.internal.res.Plurals
import com.google.android.libraries.navigation.internal.res.Strings
import com.google.android.libraries.navigation.internal.timeconvert.JavaTimeConversions
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/** Formats times of day and durations as strings. */
class DurationFormatter {
    /**
     * All members are static; the caches below are shared by every caller on every thread.
     */
    public companion object {
        @JvmField
        val logger = Logger.forClassName("com.google.android.libraries.navigation.internal.gj.v")

        // Per-thread holder of a number format and the locale it was created for.
        private val scratchHolder = NumberFormatThreadLocal()

        // Cached date format holder used by formatDateTime().
        private val dateFormatCache = AtomicReference<DateFormatHolder>()

        @Deprecated("")
        @JvmStatic
        public fun formatShortTime(timestamp: Long, tZone: DateTimeZone): String {
            // The epoch value is read as seconds, not milliseconds, then placed in the Joda zone's
            // equivalent java.time zone.
            val zonedDateTime = Instant.ofEpochSecond(timestamp).atZone(ZoneId.of(tZone.id))
            val zoneIdStr = zonedDateTime.zone.id
            val jodaDateTime = DateTime(
                JavaTimeConversions.toJoda(zonedDateTime.toInstant()),
                if ("Z" == zoneIdStr) DateTimeZone.UTC else DateTimeZone.forID(zoneIdStr),
            )

            try {
                // The locale's short time style is tried first; an IllegalArgumentException from
                // it drops to the fixed "H:mm" pattern below.
                return DateTimeFormat.shortTime().print(jodaDateTime)
            } catch (e: IllegalArgumentException) {
                // Falls back to a fixed 24-hour pattern.
                return DateTimeFormat.forPattern("H:mm").print(jodaDateTime)
            }
        }

        /**
         * Returns a locale-dependent time of day string for the given epoch seconds in the system
         * default time zone.
         */
        @Deprecated("")
        @JvmStatic
        public fun formatTimeOfDay(context: Context, seconds: Long): String {
            // This uses the device's current default zone at call time, so the result changes if
            // the user changes zones.
            return formatDateTime(
                context,
                Instant.ofEpochSecond(seconds),
                ZoneId.systemDefault(),
            )
        }

        @JvmStatic
        public fun formatDateTime(
            context: Context,
            instant: Instant,
            zoneId: ZoneId,
        ): String {
            var dateFormat = dateFormatCache.get()
            // The cached holder is rebuilt whenever it is missing or no longer matches the given
            // context. Concurrent callers may each build one, and the last set wins.
            if (dateFormat == null || !dateFormat.matches(context)) {
                dateFormat = DateFormatHolder(context)
                dateFormatCache.set(dateFormat)
            }
            val localDateTime = instant.atZone(zoneId).toLocalDateTime()
            val timeZone = TimeZone.getTimeZone(zoneId)
            val format = dateFormat.dateFormat
            // The shared format is mutable: setting its time zone and formatting must happen under
            // one lock, so another thread cannot switch the zone in between.
            synchronized(format) {
                format.timeZone = timeZone
                val asInstant = localDateTime.atZone(zoneId).toInstant()
                return format.format(asInstant.toEpochMilli())
            }
        }

        @JvmStatic
        public fun durationsEqual(lhs: Duration, rhs: Duration): Boolean {
            // Both durations go through the same decomposition with type 1, so they are compared
            // at the same granularity.
            val lhsr = DurationComponents(lhs, 1)
            val rhsr = DurationComponents(rhs, 1)

            if (lhsr.days != rhsr.days) {
                return false
            }
            // Once a duration spans at least a day, minutes are ignored. For example, 1d 2h 5m
            // equals 1d 2h 40m, but 2h 5m does not equal 2h 40m.
            if (lhsr.days > 0) {
                return lhsr.hours == rhsr.hours
            }
            return lhsr.hours == rhsr.hours &&
                lhsr.minutes == rhsr.minutes
        }

        @JvmStatic
        public fun formatDuration(resources: Resources, duration: Duration, type: Int): Spanned? {
            return formatDurationWithOptions(resources, duration, type, null)
        }

        @JvmStatic
        public fun formatDurationWithOptions(
            resources: Resources,
            duration: Duration,
            type: Int,
            customClock: SpanFormatter.Style?,
        ): Spanned? {
            // Without a caller style, a fresh default style is built for each call.
            var clockOptions = customClock ?: SpanFormatter.Style().also { it.applyDefaults() }

            val durationComponents = DurationComponents(duration, type)
            val mf = SpanFormatter(resources)

            // Creates an empty text that is not used further.
            SpannableText("")

            // Pluralization keys depend on the type.
            var dayKey = Plurals.duration_days
            var hourKey = Plurals.duration_hours
            var minuteKey = Plurals.duration_minutes

            val locale = resources.configuration.locale

            val days = durationComponents.days
            val hours = durationComponents.hours
            val minutes = durationComponents.minutes

            // Types 1, 3, 4 and 5 select the short keys, and types 2 and 6 select the compact
            // keys. Any other type keeps the default keys set above.
            when (type - 1) {
                0, 2, 3, 4 -> {
                    dayKey = Plurals.duration_days_short
                    hourKey = Plurals.duration_hours_short
                    minuteKey = Plurals.duration_minutes_short
                }
                1, 5 -> {
                    dayKey = Plurals.duration_days_compact
                    hourKey = Plurals.duration_hours_compact
                    minuteKey = Plurals.duration_minutes_compact
                }
            }

            val result =
                if (days > 0) {
                    if (hours == 0) {
                        // Formatting singular
                        buildSimplePart(mf, clockOptions, locale, dayKey, days)
                    } else {
                        // Pluralizing both.
                        buildPluralPart(
                            mf,
                            clockOptions,
                            locale,
                            Strings.duration_days_and_hours,
                            dayKey,
                            days, hourKey,
                            hours,
                        )
                    }
                } else {
                    if (hours > 0) {
                        if (minutes == 0) {
                            // Formatting singular
                            buildSimplePart(mf, clockOptions, locale, hourKey, hours)
                        } else {
                            // Pluralizing both.
                            buildPluralPart(
                                mf,
                                clockOptions,
                                locale,
                                Strings.duration_hours_and_minutes,
                                hourKey,
                                hours, minuteKey,
                                minutes,
                            )
                        }
                    } else {
                        // Under an hour, only minutes are shown, and zero minutes still yields a
                        // minute string.
                        buildSimplePart(mf, clockOptions, locale, minuteKey, minutes)
                    }
                }
            return result.toSpanned()
        }

        private fun formatNumberPart(
            pattern: SpanFormatter,
            style: SpanFormatter.Style,
            locale: Locale,
            min: Int,
        ): SpannableText {
            // Each thread keeps its own holder, so the number format is never shared between
            // threads.
            val extra: NumberFormatHolder = scratchHolder.get() as NumberFormatHolder

            // The format is recreated only when the locale differs from the last one used on this
            // thread.
            if (locale != extra.locale) {
                extra.locale = locale
                extra.numberFormat = NumberFormat.getInstance(locale)
            }

            val numberString: String = extra.numberFormat.format(min.toLong())
            val textSpan: SpannableText = SpannableText(numberString)
            textSpan.setStyle(style)
            return textSpan
        }

        /**
         * Both numbers are formatted with the same style. Each is placed into its own quantity
         * string, chosen by that number, and the two results fill the joining string given by
         * differentiatingId.
         */
        private fun buildPluralPart(
            mockPattern: SpanFormatter,
            style: SpanFormatter.Style,
            locale: Locale,
            differentiatingId: Int,
            part1Id: Int,
            part1Num: Int,
            part2Id: Int,
            part2Num: Int,
        ): SpannableText {
            // Format both numbers first.
            val part1Numbers = arrayOf<Any>(formatNumberPart(mockPattern, style, locale, part1Num))
            val part2Number = formatNumberPart(mockPattern, style, locale, part2Num)

            // Insert each number into its quantity string.
            val plural = mockPattern.getQuantityString(part1Id, part1Num)
            plural.format(*part1Numbers)

            val singular = mockPattern.getQuantityString(part2Id, part2Num)
            singular.format(part2Number)

            // Combine both parts with the joining pattern.
            val differentiator = mockPattern.getString(differentiatingId)
            differentiator.format(plural, singular)
            return differentiator
        }

        private fun buildSimplePart(
            mockPattern: SpanFormatter,
            style: SpanFormatter.Style,
            locale: Locale,
            partId: Int,
            num: Int,
        ): SpannableText {
            val measurement =
                formatNumberPart(mockPattern, style, locale, num)
            // The quantity string is chosen by num, so the plural form matches the displayed
            // count.
            val pattern = mockPattern.getQuantityString(partId, num).toSpanned().toString()

            // For a pattern such as "%s min", substring(2) keeps " min", and 5 becomes "5 min".
            // The number keeps its style span and the suffix is appended as plain text.
            if (pattern.startsWith("%s ")) {
                // The pattern is "%s" followed by a unit suffix, so the suffix is appended directly.
                measurement.append(pattern.substring(2))
                return measurement
            }
            // Otherwise, the pattern may have a prefix or a more complex formulation such as
            // "x %s y" or "[prefix] %s [suffix]".
            val result = FormattedText(mockPattern, pattern)
            result.format(measurement)
            return result
        }

        @JvmStatic
        public fun getOffsetBucket(deltaInMinutes: Int, allowNegative: Boolean): Int {
            // Offsets under an hour either way always return bucket 2, whatever allowNegative is.
            if (Math.abs(deltaInMinutes) < 60) {
                return 2
            }

            // With negatives allowed, anything an hour or more below zero is 1, and anything an
            // hour or more above zero is 3.
            if (allowNegative) {
                if (deltaInMinutes < 0) {
                    return 1
                }

                return 3
            }

            // Without negatives, only drops of at least 180 minutes reach bucket 1. For example,
            // -120 returns 2 here, but 1 when negatives are allowed.
            if (deltaInMinutes < -179) {
                return 1
            }

            if (deltaInMinutes > 0) {
                return 3
            }

            return 2
        }
    }
}
