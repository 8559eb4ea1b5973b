package app.viewmodel

import kotlin.reflect.KClass

internal object ViewModelKeys {
    private const val DEFAULT_KEY = "androidx.lifecycle.ViewModelProvider.DefaultKey"

    /**
     * The key a ViewModel is stored under when none is given: one per class. Local and anonymous
     * classes have no canonical name and cannot be stored by default.
     */
    fun <T : Any> defaultKey(modelClass: KClass<T>): String {
        val name = requireNotNull(modelClass.java.canonicalName) {
            "Local and anonymous classes can not be ViewModels"
        }
        return "$DEFAULT_KEY:$name"
    }
}
