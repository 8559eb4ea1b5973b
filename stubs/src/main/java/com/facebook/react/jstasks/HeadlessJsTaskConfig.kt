// Stand-in for React Native's headless JS tasks (part of the Expo/React Native host; not here):
// a task's name, with the data, timeout (0: none) and foreground flag its callers pass. No JS runs
// here, so only the name is kept.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  data: WritableMap,
  timeout: Long,
  isAllowedInForeground: Boolean
)
