package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import kotlin.reflect.KClass

/**
 * Armazena instâncias de [ViewModel] associadas a um [ViewModelStore], encapsulando
 * a criação via [androidx.lifecycle.ViewModelProvider.Factory].
 */
internal class ViewModelProvider(
    private val store: ViewModelStore,
    private val factory: androidx.lifecycle.ViewModelProvider.Factory,
    private val defaultExtras: CreationExtras
) {
    private val lock = SynchronizedLock()

    /**
     * Retorna uma instância existente de [ViewModel] no [ViewModelStore] se houver,
     * caso contrário, cria uma nova instância com a fábrica, a armazena e a retorna.
     */
    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String = ViewModelKeys.defaultKey(modelClass)): T {
        // Garante que a lógica de consulta/criação/armazenamento seja atômica a partir
        // da perspectiva de outras threads, de modo que a mesma instância de ViewModel
        // seja retornada para duas consultas concorrentes.
        synchronized(lock) {
            // Generics are erased, so this cast never fails; the isInstance check below decides
            // reuse.
            @Suppress("UNCHECKED_CAST")
            val viewModel = store[key] as T?
            if (modelClass.isInstance(viewModel)) {
                // A reused instance is handed to onRequery, so such factories are told about every
                // repeat lookup.
                if (factory is androidx.lifecycle.ViewModelProvider.OnRequeryFactory) {
                    factory.onRequery(viewModel!!)
                }
            } else {
                // The extras copy the defaults and add the store key, so the factory can see which
                // key it is creating for.
                val creationExtras = MutableCreationExtras(defaultExtras).apply {
                    set(androidx.lifecycle.ViewModelProvider.VIEW_MODEL_KEY, key)
                }
                // A stored value of another class under the same key is replaced. Creation runs
                // inside the lock, so a slow factory holds up every lookup on this provider.
                return ViewModelCreator.createViewModel<T>(factory, modelClass, creationExtras).also{
                    store.put(key, it)
                }
            }
            return viewModel as T
        }
    }
}
