package repository

import java.security.MessageDigest
import schedule.ProgramGuideSchedule

object ChannelRepository {
    /**
     * The guide slot last chosen on the program guide.
     */
    var selectedSchedule: ProgramGuideSchedule? = null

    /**
     * Equal spans give equal hashes.
     */
    fun spanHash(startsAtMillis: Long, endsAtMillis: Long): Long = 31 * startsAtMillis + endsAtMillis

    /**
     * Lowercase hex SHA-256 of the UTF-8 text, the form in which the account's parental PIN is kept.
     */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
