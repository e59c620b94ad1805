package br.cdn.tv.br.stbnative.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Common {
    companion object {
        /**
         * Parses a guide date such as "2026-12-16T14:30:00Z"; null or an unreadable text gives null.
         */
        fun getDateFromString(date: String?): Date? {
            if (date == null) return null
            return try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date)
            } catch (e: ParseException) {
                null
            }
        }
    }
}
