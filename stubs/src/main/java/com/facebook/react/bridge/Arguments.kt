// Stand-in for the React Native bridge (part of the Expo/React Native host; not here): the map
// handed to JS as a headless task's data. Nothing here writes to it.
package com.facebook.react.bridge

interface WritableMap

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {}
}
