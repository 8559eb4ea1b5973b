// Stand-in for React Native's headless JS tasks (part of the Expo/React Native host; not here):
// a task's name, data, timeout (0: none) and whether it may run while the app is in front.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean
)
