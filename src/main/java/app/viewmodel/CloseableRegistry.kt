/*
 * Stores AutoCloseable objects, keyed by string or unkeyed, until closeAll closes them together.
 * The map and set are accessed only while holding lock. isClosed is volatile and read without the
 * lock, so anything added after closeAll is closed immediately instead of stored.
 */
package app.viewmodel

/**
 * Registro de [AutoCloseable] com e sem chave, protegido por um lock próprio de cada registro.
 */
internal class CloseableRegistry {
    @Volatile
    private var isClosed = false
    private val lock = SynchronizedLock()
    private val keyedCloseables: MutableMap<String, AutoCloseable> = mutableMapOf()
    private val closeables: MutableSet<AutoCloseable> = mutableSetOf()

    fun addCloseable(key: String, closeable: AutoCloseable) {
        if (isClosed) {
            closeCloseable(closeable)
            return
        }
        // Fecha o valor anterior fora do lock.
        val oldValue = synchronized(lock) { keyedCloseables.put(key, closeable) }
        closeCloseable(oldValue)
    }

    fun closeAll() {
        if (isClosed) return

        // Set before taking the lock, so a concurrent addCloseable that sees it closes its
        // argument instead of storing it.
        isClosed = true
        synchronized(lock) {
            keyedCloseables.values.forEach { closeCloseable(it) }
            closeables.forEach { closeCloseable(it) }
            closeables.clear()
        }
    }

    fun getCloseable(key: String): AutoCloseable? {
        synchronized(lock) {
            return keyedCloseables[key]
        }
    }

    private fun closeCloseable(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            // Any Exception from close is rethrown wrapped in RuntimeException; a null argument is
            // skipped.
            throw RuntimeException(e)
        }
    }
}
