/*
 * Holds a group's integer key with optional source file and function name.
 */
package app.composition

class GroupSourceInfo(
    val key: Int,
    val sourceFile: String? = null,
    val functionName: String? = null
)
