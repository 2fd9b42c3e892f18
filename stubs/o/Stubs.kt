/*
 * Stand-ins for the obfuscated package `o` that App.kt calls. Its real code can't be had here;
 * these plain versions only let App.onCreate run. decodeString decodes nothing: it hands its input
 * back unchanged.
 */
package o

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

class AdSession private constructor() {
    var context: Context? = null
    var config: Any? = null

    companion object {
        fun create() = AdSession()
    }
}

object AppInitializer {
    fun initialize(context: Context) {}
}

object ActivityTracker {
    fun track(app: Application) {}
}

object AppTracker {
    fun attach(app: Application) {}
}

object Bootstrap {
    fun start(app: Application) {}
}

object EventLogger {
    fun log(context: Context, name: String, value: Long) {}
}

object SplashGate {
    var registered = false
}

/** Registered once by App; observes nothing. */
class LifecycleCallbacks(private val flags: Int) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

fun decodeString(input: String, key: CharArray): String = input

fun prepareApp(app: Application) {}
