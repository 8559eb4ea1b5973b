/*
 * Stores a HostOwner as a view tag; lookup climbs treeParent links to the nearest one.
 */
package app.host

import android.view.View
import app.viewtree.treeParent

fun View.findHost(): HostOwner? {
    var v: View? = this
    while (v != null) {
        val tag = v.getTag(HostTagKey.key)
        if (tag is HostOwner) return tag
        // The walk ends with null once a parent isn't a View.
        v = (v.treeParent() as? View)
    }
    return null
}

fun View.setHost(owner: HostOwner?) {
    setTag(HostTagKey.key, owner)
}
