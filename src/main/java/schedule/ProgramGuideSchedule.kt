package schedule

import repository.ChannelRepository

/**
 * Represents the timespan of a program in a channels program guide. The [program]
 * is optional as sometimes there is no program for a given timeslot. An example
 * first example:
 *
 *  ------------------------------------- TIME (Day Start -> Day End)
 *          |  Timeslot 1  |  Weeds       |    Timeslot 3
 *  ------------------------------------- Program Guide
 *
 * In the example above there is no program on the guide for "Timeslot 1".
 * An another example is:
 *
 *  ------------------------------------- TIME (Day Start -> Day End)
 *  Weeds      |  Game of thrones  |  24 |    Timeslot 3
 *  ------------------------------------- Program Guide
 *
 * In the example above all timeslots have a corresponding [ProgramGuideSchedule]
 * instance assigned.
 */
data class ProgramGuideSchedule(
  val id: Long,
  val startsAtMillis: Long,
  val endsAtMillis: Long,
  val originalTimes: OriginalTimes,
  val isClickable: Boolean,
  /**
   * Holds the name of the program this timespan represents or null if no program for this timespan.
   */
  val displayTitle: String?,
  val program: Any?,
) {
  val isOnAir: Boolean
    get() {
      // Read from the wall clock on every access, so two reads of the same instance can differ.
      val nowMillis = System.currentTimeMillis()
      // Both bounds are inclusive, so a slot counts as on air at exactly its start and end
      // millisecond, and two slots sharing a boundary are both on air at that instant.
      return nowMillis <= endsAtMillis && startsAtMillis <= nowMillis
    }

  /**
   * Computed once from the two bounds when the instance is built; a copy with other times gets its
   * own value.
   */
  val timeSpanHash = ChannelRepository.spanHash(startsAtMillis, endsAtMillis)

  // True when this timeslot has no program attached.
  val programMissing = program == null
}
