package com.syvinor.shake.internal.helpers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

/**
 * A value set on the main thread for the screens: an observer hears each value set after it
 * started observing, so a screen that opens later does not act on an earlier event.
 */
class ObservableValue<T> {

    private val data = MutableLiveData<Pair<Int, T>>()
    private var count = 0

    var value: T?
        get() = data.value?.second
        set(value) {
            data.value = ++count to value!!
        }

    fun observe(owner: LifecycleOwner, observer: (T) -> Unit) {
        val from = count
        data.observe(owner) { (number, value) -> if (number > from) observer(value) }
    }
}
