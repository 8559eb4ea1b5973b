package app.composition

import app.error.ErrorHandler
import app.transmitter.AudioTransmitter
import kotlin.coroutines.CoroutineContext

/**
 * Elemento de [CoroutineContext] que dá contexto de erro à composição a partir do [transmitter].
 *
 * Cada chamada de [handleException] repassa a exceção ao [ErrorReporter] junto com um bloco
 * que obtém o erro do nó a partir do [transmitter].
 */
class CompositionErrorElement(
    private val transmitter: AudioTransmitter,
) : ErrorHandler, CompositionScope, CoroutineContext.Element {
    /**
     * The companion is the context key, so `context[CompositionErrorElement]` finds this element;
     * the name only shows in toString.
     */
    companion object Key : CoroutineContext.Key<CompositionErrorElement> {
        override fun toString(): String = "CompositionErrorContext"
    }

    override val key: CoroutineContext.Key<*> get() = Key

    /**
     * The group argument is ignored; children and emptiness always come from the transmitter.
     */
    override fun children(group: Int?): List<Any?> = transmitter.children
    override val isEmpty: Boolean get() = transmitter.isEmpty

    /**
     * The result is whatever ErrorReporter.report returns; the node's error is read from the
     * transmitter inside the block it receives.
     */
    override fun handleException(throwable: Throwable, node: Any?): Boolean =
        ErrorReporter.report(throwable) { transmitter.errorOf(node) }
}
