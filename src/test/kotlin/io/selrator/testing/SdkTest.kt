/*
 * Base of the SDK's job tests: each test gets a fresh stub backend on a free port, the SDK
 * pointed at it through SelraTor.setProxyURL and configured the way an app does, and a reset SDK
 * afterwards. `state` is the backend's state for assertions.
 */
package io.selrator.testing

import android.content.Context
import android.os.Looper
import io.selrator.core.PurchaseController
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.stubs.backend.BackendServer
import io.selrator.stubs.backend.BackendState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var backend: BackendServer
    val state: BackendState get() = backend.state
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** False: the test calls [configure] itself. */
    open val autoConfigure = true
    open fun config() = SelraTorConfig(API_KEY)
    open fun purchaseController(): PurchaseController? = null

    @Before
    fun startBackend() {
        backend = BackendServer()
        SelraTor.setProxyURL(backend.url)
        if (autoConfigure) configure()
    }

    fun configure() = SelraTor.configure(context, API_KEY, config(), purchaseController())

    @After
    fun stopBackend() {
        try {
            SelraTor.reset()
        } finally {
            SelraTor.setProxyURL(null)
            backend.stop()
        }
    }

    /** Runs the main looper's pending tasks. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs [block] on the IO dispatcher while idling the main looper, and returns its result. */
    fun <T> await(timeoutMs: Long = 10_000, block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitUntil(timeoutMs) { job.isCompleted }
        return runBlocking { job.await() }
    }

    /** Idles the main looper until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMs ms" }
            idle()
            Thread.sleep(10)
        }
    }

    companion object {
        const val API_KEY = "pk_stub_backend"
    }
}
