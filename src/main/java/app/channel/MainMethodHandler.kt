/*
 * Handles Flutter method-channel calls on the Android side. The constructor's callType fixes which
 * group of method names one instance answers: opening a URL, keeping settings in a private
 * SharedPreferences file, starting a player screen through a custom-scheme link, checking or
 * opening the unknown-sources install permission, reporting package version details, or returning
 * a cache directory path. Within each group the method name picks the branch, and unknown names
 * get notImplemented. The only state shared between calls is the preferences file, so each get
 * method returns its default until the matching save or set method has run.
 */
package app.channel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.bestgoal.tv.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// callType selects which channel's set of methods this handler serves
class MainMethodHandler(val activity: MainActivity, val callType : Int) :
    MethodChannel.MethodCallHandler {

    /**
     * Dispatches first on callType and then on call.method, and answers each handled call through
     * result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (callType) {
            // Group 0 answers only openUrl.
            0->{
                if (call.method == "openUrl") {
                    val url = call.argument<String>("url")
                    if (url != null) {
                        try {
                            // Uri.parse does not check the string, so a URL that no installed app
                            // can handle fails inside startActivity and is reported as
                            // ERROR_STARTING_ACTIVITY by the catch below.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // Needed so the target activity opens in its own task rather than in
                            // the caller's task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("ERROR_STARTING_ACTIVITY", e.message, e.toString())
                        }
                    } else {
                        result.error("INVALID_URL", "URL is null", null)
                    }
                } else {
                    result.notImplemented()
                }
            }
            1->{
                // Every key in this group lives in this one private file, which is opened again on
                // each call.
                val prefs = activity.getSharedPreferences("AlexPrefs", Context.MODE_PRIVATE)
                when (call.method) {
                    // ========== (Remote Mode) ==========
                    "saveRemoteMode" -> {
                        val isRemoteMode = call.argument<Boolean>("isRemoteMode") ?: false
                        // apply updates the in-memory copy at once and writes to disk in the
                        // background, so a getRemoteMode call right after this already sees the
                        // new value.
                        prefs.edit().putBoolean("remote_mode", isRemoteMode).apply()
                        result.success(true)
                    }

                    "getRemoteMode" -> {
                        val isRemoteMode = prefs.getBoolean("remote_mode", false)
                        result.success(isRemoteMode)
                    }

                    // ========== (Leagues) ==========
                    "saveLeagues" -> {
                        val leaguesList = call.argument<List<Int>>("leagues") ?: emptyList()
                        // Stored as comma-separated text, for example [3, 17, 42] becomes
                        // "3,17,42", and an empty list becomes "".
                        val leaguesString = leaguesList.joinToString(",")
                        prefs.edit().putString("leagues", leaguesString).apply()
                        result.success(true)
                    }

                    "getLeagues" -> {
                        val leaguesString = prefs.getString("leagues", "") ?: ""
                        if (leaguesString.isNotEmpty()) {
                            // "3,17,42" splits back into [3, 17, 42], and mapNotNull drops any
                            // piece that is not an integer, so "3,x" reads back as [3].
                            val leaguesList = leaguesString.split(",").mapNotNull { it.toIntOrNull() }
                            result.success(leaguesList)
                        } else {
                            result.success(emptyList<Int>())
                        }
                    }

                    // ========== (Language) ==========
                    "setLanguage" -> {
                        // A missing langCode argument stores "ar".
                        val langCode = call.argument<String>("langCode") ?: "ar"
                        prefs.edit().putString("language", langCode).apply()
                        result.success(true)
                    }

                    "getLanguage" -> {
                        // The null default lets the caller tell "never set" apart from a stored
                        // language code.
                        val langCode = prefs.getString("language", null)
                        result.success(langCode)
                    }

                    // ========== (First Time Launch) ==========
                    "isFirstTimeLaunch" -> {
                        // Defaults to true, so a fresh install reports a first launch until
                        // setFirstTimeLaunchComplete stores false, and no method here sets it
                        // back.
                        val isFirst = prefs.getBoolean("first_time_launch", true)
                        result.success(isFirst)
                    }

                    "setFirstTimeLaunchComplete" -> {
                        prefs.edit().putBoolean("first_time_launch", false).apply()
                        result.success(true)
                    }

                    // ========== (Select Page Shown) ==========
                    "isSelectPageShown" -> {
                        // One-way flag: false until setSelectPageShown runs, and no method here
                        // clears it.
                        val isShown = prefs.getBoolean("select_page_shown", false)
                        result.success(isShown)
                    }

                    "setSelectPageShown" -> {
                        prefs.edit().putBoolean("select_page_shown", true).apply()
                        result.success(true)
                    }

                    "saveHiddenLeagues" -> {
                        val hiddenLeagues = call.argument<List<Int>>("hiddenLeagues") ?: emptyList()
                        val serialized = hiddenLeagues.joinToString(",")
                        // Uses the same comma-separated format as saveLeagues but under its own
                        // key, and it answers null instead of true.
                        prefs.edit().putString("hidden_leagues", serialized).apply()
                        result.success(null)
                    }

                    "getHiddenLeagues" -> {
                        val serialized = prefs.getString("hidden_leagues", "") ?: ""
                        if (serialized.isNotEmpty()) {
                            val leaguesList = serialized.split(",").mapNotNull { it.toIntOrNull() }
                            result.success(leaguesList)
                        } else {
                            result.success(emptyList<Int>())
                        }
                    }

                    // ========== (Theme Mode) ==========
                    "saveThemeMode" -> {
                        // A missing argument and an unset key both mean dark mode (true).
                        val isDarkMode = call.argument<Boolean>("isDarkMode") ?: true
                        prefs.edit().putBoolean("theme_mode", isDarkMode).apply()
                        result.success(true)
                    }

                    "getThemeMode" -> {
                        val isDarkMode = prefs.getBoolean("theme_mode", true)
                        result.success(isDarkMode)
                    }

                    // ========== (Font Size) ==========
                    "saveFontSize" -> {
                        val fontSize = call.argument<Double>("fontSize") ?: 1.0
                        // Dart sends a double, but it is stored as a Float. getFontSize reads it back
                        // through the Float's shortest decimal, so 1.1 reads back as 1.1.
                        prefs.edit().putFloat("font_size", fontSize.toFloat()).apply()
                        result.success(true)
                    }

                    "getFontSize" -> {
                        val fontSize = prefs.getFloat("font_size", 1.0f)
                        // Converting through the string avoids plain widening, which would turn a
                        // stored 1.1f into 1.100000023841858.
                        result.success(fontSize.toString().toDouble())
                    }

                    // ========== (Receiver IP) ==========
                    "saveReceiverIP" -> {
                        // A missing ip is stored as "", and getReceiverIP then returns "" just as
                        // it does when nothing was ever saved.
                        val ip = call.argument<String>("ip") ?: ""
                        prefs.edit().putString("receiver_ip", ip).apply()
                        result.success(true)
                    }

                    "getReceiverIP" -> {
                        val ip = prefs.getString("receiver_ip", "")
                        result.success(ip)
                    }

                    // ========== (Receiver Port) ==========
                    "saveReceiverPort" -> {
                        // 8080 is the default both here and in getReceiverPort, so an unset port
                        // and a missing argument give the same value.
                        val port = call.argument<Int>("port") ?: 8080
                        prefs.edit().putInt("receiver_port", port).apply()
                        result.success(true)
                    }

                    "getReceiverPort" -> {
                        val port = prefs.getInt("receiver_port", 8080)
                        result.success(port)
                    }

                    else -> result.notImplemented()
                }
            }
            // Group 2 starts an activity through a link built from the arguments, for
            // startPlayerActivity and testForUpdate.
            2->{
                if (call.method == "startPlayerActivity") {
                    val data = call.argument<String?>("data")
                    val scheme = call.argument<String?>("scheme")

                    if (data != null && scheme != null) {
                        // The builder encodes the data value. For example, scheme "foo" with data
                        // "a b&c" gives foo:/player?data=a%20b%26c, so data cannot break the
                        // query.
                        val uri =
                            Uri.Builder()
                                .scheme(scheme)
                                .encodedPath("/player")
                                .appendQueryParameter("data", data)
                                .build()

                        val intent =
                            Intent(Intent.ACTION_VIEW).apply {
                                setData(uri)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }

                        try {
                            // resolveActivity is null when no installed activity handles the
                            // scheme. Throwing here sends that case into the same catch, so the
                            // caller gets ERROR_STARTING_ACTIVITY with message "Target activity
                            // not found".
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(intent)
                                result.success(null)
                            } else {
                                throw Exception("Target activity not found")
                            }
                        } catch (e: Exception) {
                            result.error("ERROR_STARTING_ACTIVITY", e.message, e.toString())
                        }
                    } else {
                        // Both arguments are required. If either is missing, nothing is started.
                        result.error("INVALID_ARGUMENT", "Data or Scheme is missing", "Both 'data' and 'scheme' are required")
                    }
                } else if(call.method == "testForUpdate"){
                    // Same flow as startPlayerActivity, except the scheme is fixed to
                    // "testForUpdate" and only data is required.
                    val data = call.argument<String?>("data")
                    if (data != null) {
                        val uri =
                            Uri.Builder()
                                .scheme("testForUpdate")
                                .encodedPath("/player")
                                .appendQueryParameter("data", data)
                                .build()

                        val intent =
                            Intent(Intent.ACTION_VIEW).apply {
                                setData(uri)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }

                        try {
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(intent)
                                result.success(null)
                            } else {
                                throw Exception("Target activity not found")
                            }
                        } catch (e: Exception) {
                            result.error("ERROR_STARTING_ACTIVITY", e.message, e.toString())
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "Data is missing", "Data is required")
                    }
                }else {
                    result.notImplemented()
                }
            }
            // Group 3 covers the permission to install packages from unknown sources.
            3->{
                if (call.method == "canInstallUnknownSources") {
                    // From API 26 this is a per-app permission read from the package manager.
                    // Before that it is a global secure setting, read with default 0 so that a
                    // missing value counts as not allowed.
                    val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.packageManager.canRequestPackageInstalls()
                    } else {
                        Settings.Secure.getInt(activity.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
                    }
                    result.success(canInstall)
                } else if (call.method == "openUnknownSourcesSettings") {
                    // From API 26 this opens this package's own unknown-sources page through a
                    // package: URI. Older versions open the general security settings.
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = Uri.parse("package:${activity.packageName}")
                        }
                    } else {
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    // Success only means the settings screen was started. It says nothing about
                    // whether the user then grants the permission.
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
            // Group 4 reports package details for this app.
            4->{
                when (call.method) {
                    "getAppVersion" -> {
                        try {
                            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                            // A null versionName and a failed lookup both give "1.0.0", so this
                            // method never answers with an error.
                            result.success(packageInfo.versionName ?: "1.0.0")
                        } catch (e: Exception) {
                            result.success("1.0.0")
                        }
                    }

                    "getAppVersionCode" -> {
                        try {
                            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                            // From API 28 the code comes from longVersionCode and is narrowed to
                            // Int. Older versions read the int versionCode field.
                            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                packageInfo.longVersionCode.toInt()
                            } else {
                                packageInfo.versionCode
                            }
                            result.success(versionCode)
                        } catch (e: Exception) {
                            // If the lookup fails, version code 1 is reported.
                            result.success(1)
                        }
                    }

                    "getAppPackageName" -> {
                        result.success(activity.packageName)
                    }

                    else -> result.notImplemented()
                }

            }
            else->{
                // Any callType other than 0 to 4 lands here and answers only
                // getTemporaryDirectory.
                if (call.method == "getTemporaryDirectory") {
                    try {
                        val tempDir = activity.cacheDir
                        // Tries the internal cache directory first, then the external cache
                        // directory, and only if neither exists builds a path, for example
                        // <external storage>/Android/data/<package>/cache. That built path is
                        // neither checked nor created.
                        val path = if (tempDir != null && tempDir.exists()) {
                            tempDir.absolutePath
                        } else {
                            val externalCacheDir = activity.externalCacheDir
                            if (externalCacheDir != null && externalCacheDir.exists()) {
                                externalCacheDir.absolutePath
                            } else {
                                val externalStorage = Environment.getExternalStorageDirectory()
                                "${externalStorage.absolutePath}/Android/data/${activity.packageName}/cache"
                            }
                        }
                        result.success(path)
                    } catch (e: Exception) {
                        // If the lookup chain throws, the same built external path is returned as
                        // a success, not as an error.
                        val externalStorage = Environment.getExternalStorageDirectory()
                        val fallbackDir = "${externalStorage.absolutePath}/Android/data/${activity.packageName}/cache"
                        result.success(fallbackDir)
                    }
                } else {
                    result.notImplemented()
                }
            }
        }
    }

}
