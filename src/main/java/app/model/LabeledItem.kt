/*
 * Holds a private name, description and integer order for one item.
 */
package app.model

class LabeledItem(private val name: String, private val description: String, private val order: Int) {
    
}
