package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Fábrica padrão que instancia ViewModels a partir da classe.
 */
internal object DefaultViewModelFactory : ViewModelProvider.Factory {
    /**
     * The extras are ignored; the instance is built from the Java class alone by
     * ViewModelInstantiator.
     */
    override fun <VM : ViewModel> create(modelClass: KClass<VM>, extras: CreationExtras): VM {
        return ViewModelInstantiator.instantiate(modelClass.java)
    }
}
