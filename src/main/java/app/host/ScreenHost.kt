/*
 * Builds a HostRoot for a HostOwner and wraps it; the wrapper forwards invalidate and state save
 * and restore to that root.
 */
package app.host

import android.os.Bundle
import app.hostimpl.HostRoot

class ScreenHost private constructor(private val root: HostRoot) {

    val screenState = ScreenState(root)

    fun invalidate() { root.invalidate() }

    fun restoreState(bundle: Bundle?) { root.restoreState(bundle) }

    fun saveState(outBundle: Bundle) { root.saveState(outBundle) }

    companion object Factory {
        @JvmStatic
        fun create(owner: HostOwner): ScreenHost {
            // When HostRoot runs this lambda, it adds a HostObserver for the owner to the owner's
            // lifecycle.
            val root = HostRoot(owner) { owner.lifecycle.addObserver(HostObserver(owner)) }
            return ScreenHost(root)
        }
    }
}
