/*
 * Fetches a token through a repository built from the saved application id, a default config and a
 * resolved process id, and publishes the result as LiveData. A fetch starts on creation and on
 * each loadToken call, moving the shared state from Loading to Success.
 */
package app.superapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import pay.DefaultConfig
import jh.TokenRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pj.AppIdResolver

class SuperAppTokenViewModel(
    app: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(app) {

    // appId is read first, so a missing value fails before anything else is built
    private val repository: TokenRepository = TokenRepository(
                appId = requireNotNull(savedStateHandle.get<String>("APPLICATION_ID_KEY")),
                config = DefaultConfig(),
                procId = AppIdResolver(app).resolve(),
                ctx = app)

    private val mutableState = MutableLiveData<TokenState>(TokenState.Loading)
    val state: MutableLiveData<TokenState> = mutableState

    /**
     * Runs after the property initializers above, so repository and mutableState already exist
     * when the first fetch starts.
     */
    init { loadToken() }

    /** User or UI asks to (re)fetch the TokenState. */
    fun loadToken() {
        viewModelScope.launch {
            // Resetting to Loading lets a repeat call replace an earlier Success while the new
            // fetch runs.
            mutableState.value = TokenState.Loading

            // The fetch runs on the IO pool, then the coroutine resumes on viewModelScope's main
            // dispatcher, where setting value is allowed.
            val token = withContext(Dispatchers.IO) {
                repository.fetchToken()
            }
            mutableState.value = TokenState.Success(token)
        }
    }


}
