// The start (host part, not a test): boots the app in Robolectric, our stand-in for an Android
// phone, and plays the steps given on the command line. `./start` runs main() below; see README.
package uk.co.galravik.nettools.host

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uk.co.galravik.nettools.MainActivity
import uk.co.galravik.nettools.stubs.usb.RealtekAdapterStandIn
import uk.co.galravik.nettools.stubs.usb.SerialConsoleStandIn
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbConnection
import uk.co.galravik.nettools.stubs.usb.ShadowStandInUsbManager
import uk.co.galravik.nettools.stubs.http.SpeedTestStandIn
import uk.co.galravik.nettools.stubs.pdf.ShadowPdfDocument
import uk.co.galravik.nettools.stubs.radio.RadioStandIn
import uk.co.galravik.nettools.stubs.relay.RelayStandIn
import uk.co.galravik.nettools.stubs.switch.SwitchStandIn
import uk.co.galravik.nettools.stubs.usb.CableLink
import uk.co.galravik.nettools.stubs.usb.StandInLan
import uk.co.galravik.nettools.ui.NetToolsViewModel

/** Every host and URL the app reaches, pointed at this machine: the start and the tests apply these. */
val LOOPBACK_HOSTS = mapOf(
    "switch_host" to "127.0.0.1",
    "relay_url" to "http://127.0.0.1:8765/relay",
    "speed_test_url" to "http://127.0.0.1:8766",
    "wan_ip_echo_url" to "http://127.0.0.1:8766/ip"
)

fun main(args: Array<String>) {
    // Handed over as a system property: Robolectric loads the launcher class again in its sandbox.
    System.setProperty("launcher.steps", args.joinToString("\n"))
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println("FAILED ${it.message}\n${it.trace}") }
    println("RESULT ok=${result.wasSuccessful()} run=${result.runCount}")
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowStandInUsbManager::class, ShadowStandInUsbConnection::class, ShadowPdfDocument::class])
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val steps = System.getProperty("launcher.steps").orEmpty().split("\n").filter { it.isNotBlank() }
        RuntimeEnvironment.setQualifiers(if ("--tablet" in steps) "w900dp-h1280dp" else "w411dp-h891dp")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = app.getSharedPreferences(NetToolsViewModel.PREFS_NAME, 0).edit()
        // Every host and URL the app reaches points at this machine unless a pref: step says otherwise.
        LOOPBACK_HOSTS.forEach { (key, value) -> prefs.putString(key, value) }
        steps.filter { it.startsWith("pref:") }.forEach { step ->
            val (key, value) = step.removePrefix("pref:").split("=", limit = 2)
            if (value == "true" || value == "false") prefs.putBoolean(key, value.toBoolean()) else prefs.putString(key, value)
        }
        prefs.commit()
        // Stand-ins asked for on the command line
        if ("--adapter" in steps) StandInLan(RealtekAdapterStandIn().attach(app), benchPc = "--bench-pc" in steps).start()
        if ("--switch" in steps) SwitchStandIn().startTelnet().startSsh().startSnmp()
        if ("--serial" in steps) SerialConsoleStandIn(SwitchStandIn()).attach(app)
        if ("--relay" in steps) RelayStandIn().start()
        if ("--speedtest" in steps) SpeedTestStandIn().start()
        if ("--radios" in steps) RadioStandIn.apply(app)
        // --cable=LOCAL:PEER: this phone's adapter, its cable running over loopback UDP to another ./start
        steps.firstOrNull { it.startsWith("--cable=") }?.let { arg ->
            val (local, peer) = arg.removePrefix("--cable=").split(":").map { it.toInt() }
            CableLink.overLoopback(RealtekAdapterStandIn().attach(app), local, peer)
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(300)
        printTexts(compose)
        for (step in steps.filterNot { it.startsWith("pref:") || it.startsWith("--") }) {
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "tap" -> tap(compose, arg)
                "type" -> compose.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='))).onFirst()
                    .performTextReplacement(arg.substringAfter('='))
                "wait" -> settle(arg.toLong())
                "grant", "deny" -> scenario.onActivity { answerPermission(it, "android.permission.$arg", step.startsWith("grant")) }
                "restart" -> scenario.recreate()
                "shot" -> scenario.onActivity { shot(it, File(arg)) }
                "pull" -> scenario.onActivity { a -> File(a.cacheDir, "reports").copyRecursively(File(arg), overwrite = true).also { println("PULLED ${File(arg).list()?.toList()}") } }
                "texts" -> {}
                else -> println("UNKNOWN STEP $step")
            }
            settle(200)
            println("STEP $step")
            printTexts(compose)
        }
        scenario.moveToState(Lifecycle.State.DESTROYED)
    }

    /** Runs the main looper and the real clock together, so both UI and IO work move on. */
    private fun settle(millis: Long) {
        var left = millis
        while (left > 0) {
            val slice = minOf(left, 100)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
        }
        compose.waitForIdle()
    }

    private fun tap(rule: ComposeTestRule, target: String) {
        val matcher = hasText(target) or hasContentDescription(target)
        val clickable = rule.onAllNodes(matcher and hasClickAction())
        val node = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable.onFirst() else rule.onAllNodes(matcher).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Grants or denies a permission and answers the activity's pending request for it, as the OS dialog would. */
    private fun answerPermission(activity: Activity, permission: String, granted: Boolean) {
        val shadowApp = shadowOf(activity.application)
        if (granted) shadowApp.grantPermissions(permission) else shadowApp.denyPermissions(permission)
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && permission in request.requestedPermissions) {
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(result))
        }
    }

    private fun printTexts(rule: ComposeTestRule) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("TEXTS $texts")
    }

    /** Draws the activity and every dialog window over it into one PNG. */
    private fun shot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        roots.filter { it.isShown || it === decor }.forEach { root ->
            canvas.save()
            // Dialog windows are drawn centred over a scrim, as the phone shows them.
            if (root !== decor) {
                canvas.drawColor(0x88000000.toInt())
                canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
            }
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SHOT $file ${bitmap.width}x${bitmap.height}")
    }
}
