package io.sellanor.sellanor

import android.view.animation.AnimationUtils
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric as the host, doing what Android does before Application.onCreate: it creates the
 * manifest's content providers (androidx.startup's initializers for WorkManager and the process
 * lifecycle, the FileProvider).
 */
class SellanorTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        sandbox.robolectricClassLoader.loadClass(SellanorTestRunner::class.java.name + "Kt").getMethod("resetProcessState").invoke(null)
    }
}

/**
 * What outlives a test in one JVM, put back as a fresh process has it: the view-model factory
 * singleton keeps the first test's Application; the main thread's animation clock, read unlocked,
 * restarts from this test's clock; and when a test ends with a task queued on Compose's main
 * dispatcher, the reset between tests drops the looper message that would run it, so the
 * dispatcher never posts again (Compose then never idles, and state that taps write is never
 * applied): run it.
 */
fun resetProcessState() {
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    AnimationUtils.currentAnimationTimeMillis()
    ReflectionHelpers.getField<Runnable>(AndroidUiDispatcher.Main[ContinuationInterceptor]!!, "dispatchCallback").run()
}
