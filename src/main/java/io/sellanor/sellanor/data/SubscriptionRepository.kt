/*
 * Keeps one process-wide subscription state in a StateFlow, mirrored to private SharedPreferences.
 * Each mutator takes the lock, loads stored values through ensureState when needed, builds a
 * modified copy and hands it to persist. persist publishes the new value and then writes it back
 * with a synchronous commit. A missing limit or expiry is stored as -1 and read back as null.
 */
package io.sellanor.sellanor.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SubscriptionRepository {

    private const val PREFS = "sellanor_subscription"
    private const val KEY_USED = "subscription_used_bytes"
    private const val KEY_LIMIT = "subscription_limit_bytes"
    private const val KEY_EXPIRY = "subscription_expiry_at"

    /**
     * Starts at the default value, which ensureState treats as not yet loaded.
     */
    private val _state = MutableStateFlow(SubscriptionState())
    val state: StateFlow<SubscriptionState> = _state.asStateFlow()
    private val lock = Any()

    fun refresh(context: Context) {
        synchronized(lock) {
            _state.value = read(context)
        }
    }

    fun recordUsage(context: Context, additionalBytes: Long) {
        // Zero or negative increments are ignored, so this call only ever raises usage.
        if (additionalBytes <= 0L) return
        synchronized(lock) {
            val current = ensureState(context)
            persist(context, current.copy(usedBytes = current.usedBytes + additionalBytes))
        }
    }

    fun setLimit(context: Context, limitBytes: Long?) {
        synchronized(lock) {
            val current = ensureState(context)
            // A non-positive limit clears the limit; for example 0 is stored as -1 and reads back
            // as null.
            persist(context, current.copy(limitBytes = limitBytes?.takeIf { it > 0L }))
        }
    }

    fun setExpiry(context: Context, expiryMillis: Long?) {
        synchronized(lock) {
            val current = ensureState(context)
            persist(context, current.copy(expiryAtMillis = expiryMillis?.takeIf { it > 0L }))
        }
    }

    fun applyRemoteInfo(context: Context, usedBytes: Long?, totalBytes: Long?, expiryMillis: Long?) {
        synchronized(lock) {
            val current = ensureState(context)
            var next = current
            // A null argument leaves its field untouched. Negative used or total values are
            // clamped to zero, so a remote total of 0 is kept as a zero limit, unlike setLimit.
            if (usedBytes != null) next = next.copy(usedBytes = usedBytes.coerceAtLeast(0L))
            if (totalBytes != null) next = next.copy(limitBytes = totalBytes.coerceAtLeast(0L))
            if (expiryMillis != null) {
                next = next.copy(expiryAtMillis = if (expiryMillis <= 0L) null else expiryMillis)
            }
            persist(context, next)
        }
    }

    // Loads from preferences while the in-memory state is still the default one.
    private fun ensureState(context: Context): SubscriptionState {
        // A stored state that equals the defaults also matches, so it is reread on every call. The
        // caller already holds the lock, and synchronized is reentrant, so refresh can take it
        // again.
        if (_state.value == SubscriptionState()) {
            refresh(context)
        }
        return _state.value
    }

    private fun read(context: Context): SubscriptionState {
        val prefs = prefs(context)
        return SubscriptionState(
            usedBytes = prefs.getLong(KEY_USED, 0L).coerceAtLeast(0L),
            limitBytes = prefs.getLong(KEY_LIMIT, -1L).takeIf { it >= 0L },
            expiryAtMillis = prefs.getLong(KEY_EXPIRY, -1L).takeIf { it > 0L }
        )
    }

    private fun persist(context: Context, state: SubscriptionState) {
        _state.value = state
        prefs(context)
            .edit()
            .putLong(KEY_USED, state.usedBytes.coerceAtLeast(0L))
            .putLong(KEY_LIMIT, state.limitBytes ?: -1L)
            .putLong(KEY_EXPIRY, state.expiryAtMillis ?: -1L)
            .commit()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
