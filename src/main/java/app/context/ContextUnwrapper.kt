package app.context

import android.content.Context
import android.content.ContextWrapper

object ContextUnwrapper {
    // Walks the ContextWrapper chain until a context of the given class is found
    @JvmStatic
    fun findContext(context: Context?, clazz: Class<*>): Any? {
        var current = context
        while(!clazz.isInstance(current))
            // Stops at a non-wrapper, including null, or at a wrapper whose base is itself, which
            // would otherwise loop forever.
            if(current !is ContextWrapper || current === current.baseContext)
                return null
            else current = current.baseContext
        return current
    }
}
