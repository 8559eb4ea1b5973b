// Stand-in for the Expo modules core (the host that loads these modules; not here): the queues a
// function can run on.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
