/*
 * Pairs a TypeInfo with a lazily computed Kotlin KType and renders the type as text.
 */
package app.reflect.types

import kotlin.reflect.KType

class TypeNode(
    val typeInfo: TypeInfo,
    private val kTypeProvider: () -> KType,
) {
    private var cachedKType: KType? = null

    val kType: KType
        get() {
            // The provider runs on first access; later reads return the cached KType.
            return cachedKType ?: run {
                kTypeProvider().also {
                    cachedKType = it
                }
            }
        }

    override fun toString(): String {
        val params = when (typeInfo) {
            is TypeInfo.Simple -> emptyList()
            is TypeInfo.Parameterized -> typeInfo.params.mapIndexed { index, p ->
                TypeNode(p) { kType.arguments[index].type!! }
            }
            TypeInfo.StarType -> emptyList()
        }

        val paramString = if (params.isEmpty()) "" else {
            params.joinToString(prefix = "<", postfix = ">") { it.toString() }
        }

        return "${typeInfo.jClass}$paramString${if (typeInfo.isNullable) "?" else ""}"
    }
}
