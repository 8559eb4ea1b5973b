// Stand-in for the React Native bridge (part of the Expo/React Native host; not here): the
// context the host hands to modules, wrapping the Android application.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base)
