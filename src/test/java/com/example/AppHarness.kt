package com.example

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.data.RideDatabase
import com.example.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubs.Backend

/**
 * Starts the backend stand-in on loopback for each test and launches MainActivity against it, the
 * way a driver points the app at a server.
 */
abstract class AppHarness {
    lateinit var backend: Backend
    lateinit var serverUrl: String
    lateinit var activity: MainActivity
    val vm: MainViewModel get() = activity.viewModel

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startBackend() {
        // Singletons that would keep the previous test's Application: one app per process on a phone
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        ReflectionHelpers.setStaticField(RideDatabase::class.java, "INSTANCE", null)
        backend = Backend(emptyMap())
        serverUrl = backend.start(0)
    }

    @After
    fun stopBackend() {
        launched.forEach { it.pause().stop().destroy() }
        backend.stop()
    }

    fun launch(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        launched.add(controller)
        activity = controller.get()
        vm.setServerUrl(serverUrl.removeSuffix("/"))
        return activity
    }

    /** Runs the main looper and waits (real time) until the condition holds. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun register(id: String = "driver@example.com", password: String = "secret1") {
        vm.performRegister(id, password, password)
        waitUntil { vm.isLoggedIn.value || vm.registerError.value != null }
    }

    /** Buys a plan through the app: order, the billing stand-in's payment, verification. */
    fun buyPlan(days: Int = 1) = runBlocking {
        vm.createOrder("${days}day", 49.0, days)
        waitUntil { vm.activeOrderQr.value != null }
        val orderId = vm.activeOrderQr.value!!.orderId
        backend.markPaid(orderId)
        vm.checkOrderVerification(orderId).also {
            Thread.sleep(1000) // the heartbeat that a verified upgrade starts in the background
        }
    }

    val app get() = org.robolectric.RuntimeEnvironment.getApplication()
}
