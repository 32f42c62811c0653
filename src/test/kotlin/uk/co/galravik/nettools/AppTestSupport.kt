package uk.co.galravik.nettools

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import uk.co.galravik.nettools.host.LOOPBACK_HOSTS
import uk.co.galravik.nettools.ui.NetToolsViewModel

/** Starts the app as a user would; every activity a test starts is closed after it, so none leaks into the next. */
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    /** Writes the given settings, as a user left them, and starts the app. */
    fun launchApp(vararg prefs: Pair<String, Any>): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val edit = app.getSharedPreferences(NetToolsViewModel.PREFS_NAME, 0).edit()
        // Robolectric keeps one class loader for all tests, so the preference cache, the view model
        // factory (which holds the first test's Application) and FileProvider's paths (the first
        // test's cache folder) would outlive a test.
        if (started.isEmpty()) {
            edit.clear()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            LOOPBACK_HOSTS.forEach { (key, value) -> edit.putString(key, value) }
        }
        prefs.forEach { (key, value) -> if (value is Boolean) edit.putBoolean(key, value) else edit.putString(key, value.toString()) }
        edit.commit()
        return ActivityScenario.launch(MainActivity::class.java).also { started += it }
    }

    @After
    fun closeActivities() = started.forEach { it.close() }
}

fun ActivityScenario<MainActivity>.viewModel(): NetToolsViewModel {
    var vm: NetToolsViewModel? = null
    onActivity { vm = it.viewModel }
    return vm!!
}

/** Test-only: hands the view model the purchase that Google Play would report after a real sale. */
fun NetToolsViewModel.grantProForTest() {
    val json = """{"productId":"${NetToolsViewModel.PRO_PRODUCT_ID}","purchaseState":0,"purchaseToken":"test-token","acknowledged":true}"""
    onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(Purchase(json, "")))
}

/** Waits for work on IO threads that reports back through the (paused) main looper. */
fun waitOnMain(millis: Long = 8000, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + millis
    while (!condition() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("timed out", condition())
}
