/*
 * Exercises every channel MainActivity registers and checks the single reply it gives. Each reply
 * is recorded as a plain value: the success result, a Failure carrying only the error code, or the
 * NotImplemented marker, so assertEquals can compare it directly. Intents the activity starts are
 * read back through Robolectric's shadow. installAppFor adds a fake receiving app, so the
 * ACTION_VIEW intents sent for a custom scheme can resolve.
 */
package com.bestgoal.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.WindowManager
import app.insets.WindowInsetsHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Launches MainActivity as Android does and plays the Dart side on the channels that it registered.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Only the code is kept, so two failures are equal whenever their codes match, whatever
     * message or details were sent.
     */
    private data class Failure(val code: String)
    /**
     * A singleton marker that cannot equal any success value, including null.
     */
    private object NotImplemented

    /**
     * The channel argument is the suffix after "com.bestgoal.tv/". With no pairs, mapOf gives an
     * empty map, so every argument lookup on the handler side yields null.
     */
    private fun call(channel: String, method: String, vararg args: Pair<String, Any?>): Any? {
        val answers = mutableListOf<Any?>()
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += Failure(errorCode) }
            override fun notImplemented() { answers += NotImplemented }
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.bestgoal.tv/$channel", MethodCall(method, mapOf(*args)), reply)
        // Exactly one reply must have arrived before send returns, so a handler that answers
        // twice, never, or later fails here.
        assertEquals(1, answers.size)
        return answers[0]
    }

    private fun settings(method: String, vararg args: Pair<String, Any?>) = call("settings", method, *args)

    /**
     * Pops the next recorded intent from the queue and returns null when none was started, so a
     * second call does not see the same intent again.
     */
    private fun startedIntent(): Intent? = shadowOf(activity).nextStartedActivity

    // Stands for another app that opens the scheme.
    private fun installAppFor(scheme: String) {
        val component = ComponentName("com.other.player", "com.other.player.PlayerActivity")
        val packageManager = shadowOf(activity.packageManager)
        packageManager.addActivityIfNotPresent(component)
        // The default category is required because implicit startActivity resolution only matches
        // filters that declare CATEGORY_DEFAULT.
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    private fun assertStarted(action: String, data: String) {
        val intent = startedIntent()!!
        assertEquals(action, intent.action)
        assertEquals(data, intent.dataString)
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK; any extra flag also fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    // Each channel with one of the methods that its handler serves.
    private val channelMethods = mapOf(
        "url" to "openUrl", "settings" to "getRemoteMode", "player" to "testForUpdate",
        "install" to "canInstallUnknownSources", "app_info" to "getAppPackageName",
        "temp_dir" to "getTemporaryDirectory",
    )

    @Test
    fun startJoinsEachChannelToItsHandler() {
        // Any reply except notImplemented counts as served, including an error caused by missing
        // arguments.
        channelMethods.forEach { (channel, method) -> assertNotEquals(NotImplemented, call(channel, method)) }
    }

    @Test
    fun unknownMethodsAnswerNotImplementedOnEveryChannel() {
        // A channel with no handler also answers notImplemented, so this check only shows the
        // handlers reject unknown names when combined with the test above.
        channelMethods.keys.forEach { assertEquals(NotImplemented, call(it, "noSuchMethod")) }
    }

    @Test
    fun openUrlStartsAViewer() {
        assertNull(call("url", "openUrl", "url" to "https://example.com/match?id=5"))
        assertStarted(Intent.ACTION_VIEW, "https://example.com/match?id=5")
    }

    @Test
    fun openUrlWithoutUrlAnswersInvalidUrl() {
        // No "url" key means the handler reads null, which must produce INVALID_URL and start
        // nothing.
        assertEquals(Failure("INVALID_URL"), call("url", "openUrl"))
        assertNull(startedIntent())
    }

    @Test
    fun settingsAnswerTheirDefaultsUntilSaved() {
        assertEquals(false, settings("getRemoteMode"))
        assertEquals(emptyList<Int>(), settings("getLeagues"))
        assertNull(settings("getLanguage"))
        assertEquals(true, settings("isFirstTimeLaunch"))
        assertEquals(false, settings("isSelectPageShown"))
        assertEquals(emptyList<Int>(), settings("getHiddenLeagues"))
        assertEquals(true, settings("getThemeMode"))
        // assertEquals compares boxed objects, so the reply must be the Double 1.0, and 8080 below
        // must be an Int rather than a Long.
        assertEquals(1.0, settings("getFontSize"))
        assertEquals("", settings("getReceiverIP"))
        assertEquals(8080, settings("getReceiverPort"))
    }

    @Test
    fun settingsReadBackWhatWasSaved() {
        assertEquals(true, settings("saveRemoteMode", "isRemoteMode" to true))
        assertEquals(true, settings("getRemoteMode"))
        assertEquals(true, settings("saveLeagues", "leagues" to listOf(3, 17, 42)))
        assertEquals(listOf(3, 17, 42), settings("getLeagues"))
        assertEquals(true, settings("setLanguage", "langCode" to "en"))
        assertEquals("en", settings("getLanguage"))
        assertEquals(true, settings("setFirstTimeLaunchComplete"))
        assertEquals(false, settings("isFirstTimeLaunch"))
        assertEquals(true, settings("setSelectPageShown"))
        assertEquals(true, settings("isSelectPageShown"))
        // Unlike every other save, this one answers null instead of true.
        assertNull(settings("saveHiddenLeagues", "hiddenLeagues" to listOf(8, 9)))
        assertEquals(listOf(8, 9), settings("getHiddenLeagues"))
        assertEquals(true, settings("saveThemeMode", "isDarkMode" to false))
        assertEquals(false, settings("getThemeMode"))
        assertEquals(true, settings("saveFontSize", "fontSize" to 1.1))
        assertEquals(1.1, settings("getFontSize"))
        assertEquals(true, settings("saveReceiverIP", "ip" to "127.0.0.1"))
        assertEquals("127.0.0.1", settings("getReceiverIP"))
        assertEquals(true, settings("saveReceiverPort", "port" to 9000))
        assertEquals(9000, settings("getReceiverPort"))
    }

    @Test
    fun savesWithoutArgumentsStoreTheDefaults() {
        settings("saveLeagues", "leagues" to listOf(1))
        // A save with no argument writes the default instead of keeping the old value: [1] becomes
        // [].
        settings("saveLeagues")
        assertEquals(emptyList<Int>(), settings("getLeagues"))
        settings("setLanguage")
        // The language falls back to "ar" when written without an argument, even though it reads
        // as null before any save.
        assertEquals("ar", settings("getLanguage"))
        settings("saveThemeMode", "isDarkMode" to false)
        settings("saveThemeMode")
        assertEquals(true, settings("getThemeMode"))
    }

    @Test
    fun startPlayerActivityOpensThePlayerApp() {
        installAppFor("bgplayer")
        assertNull(call("player", "startPlayerActivity", "data" to "a b&c", "scheme" to "bgplayer"))
        // The data is percent-encoded into the query: the space becomes %20 and "&" becomes %26.
        // The URI is then built as scheme, ":/player?data=", and the encoded data.
        assertStarted(Intent.ACTION_VIEW, "bgplayer:/player?data=a%20b%26c")
    }

    @Test
    fun testForUpdateOpensTheUpdater() {
        installAppFor("testForUpdate")
        assertNull(call("player", "testForUpdate", "data" to "v=2"))
        // This method uses its own name as the scheme, and "v=2" is encoded as v%3D2.
        assertStarted(Intent.ACTION_VIEW, "testForUpdate:/player?data=v%3D2")
    }

    @Test
    fun playerCallsWithoutTheirArgumentsAnswerInvalidArgument() {
        // Either the data or the scheme missing on its own is enough to produce INVALID_ARGUMENT.
        assertEquals(Failure("INVALID_ARGUMENT"), call("player", "startPlayerActivity", "data" to "x"))
        assertEquals(Failure("INVALID_ARGUMENT"), call("player", "startPlayerActivity", "scheme" to "bgplayer"))
        assertEquals(Failure("INVALID_ARGUMENT"), call("player", "testForUpdate"))
    }

    @Test
    fun schemesThatNothingHandlesAnswerErrorStartingActivity() {
        // Without installAppFor, nothing resolves the scheme, so the failed start is reported as
        // an error and no intent is recorded.
        assertEquals(Failure("ERROR_STARTING_ACTIVITY"),
            call("player", "startPlayerActivity", "data" to "x", "scheme" to "bgplayer"))
        assertEquals(Failure("ERROR_STARTING_ACTIVITY"), call("player", "testForUpdate", "data" to "x"))
        assertNull(startedIntent())
    }

    @Test
    fun canInstallUnknownSourcesAsksThePackageManager() {
        // Robolectric's package manager reports false until setCanRequestPackageInstalls changes
        // it.
        assertEquals(false, call("install", "canInstallUnknownSources"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("install", "canInstallUnknownSources"))
    }

    @Test
    fun openUnknownSourcesSettingsOpensThisAppsToggle() {
        assertNull(call("install", "openUnknownSourcesSettings"))
        // The intent data is "package:" followed by this app's package name.
        assertStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:com.bestgoal.tv")
    }

    @Test
    fun appVersionIsTheManifestsVersionName() {
        // This value must match the versionName the build puts in the manifest, so changing the
        // version breaks this test.
        assertEquals("2.3.1", call("app_info", "getAppVersion"))
    }

    @Test
    fun appVersionCodeIsTheManifestsVersionCode() {
        // This value must likewise match the build's versionCode.
        assertEquals(7, call("app_info", "getAppVersionCode"))
    }

    @Test
    fun appPackageNameIsThisApps() {
        assertEquals("com.bestgoal.tv", call("app_info", "getAppPackageName"))
    }

    @Test
    fun temporaryDirectoryIsTheCacheDirectory() {
        // The reply is the cache directory's absolute path as a string.
        assertEquals(activity.cacheDir.absolutePath, call("temp_dir", "getTemporaryDirectory"))
    }

    @Test
    fun currentWindowInsetsAreTheWindowsInsets() {
        // currentWindowMetrics exists only from API 30, so this check needs Robolectric to run at
        // that level or higher.
        val windowManager = activity.getSystemService(WindowManager::class.java)!!
        assertEquals(windowManager.currentWindowMetrics.windowInsets,
            WindowInsetsHelper.currentWindowInsets(activity).toWindowInsets())
    }
}
