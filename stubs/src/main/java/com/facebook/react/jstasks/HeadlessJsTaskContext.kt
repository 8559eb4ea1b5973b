// Stand-in for React Native's headless JS tasks (part of the Expo/React Native host; not here):
// one task registry per React context; a started task runs until it is finished. No JS runs here.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap

class HeadlessJsTaskContext private constructor() {
  private var nextId = 1
  private val tasks = LinkedHashMap<Int, HeadlessJsTaskConfig>()

  /** The tasks that are running, by id (what the JS runtime would be running). */
  val activeTasks: Map<Int, HeadlessJsTaskConfig>
    @Synchronized get() = LinkedHashMap(tasks)

  @Synchronized
  fun startTask(config: HeadlessJsTaskConfig): Int {
    val id = nextId++
    tasks[id] = config
    return id
  }

  @Synchronized
  fun finishTask(taskId: Int) {
    tasks.remove(taskId)
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    @Synchronized
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      instances.getOrPut(context) { HeadlessJsTaskContext() }
  }
}
