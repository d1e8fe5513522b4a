/*
 * Parses a paywall configuration and logs each reported error. Shared atomic counters record runs,
 * errors per code and parser exceptions, and getValidationStats exposes them. After every run,
 * emitSummaryIfDue checks whether 50 more runs have passed since the last summary. If so, it logs
 * one line with the counters.
 */
package io.selrator.core.decode

import android.util.Log
import io.selrator.core.SelraTorLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the paywall configuration validator, logs every reported error and
 * keeps running counters that are periodically summarised in the log.
 */

object NormalizedToTyped {

  private val validationsRun = AtomicInteger(0)
  private val validationErrors = AtomicInteger(0)
  private val validatorThrows = AtomicInteger(0)
  private val errorsByCode = ConcurrentHashMap<String, AtomicInteger>()
  private const val SUMMARY_INTERVAL = 50
  private val lastSummaryAt = AtomicInteger(0)

  /**
   * Each counter is read on its own, so under concurrent runs the totals in one snapshot may come
   * from different moments.
   */
  fun getValidationStats(): DecodeValidationStats =
    DecodeValidationStats(
      validationsRun = validationsRun.get(),
      validationErrors = validationErrors.get(),
      validatorThrows = validatorThrows.get(),
      errorsByCode = errorsByCode.mapValues { it.value.get() },
    )

  fun resetValidationStats() {
    validationsRun.set(0)
    validationErrors.set(0)
    validatorThrows.set(0)
    errorsByCode.clear()
    // Clearing lastSummaryAt as well lets summaries restart counting from zero runs.
    lastSummaryAt.set(0)
  }

  private fun emitSummaryIfDue() {
    val runs = validationsRun.get()
    val last = lastSummaryAt.get()
    if (runs <= 0 || runs - last < SUMMARY_INTERVAL) return
    // The compare-and-set lets only one thread log for a given window. For example, with last=50
    // and runs=100, the winner sets 100, and a run at 120 then skips because the gap is 20.
    if (!lastSummaryAt.compareAndSet(last, runs)) return
    val codes = errorsByCode.mapValues { it.value.get() }
    Log.i(
      "SelraTor/Decode",
      "[stats] validationsRun=$runs errors=${validationErrors.get()} throws=${validatorThrows.get()} codes=$codes",
    )
  }

  fun validateAndLog(jsonString: String): PaywallDecodeResult {
    // The run is counted before parsing, so runs that throw still count.
    validationsRun.incrementAndGet()
    val result = try {
      PaywallConfigurationDecoder.parsePaywallConfiguration(jsonString)
    } catch (e: Exception) {
      validatorThrows.incrementAndGet()
      SelraTorLogger.w("Decode", "[validator] threw: ${e.message}")
      emitSummaryIfDue()
      // A parser exception becomes an empty result and is not passed on to the caller.
      return PaywallDecodeResult(null, emptyList(), emptyList())
    }
    for (err in result.errors) {
      validationErrors.incrementAndGet()
      errorsByCode.computeIfAbsent(err.code) { AtomicInteger(0) }.incrementAndGet()
      SelraTorLogger.w("Decode", "[validator] ${err.path} [${err.code}] ${err.message}")
    }
    emitSummaryIfDue()
    return result
  }

}
