// Moved out of src/main/java/com/belraro/native_sync/NativeSyncPlugin.kt: nested copies that shadowed the top-level
// ActivityLifecycleLogger.kt, NoOpActivityResultListener.kt and EmptyMtuCallback.kt (the last on another BLE
// library's callback type). The plugin now uses the top-level files.

    /** Activity 生命周期回调：仅用于记录日志 */
    private class ActivityLifecycleLogger : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            Log.e("TAG", "onActivityCreated: $activity")
        }

        override fun onActivityDestroyed(activity: Activity) {
            Log.e("TAG", "onActivityDestroyed: $activity")
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }
    }

    /**
     * Activity 结果监听，不处理任何结果。
     */
    private class NoOpActivityResultListener : ActivityResultListener {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // Returning false tells Flutter this listener did not handle the result, so other
            // listeners still receive it.
            return false
        }
    }

    // =========================================================================
    // 内部空实现类
    // =========================================================================

    /** MTU 设置结果的空回调 */
    private class EmptyMtuCallback : a6.b_3{
        override fun onBleMtuChanged(device: BluetoothDevice, callback: ByteArray, status: a6.a_2) {}

    }

