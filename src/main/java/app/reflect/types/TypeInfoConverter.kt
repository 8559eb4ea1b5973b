/*
 * Converts a type descriptor into TypeInfo, recursing into generic arguments so nested
 * parameterized types keep their structure.
 */
package app.reflect.types

import app.reflect.descriptors.TypeDescriptor

fun TypeDescriptor.toTypeInfo(): TypeInfo {
    return when (this) {
        is TypeDescriptor.Named -> {
            // Only Generic named descriptors carry arguments; other named ones become Simple.
            if (this is TypeDescriptor.Named.Generic) {
                TypeInfo.Parameterized(
                    classifier.jClass,
                    isNullable,
                    introspection,
                    arguments.map { it.toTypeInfo() }
                )
            } else {
                TypeInfo.Simple(classifier.jClass, isNullable, introspection)
            }
        }

        TypeDescriptor.Star -> TypeInfo.StarType
    }
}
