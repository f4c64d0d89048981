// Note: members moved out of src/main/java/app/bridge/UploadCallbackHandler.kt (its merged saved-state and
// matrix-bounds roles; z0.e_2, m.o_2, o.f_2 exist nowhere). The upload role stays there.
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import m.o_2
import o.f_2
import z0.e_2
    /**
     * Saved-state role: restarterFactory keeps the owner and taskId a new o_2 whose d is an empty
     * f_2; the other methods cast both fields back to these types.
     */
    constructor(state: e_2) {
        this.restarterFactory = state
        val registry = o_2()
        registry.d = f_2()
        registry.c = true
        this.taskId = registry
    }
    /**
     * Bounds role: the matrix is read with column c, row r at index 4*c+r, bounds holds minX,
     * maxX, minY, maxY, and isAffine set to true skips the perspective divide.
     */
    constructor(isAffine: Boolean, matrix: DoubleArray, bounds: DoubleArray) {
        this.attached = isAffine
        this.restarterFactory = matrix
        this.taskId = bounds
    }

    // Transforms the point with the 4x4 matrix and widens the bounds (minX, maxX, minY, maxY) to include it.
    fun includePoint(x: Double, y: Double) {
        val matrix = this.restarterFactory as DoubleArray
        // In the projective case both coordinates are divided by w = m[3]*x + m[7]*y + m[15], and
        // a w of 0 gives infinite or NaN coordinates.
        val ratio = if (!this.attached) 1.0 / (matrix[3] * x + matrix[7] * y + matrix[15]) else 1.0
        val mappedX = (matrix[0] * x +
                matrix[4] * y +
                matrix[12]) * ratio
        val mappedY = (matrix[1] * x +
                matrix[5] * y +
                matrix[13]) * ratio
        val bounds = this.taskId as DoubleArray
        // For example, bounds (0, 10, 0, 10) and a mapped point (12, -3) become (0, 12, -3, 10),
        // and a NaN coordinate fails both tests and leaves its axis unchanged.
        when {
            mappedX < bounds[0] -> bounds[0] = mappedX
            mappedX > bounds[1] -> bounds[1] = mappedX
        }
        when {
            mappedY < bounds[2] -> bounds[2] = mappedY
            mappedY > bounds[3] -> bounds[3] = mappedY
        }
    }


    /**
     * Only allowed while the owner's lifecycle is still INITIALIZED, and a second call throws once
     * the registry's a flag has been set.
     */
    fun attach() {
        val owner = this.restarterFactory as e_2
        val lifecycle = owner.i()
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        }
        lifecycle.addObserver(z0.b_2(owner, 0))
        val registry = this.taskId as o_2
        if (registry.a) {
            throw IllegalStateException("SavedStateRegistry was already attached.")
        }
        lifecycle.addObserver(d.d_2(registry, 2))
        registry.a = true
        attached = true
    }

    /**
     * Attaches lazily if needed, then restores only before the owner reaches STARTED and only
     * once, because b is set after the first restore.
     */
    fun performRestore(bundle: Bundle?) {
        if (!this.attached) {
            attach()
        }
        val lifecycle = (this.restarterFactory as e_2).i()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            throw IllegalStateException(
                "performRestore cannot be called when owner is " + lifecycle.currentState
            )
        }
        val registry = this.taskId as o_2
        if (!registry.a) {
            throw IllegalStateException("You must call performAttach() before calling performRestore(Bundle).")
        }
        if (registry.b) {
            throw IllegalStateException("SavedStateRegistry was already restored.")
        }
        // The stored value is null when the bundle or its entry under the key is absent.
        registry.e = bundle?.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")
        registry.b = true
    }

    /**
     * Starts from the restored bundle so that entries for components not registered again survive,
     * then overwrites them with one bundle per registered component, and outBundle changes only
     * when something was written.
     */
    fun onSaveInstanceState(outBundle: Bundle) {
        val registry = this.taskId as o_2
        val savedState = Bundle()
        val restored = registry.e as Bundle?
        if (restored != null) {
            savedState.putAll(restored)
        }
        val components = registry.d as f_2
        val iter = o.d_2(components)
        // Register the iterator so that removals during saving don't break it
        components.c.put(iter, false)
        while (iter.hasNext()) {
            val entry = iter.next() as Map.Entry<*, *>
            savedState.putBundle(entry.key as String, (entry.value as z0.d_2).a())
        }
        if (!savedState.isEmpty) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", savedState)
        }
    }
