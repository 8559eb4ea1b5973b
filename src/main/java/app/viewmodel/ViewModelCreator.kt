package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

internal object ViewModelCreator {
    fun <T : ViewModel> createViewModel(
        factory: ViewModelProvider.Factory,
        modelClass: KClass<T>,
        extras: CreationExtras
    ): T {
        // Tries create with KClass and extras, then Class and extras, then Class alone. Only
        // AbstractMethodError moves to the next variant; any other exception propagates.
        try {
            return factory.create(modelClass, extras)
        } catch (e: AbstractMethodError) {
            // A fábrica não implementa `create` com [KClass]: tenta a variante com [Class] e extras.
            return try {
                factory.create(modelClass.java, extras)
            } catch (e: AbstractMethodError) {
                // Também não implementa essa variante: usa a que recebe apenas a [Class].
                factory.create(modelClass.java)
            }
        }
    }
}
