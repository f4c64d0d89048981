/*
 * Lifecycle callbacks that only write one debug line per event under the tag TAG. They neither
 * name the activity nor read any bundle, and they change no state.
 */
package com.belraro.native_sync

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

internal class ActivityLifecycleLogger : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("TAG", "onActivityCreated: ")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d("TAG", "onActivityStarted: ")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("TAG", "onActivityResumed: ")
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("TAG", "onActivityPaused: ")
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d("TAG", "onActivityStopped: ")
    }

    /**
     * Logging only: nothing is put into outState, so no extra state is saved for later recreation.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d("TAG", "onActivitySaveInstanceState: ")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("TAG", "onActivityDestroyed: ")
    }
}
