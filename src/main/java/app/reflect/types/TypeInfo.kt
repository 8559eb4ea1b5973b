/*
 * Models a resolved Java class type with its nullability and optional introspection data, as a
 * plain class, a class with type arguments, or a star projection.
 */
package app.reflect.types

import app.reflect.descriptors.Introspection

sealed interface TypeInfo {
    val jClass: Class<*>
    val isNullable: Boolean
    val introspection: Introspection?

    data class Simple(
        override val jClass: Class<*>,
        override val isNullable: Boolean,
        override val introspection: Introspection?,
    ) : TypeInfo

    data class Parameterized(
        override val jClass: Class<*>,
        override val isNullable: Boolean,
        override val introspection: Introspection?,
        val params: List<TypeInfo>,
    ) : TypeInfo

    /**
     * A star projection is treated as nullable Any with no introspection.
     */
    object StarType : TypeInfo {
        override val jClass = Any::class.java
        override val isNullable = true
        override val introspection = null
    }
}
