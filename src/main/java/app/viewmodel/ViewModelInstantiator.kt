package app.viewmodel

import androidx.lifecycle.ViewModel

internal object ViewModelInstantiator {
    /**
     * Builds the ViewModel through its no-argument constructor.
     */
    fun <T : ViewModel> instantiate(modelClass: Class<T>): T = modelClass.getDeclaredConstructor().newInstance()
}
