/*
 * Formats a date as six digits, two each for year, month and day, using a new formatter on each
 * call and the default time zone.
 */
package com.s.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class DateUtil {
    @NotNull
    public static final String formatDate(@NotNull Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.US);
        return formatter.format(date);
    }
}
