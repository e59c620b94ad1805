/*
 * Wraps a callback as a LiveData observer, and two adapters are equal when they hold the same
 * callback.
 */
package player

import androidx.lifecycle.Observer

class ObserverAdapter(private val callback: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = callback.invoke(value)
    override fun equals(other: Any?) = other is ObserverAdapter && callback == other.callback
    override fun hashCode() = callback.hashCode()
}
