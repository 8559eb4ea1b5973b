package app.composition

/**
 * Localização de um objeto dentro dos grupos da composição.
 */
data class ObjectLocation(
    val group: Int,
    val dataOffset: Int?
)
