package app.viewmodel

import androidx.lifecycle.ViewModel

internal object ViewModelInstantiator {
    /**
     * Builds the ViewModel through its public no-argument constructor.
     */
    fun <T : ViewModel> instantiate(modelClass: Class<T>): T {
        return try {
            modelClass.getDeclaredConstructor().newInstance()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        }
    }
}
