package app.reflect.descriptors

/**
 * A type as described for conversion: a named class (generic when it has arguments) or a star
 * projection.
 */
sealed interface TypeDescriptor {
    /** The class a named type stands for. */
    data class Classifier(val jClass: Class<*>)

    open class Named(
        val classifier: Classifier,
        val isNullable: Boolean,
        val introspection: Introspection?,
    ) : TypeDescriptor {
        /** arguments has one entry per type argument, in argument order. */
        class Generic(
            classifier: Classifier,
            isNullable: Boolean,
            introspection: Introspection?,
            val arguments: List<TypeDescriptor>,
        ) : Named(classifier, isNullable, introspection)
    }

    object Star : TypeDescriptor
}
