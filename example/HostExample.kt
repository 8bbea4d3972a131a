/*
 * Drives DefaultBrowserModule from a script of text commands on a simulated device. HostExample
 * reads the script line by line, skips blank lines and lines starting with #, and hands each line
 * to Host.run. Host.run installs browsers, picks the default, starts or sends Intents, or calls a
 * module function by name with JSON arguments. Host owns the Application, the shadowed package
 * manager and the current module definition, and each cold start replaces the module. After every
 * line, the events sent and activities started are printed and emptied, so each shows up under the
 * line that caused it.
 */
package expo.modules.defaultbrowser

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part, on Robolectric as the device: creates DefaultBrowserModule, hands it the
 * application and an Activity, calls its functions by name, forwards new Intents and collects
 * its events. Run: mvn -q test -Dtest=HostExample -Dscript=example/sample.txt
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host()
        // With no -Dscript property the sample script is read; a relative path resolves against
        // the working directory.
        File(System.getProperty("script") ?: "example/sample.txt").forEachLine { line ->
            if (line.isNotBlank() && !line.trimStart().startsWith("#")) {
                println("> $line")
                host.run(line.trim())
                // Events are printed and cleared per line, so the list only ever holds what the
                // last line produced.
                host.events.forEach { (name, body) -> println("event $name $body") }
                host.events.clear()
                // Reading started activities also removes them from the queue, so none is printed
                // twice.
                host.startedActivities().forEach { println(describe(it)) }
            }
        }
    }

    /**
     * Formats a started Intent as one header line plus one indented line per extra, with keys
     * sorted so output is stable; an explicit component wins over the package as the target.
     */
    private fun describe(intent: Intent): String {
        val target = intent.component?.flattenToString() ?: intent.`package`
        val head = "started ${intent.action} ${intent.data} $target flags=0x${Integer.toHexString(intent.flags)}"
        // An Intent without extras gets only the header line.
        val extras = intent.extras ?: return head
        @Suppress("DEPRECATION")
        return (listOf(head) + extras.keySet().sorted().map { "  $it=${extras.get(it)}" }).joinToString("\n")
    }
}

/** A device with browsers on it, and DefaultBrowserModule loaded as the app's runtime loads it. */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(app.packageManager)
    /**
     * Each event as name and body, appended by the AppContext callback set in start; the owner
     * reads and clears it.
     */
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    /**
     * Set by every start, including the one in init, so a call always reaches a module.
     */
    lateinit var module: ModuleDefinitionData

    init {
        // Starting an Intent that no activity on the device resolves then fails instead of being
        // recorded.
        shadowOf(app).checkActivities(true)
        // The first cold start uses a bare MAIN Intent, so there is no shared text or link to pick
        // up.
        start(Intent(Intent.ACTION_MAIN))
    }

    /** A cold start: a new Activity with [intent] and the module loaded anew. */
    fun start(intent: Intent) {
        // setup() takes the Activity through create, start and resume before the module is given
        // it.
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
        // A fresh module instance, so nothing it held from an earlier start survives.
        val instance = DefaultBrowserModule()
        instance.appContext = AppContext(app, activity) { name, body -> events += name to body }
        module = instance.definition()
    }

    /** Intents that the app's activity receives while running go through onNewIntent. */
    fun newIntent(intent: Intent) = module.onNewIntent(intent)

    fun call(name: String, vararg args: Any?): Any? = module.call(name, args.toList())

    /** Puts a browser on the device; its first activity takes links and is its launcher. */
    fun install(pkg: String, vararg activities: String) {
        // The app's own package already exists in the test application, so only its activities are
        // added.
        if (pkg != app.packageName) {
            packageManager.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        // Only index 0 gets the DEFAULT category and the launcher filter; later activities still
        // match a link aimed at their component.
        activities.forEachIndexed { i, cls ->
            val component = ComponentName(pkg, cls)
            packageManager.addActivityIfNotPresent(component)
            // Without DEFAULT, a link reaches the other activities only through their component.
            packageManager.addIntentFilterForActivity(component, linkFilter(default = i == 0))
            if (i == 0) {
                packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                })
            }
        }
        // A 48 by 48 solid icon coloured from the package name's hash; or-ing with 0xFF000000
        // forces the alpha byte to fully opaque.
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply {
            eraseColor(pkg.hashCode() or 0xFF000000.toInt())
        }
        packageManager.setApplicationIcon(pkg, BitmapDrawable(app.resources, icon))
    }

    /** Links resolve first to [pkg]'s link activity; `android` leaves the choice to the system's chooser. */
    fun setDefault(pkg: String) {
        // Only the name android makes the resolver show a chooser instead of a preferred activity.
        packageManager.setShouldShowActivityChooser(pkg == "android")
        // Preferred activities of every installed package are dropped first, so at most one
        // default remains after this call.
        app.packageManager.getInstalledPackages(0).forEach {
            @Suppress("DEPRECATION")
            app.packageManager.clearPackagePreferredActivities(it.packageName)
        }
        if (pkg == "android") return
        // The bare https URI only needs to match the scheme of linkFilter; setPackage limits the
        // query to pkg.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://")).setPackage(pkg)
        // MATCH_DEFAULT_ONLY keeps just the activity with the DEFAULT category, the first one
        // passed to install; first() throws if pkg has none.
        val target = app.packageManager.queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY).first().activityInfo
        @Suppress("DEPRECATION")
        app.packageManager.addPreferredActivity(
            linkFilter(), IntentFilter.MATCH_CATEGORY_SCHEME, null, ComponentName(pkg, target.name),
        )
    }

    /**
     * generateSequence stops at the first null, so this drains everything started since the last
     * call.
     */
    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** One script line; see the README. */
    fun run(line: String) {
        val words = line.split(Regex("\\s+"))
        val rest = line.substring(words[0].length).trim()
        when (words[0]) {
            "install" -> install(words[1], *words.drop(2).toTypedArray())
            "default" -> setDefault(words[1])
            "start" -> start(intent(rest))
            "intent" -> newIntent(intent(rest))
            else -> {
                val args = if (rest.isEmpty()) emptyList() else fromJson(JSONArray(rest)) as List<Any?>
                println("${words[0]} -> ${module.call(words[0], args)}")
            }
        }
    }

    /**
     * Links over http and https; with default false the filter lacks CATEGORY_DEFAULT and is
     * skipped by MATCH_DEFAULT_ONLY queries.
     */
    private fun linkFilter(default: Boolean = true) = IntentFilter(Intent.ACTION_VIEW).apply {
        if (default) addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme("http")
        addDataScheme("https")
    }

    /** `view URL [REFERRER_NAME]` or `send MIMETYPE TEXT...`. */
    fun intent(spec: String): Intent {
        // limit = 3 keeps spaces in the last part, e.g. "send text/plain from launch" gives the
        // text "from launch".
        val words = spec.split(Regex("\\s+"), limit = 3)
        return when (words[0]) {
            "view" -> Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).apply {
                // The optional third word goes in as a referrer name string, not as a Uri extra.
                words.getOrNull(2)?.let { putExtra(Intent.EXTRA_REFERRER_NAME, it) }
            }
            "send" -> Intent(Intent.ACTION_SEND).apply {
                type = words[1]
                // A send line with no text sends an empty string.
                putExtra(Intent.EXTRA_TEXT, words.getOrElse(2) { "" })
            }
            else -> throw IllegalArgumentException("unknown intent ${words[0]}")
        }
    }

    /**
     * JSON null becomes Kotlin null; arrays and objects turn recursively into lists and maps,
     * other values pass through as org.json gives them.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        else -> value
    }
}
