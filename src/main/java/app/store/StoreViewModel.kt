package app.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Base class for ViewModels that keep their UI state in a state flow and change it through [reduce].
 */
abstract class StoreViewModel : ViewModel() {

    /** Supplies the initial UI state, used to seed the state flow. */
    abstract fun initialState(): Any

    /** Backing state flow holding the current UI state, seeded from [initialState]. */
    private val mutableState: MutableStateFlow<Any> = MutableStateFlow(initialState())

    /** Collects this flow in the ViewModel scope, so it is cancelled when the ViewModel is cleared. */
    fun <T> Flow<T>.collectIn(action: suspend (T) -> Unit) {
        // Each call starts a separate coroutine, so calling this twice on one flow runs action
        // twice for every value.
        onEach { action(it) }.launchIn(viewModelScope)
    }

    /** Replaces the state with the result of applying [reducer] to the current state. */
    fun reduce(reducer: (Any) -> Any) {
        val mutableState = this.mutableState
        // The reducer runs on the caller's thread. Collectors see no new emission when the result
        // equals the current state, because a StateFlow drops values equal to the one it holds.
        mutableState.value = reducer(mutableState.value)
    }

    /** Exposes the mutable state flow. */
    val state: MutableStateFlow<Any>
        get() = mutableState

    /** Exposes the state as a read-only flow. */
    val observeState: StateFlow<Any>
        get() = mutableState.asStateFlow()
}
