package app.reflect.descriptors

/**
 * What is known of a type's members beyond its class; nothing reads a member of it yet.
 */
interface Introspection
