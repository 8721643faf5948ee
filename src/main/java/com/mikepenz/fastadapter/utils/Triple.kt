package com.mikepenz.fastadapter.utils

/**
 * The out variance lets Triple<Int, ...> be used where Triple<Number, ...> is expected.
 */
data class Triple<out T, out U, out V>(val first: T, val second: U, val third: V)
