package listutils

import java.util.Collections

object ImmutableLists {
    fun <T> copyOf(list: List<T>): List<T> = Collections.unmodifiableList(ArrayList(list))
}
