/*
 * Each overload puts its flows into a list in parameter order and calls the kotlinx.coroutines
 * combine that takes an Iterable of flows. That version hands the latest values over as an
 * Array<Any?> whose index i holds the value of the i-th list entry. The elements are cast back to
 * their type parameters and passed to the typed transform, so callers keep a fully typed lambda.
 * Typed overloads exist for 6, 8, 9, 10, 11 and 14 flows.
 */
package midanix.ridemeter.screens.base.helper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/*
 * combine for more flows than kotlinx.coroutines offers typed overloads for (it stops at five).
 * Each emits the transform of the latest value of every flow, once all of them have emitted.
 */

@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  flow3: Flow<T3>,
  flow4: Flow<T4>,
  flow5: Flow<T5>,
  flow6: Flow<T6>,
  transform: suspend (T1, T2, T3, T4, T5, T6) -> R,
): Flow<R> = combine(listOf(flow1, flow2, flow3, flow4, flow5, flow6)) { values: Array<Any?> ->
  transform(
    values[0] as T1,
    values[1] as T2,
    values[2] as T3,
    values[3] as T4,
    values[4] as T5,
    values[5] as T6,
  )
}

/**
 * The casts are unchecked because T1 to T8 are erased at runtime, so `as T7` checks nothing. They
 * are correct only because values[i] comes from list entry i, which is flow i+1; for example,
 * values[6] is flow7's latest item. If the list order and the indices drift apart, a wrong value
 * is passed and fails only where it is later used.
 */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, T7, T8, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  flow3: Flow<T3>,
  flow4: Flow<T4>,
  flow5: Flow<T5>,
  flow6: Flow<T6>,
  flow7: Flow<T7>,
  flow8: Flow<T8>,
  transform: suspend (T1, T2, T3, T4, T5, T6, T7, T8) -> R,
): Flow<R> = combine(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8)) { values: Array<Any?> ->
  transform(
    values[0] as T1,
    values[1] as T2,
    values[2] as T3,
    values[3] as T4,
    values[4] as T5,
    values[5] as T6,
    values[6] as T7,
    values[7] as T8,
  )
}

/**
 * This overload follows the same pattern for nine flows, and the list position and array index
 * must stay in step; values[8] is flow9's latest value.
 */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  flow3: Flow<T3>,
  flow4: Flow<T4>,
  flow5: Flow<T5>,
  flow6: Flow<T6>,
  flow7: Flow<T7>,
  flow8: Flow<T8>,
  flow9: Flow<T9>,
  transform: suspend (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R,
): Flow<R> = combine(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9)) { values: Array<Any?> ->
  transform(
    values[0] as T1,
    values[1] as T2,
    values[2] as T3,
    values[3] as T4,
    values[4] as T5,
    values[5] as T6,
    values[6] as T7,
    values[7] as T8,
    values[8] as T9,
  )
}

/**
 * For ten flows, each value's index is one less than its flow's number, so values[9] belongs to
 * flow10.
 */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  flow3: Flow<T3>,
  flow4: Flow<T4>,
  flow5: Flow<T5>,
  flow6: Flow<T6>,
  flow7: Flow<T7>,
  flow8: Flow<T8>,
  flow9: Flow<T9>,
  flow10: Flow<T10>,
  transform: suspend (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R,
): Flow<R> = combine(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9, flow10)) { values: Array<Any?> ->
  transform(
    values[0] as T1,
    values[1] as T2,
    values[2] as T3,
    values[3] as T4,
    values[4] as T5,
    values[5] as T6,
    values[6] as T7,
    values[7] as T8,
    values[8] as T9,
    values[9] as T10,
  )
}

/**
 * This overload takes eleven flows, with values[10] read from flow11. If any of the eleven
 * completes without emitting, transform is never called.
 */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  flow3: Flow<T3>,
  flow4: Flow<T4>,
  flow5: Flow<T5>,
  flow6: Flow<T6>,
  flow7: Flow<T7>,
  flow8: Flow<T8>,
  flow9: Flow<T9>,
  flow10: Flow<T10>,
  flow11: Flow<T11>,
  transform: suspend (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11) -> R,
): Flow<R> = combine(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9, flow10, flow11)) { values: Array<Any?> ->
  transform(
    values[0] as T1,
    values[1] as T2,
    values[2] as T3,
    values[3] as T4,
    values[4] as T5,
    values[5] as T6,
    values[6] as T7,
    values[7] as T8,
    values[8] as T9,
    values[9] as T10,
    values[10] as T11,
  )
}

/**
 * For fourteen flows, the last cast, values[13] as T14, reads flow14. A new result is produced
 * whenever any of the fourteen emits after every one has a value.
 */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  flow3: Flow<T3>,
  flow4: Flow<T4>,
  flow5: Flow<T5>,
  flow6: Flow<T6>,
  flow7: Flow<T7>,
  flow8: Flow<T8>,
  flow9: Flow<T9>,
  flow10: Flow<T10>,
  flow11: Flow<T11>,
  flow12: Flow<T12>,
  flow13: Flow<T13>,
  flow14: Flow<T14>,
  transform: suspend (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14) -> R,
): Flow<R> = combine(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9, flow10, flow11, flow12, flow13, flow14)) { values: Array<Any?> ->
  transform(
    values[0] as T1,
    values[1] as T2,
    values[2] as T3,
    values[3] as T4,
    values[4] as T5,
    values[5] as T6,
    values[6] as T7,
    values[7] as T8,
    values[8] as T9,
    values[9] as T10,
    values[10] as T11,
    values[11] as T12,
    values[12] as T13,
    values[13] as T14,
  )
}
