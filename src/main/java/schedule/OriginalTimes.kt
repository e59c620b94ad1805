package schedule

/**
 * The program's own start and end (epoch millis), before its slot is cut to the guide's window.
 */
data class OriginalTimes(val startsAtMillis: Long, val endsAtMillis: Long)
