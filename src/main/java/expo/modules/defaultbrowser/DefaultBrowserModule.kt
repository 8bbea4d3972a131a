package expo.modules.defaultbrowser

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream

// DefaultBrowser native module (Expo Modules API).
//
// Capabilities:
//   - Prefs (key-value via SharedPreferences)
//   - Shared-text intake (onSharedTextChanged event + getInitialSharedText())
//   - Incoming VIEW URL intake (onIncomingUrl event + getInitialViewUrl())
//   - Default-browser detection
//   - Installed-browser discovery + launch
//
// Debug logging: only fires when FLAG_DEBUGGABLE is set (release-safe).
class DefaultBrowserModule : Module() {

    /** Latest ACTION_SEND intent received via onNewIntent. */
    private var latestSendIntent: Intent? = null
    /** Latest ACTION_VIEW intent received via onNewIntent. */
    private var latestViewIntent: Intent? = null
    /** One-shot consumers of each. */
    private var sendIntentConsumed: Boolean = false
    private var viewIntentConsumed: Boolean = false
    /** Extras to inject into the current launch Intent. Set by openInBrowser
     *  before calling a launch* method, cleared after. */
    private var pendingExtras: List<Map<String, Any?>>? = null

    /**
     * Sets `android.intent.extra.REFERRER` to an empty Uri on every launch.
     * [applyPendingExtras] runs afterwards and may overwrite it.
     */
    private fun applyReferrerStrip(intent: Intent) {
        // Runs before applyPendingExtras in startWith, so a caller-supplied REFERRER entry
        // replaces this empty Uri. With no such entry, the empty Uri is what gets sent.
        intent.putExtra("android.intent.extra.REFERRER", Uri.EMPTY)
    }

    // ─── Debug logging — compiled-in but no-op at runtime unless DEBUGGABLE ───
    private val isDebuggable: Boolean by lazy {
        // lazy evaluates once. If no context exists at first use, logging stays off for the
        // module's lifetime.
        val ctx = appContext.reactContext ?: return@lazy false
        (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
    private fun dlog(msg: String) {
        if (isDebuggable) Log.d("DefaultBrowser", msg)
    }

    override fun definition() = ModuleDefinition {
        Name("DefaultBrowser")

        // Events the JS layer subscribes to.
        Events("onSharedTextChanged", "onIncomingUrl")

        // Capture both shared-text AND external VIEW URLs. Only the latest
        // intent of each kind is kept, which is why JS calls the initial
        // getters during mount.
        OnNewIntent { intent ->
            when (intent.action) {
                Intent.ACTION_VIEW -> {
                    latestViewIntent = intent
                    // A new intent re-arms the one-shot getter, even if JS consumed an earlier
                    // one.
                    viewIntentConsumed = false
                    extractViewUrl(intent)?.let { url ->
                        sendEvent("onIncomingUrl", mapOf("url" to url))
                    }
                }
                Intent.ACTION_SEND -> {
                    latestSendIntent = intent
                    sendIntentConsumed = false
                    extractSharedText(intent)?.let { text ->
                        sendEvent("onSharedTextChanged", mapOf("text" to text))
                    }
                }
                else -> return@OnNewIntent
            }
            // Reached only for VIEW and SEND; other actions return early and leave the activity
            // intent alone. This keeps the fromActivity fallback in the getters pointing at the
            // newest intent.
            appContext.currentActivity?.intent = intent
        }

        // Returns the most recent shared text on first ask; null afterwards.
        Function("getInitialSharedText") {
            if (sendIntentConsumed) return@Function null
            val fromCache = latestSendIntent
            val fromActivity = appContext.currentActivity?.intent
            // The cached intent wins. The activity intent covers a cold start, where the launch
            // intent never passes through OnNewIntent.
            val intent = fromCache ?: fromActivity ?: return@Function null
            val text = extractSharedText(intent) ?: return@Function null
            // Marked consumed only once text was actually extracted. A non-text intent leaves the
            // flag unset, so a later call can still succeed.
            sendIntentConsumed = true
            text
        }

        // Returns the most recent external-VIEW URL on first ask. Mirrors
        // getInitialSharedText.
        Function("getInitialViewUrl") {
            if (viewIntentConsumed) return@Function null
            val fromCache = latestViewIntent
            val fromActivity = appContext.currentActivity?.intent
            val intent = fromCache ?: fromActivity ?: return@Function null
            val url = extractViewUrl(intent) ?: return@Function null
            // Same rule as getInitialSharedText: consumed only after a usable http/https URL was
            // found.
            viewIntentConsumed = true
            url
        }

        // Lets JS mark the cached VIEW URL as consumed.
        Function("markViewUrlConsumed") {
            // Lets JS stop getInitialViewUrl from replaying a URL already delivered through
            // onIncomingUrl.
            viewIntentConsumed = true
        }

        Function("markSharedTextConsumed") {
            sendIntentConsumed = true
        }

        Function("getBoolPref") { key: String, defaultValue: Boolean ->
            val ctx = appContext.reactContext ?: return@Function defaultValue
            // All four pref functions share this file name, so renaming it orphans stored values.
            ctx.getSharedPreferences("browser_flow_prefs", Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue)
        }

        Function("setBoolPref") { key: String, value: Boolean ->
            val ctx = appContext.reactContext ?: return@Function
            ctx.getSharedPreferences("browser_flow_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply()
        }

        Function("getStringPref") { key: String, defaultValue: String ->
            val ctx = appContext.reactContext ?: return@Function defaultValue
            ctx.getSharedPreferences("browser_flow_prefs", Context.MODE_PRIVATE)
                .getString(key, defaultValue) ?: defaultValue
        }

        Function("setStringPref") { key: String, value: String ->
            val ctx = appContext.reactContext ?: return@Function
            ctx.getSharedPreferences("browser_flow_prefs", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply()
        }

        Function("isDefaultBrowser") {
            val defaultPkg = resolveDefaultBrowserPackage() ?: return@Function false
            // With no context the right side is null, and the comparison gives false.
            defaultPkg == appContext.reactContext?.packageName
        }

        Function("getDefaultBrowserPackage") {
            resolveDefaultBrowserPackage()
        }

        Function("getInstalledBrowsers") {
            val ctx = appContext.reactContext ?: return@Function emptyList<String>()
            // Any https URL works as the probe; only handlers for the scheme matter.
            val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
            val res = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.queryIntentActivities(
                    probe,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.queryIntentActivities(probe, PackageManager.MATCH_ALL)
            }
            // One package may expose several matching activities; distinct leaves one entry per
            // package. This app is excluded.
            res.map { it.activityInfo.packageName }
                .filter { it != ctx.packageName && !it.startsWith("com.android.internal") }
                .distinct()
        }

        // 96×96 PNG data URL of the package's icon.
        Function("getBrowserIcon") { packageName: String ->
            val ctx = appContext.reactContext ?: return@Function null
            try {
                val drawable = ctx.packageManager.getApplicationIcon(packageName)
                val bitmap = if (
                    drawable is BitmapDrawable && drawable.bitmap != null
                ) {
                    // Scales to exactly 96×96 without keeping the aspect ratio, so non-square
                    // icons are stretched.
                    Bitmap.createScaledBitmap(drawable.bitmap, 96, 96, true)
                } else {
                    // Adaptive and vector icons are not BitmapDrawable, so they are drawn onto a
                    // transparent 96×96 canvas.
                    Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also { bmp ->
                        val canvas = Canvas(bmp)
                        drawable.setBounds(0, 0, 96, 96)
                        drawable.draw(canvas)
                    }
                }
                val out = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                // NO_WRAP keeps line breaks out of the data URL.
                val encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                "data:image/png;base64,$encoded"
            } catch (_: Exception) {
                // An unknown package throws NameNotFoundException and ends up here as null.
                null
            }
        }

        // List fully-qualified activity class names for a package.
        Function("getBrowserActivities") { packageName: String ->
            val ctx = appContext.reactContext ?: return@Function emptyList<String>()
            try {
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx.packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
                    )
                } else {
                    @Suppress("DEPRECATION")
                    ctx.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                }
                // activities is null when the package declares none, giving an empty list.
                info.activities?.map { it.name } ?: emptyList()
            } catch (e: Exception) {
                Log.w("DefaultBrowser", "getBrowserActivities($packageName) failed: $e")
                emptyList()
            }
        }

        Function("openInBrowser") { url: String, packageName: String, launchStyleId: String?, extras: List<Map<String, Any?>>? ->
            val ctx = appContext.reactContext ?: return@Function false
            // Refuse to start an Intent for a package that isn't on the device.
            if (!isPackageInstalled(ctx, packageName)) {
                // Returns false instead of letting startActivity fail for a missing package.
                Log.w("DefaultBrowser", "openInBrowser: pkg '$packageName' is not installed; refusing launch")
                return@Function false
            }
            // Stash extras so every launch* internal method can apply them.
            // Cleared in finally regardless of which launch branch was taken.
            pendingExtras = extras
            try {
                // A null or unknown launchStyleId falls through to launchNormal. The branch's
                // Boolean becomes the function's result.
                when (launchStyleId) {
                    "chromium-class" -> launchChromiumIncognito(url, packageName)
                    "chromium-extra" -> launchChromiumIncognitoExtra(url, packageName)
                    "firefox-private" -> launchFirefoxPrivate(url, packageName)
                    "firefox-normal" -> launchFirefoxNormal(url, packageName)
                    "cct-normal" -> launchCctNormal(url, packageName)
                    "cct-private" -> launchCctPrivate(url, packageName)
                    else -> launchNormal(url, packageName)
                }
            } finally {
                pendingExtras = null
            }
        }

        // Given a package name, resolves the launcher Intent and starts it.
        Function("launchPackage") { packageName: String ->
            val ctx = appContext.reactContext ?: return@Function false
            if (!isPackageInstalled(ctx, packageName)) {
                Log.w("DefaultBrowser", "launchPackage: pkg '$packageName' is not installed")
                return@Function false
            }
            val launchIntent = ctx.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                // Assignment replaces any flags the launcher intent had. NEW_TASK is needed
                // because reactContext is not assumed to be an Activity.
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    ctx.startActivity(launchIntent)
                    true
                } catch (e: Exception) {
                    Log.w("DefaultBrowser", "launchPackage($packageName) failed: $e")
                    false
                }
            } else {
                false
            }
        }
    }

    // ─── Extra injection ───────────────────────────────────────────────────

    /**
     * Apply the extras attached to the current launch Intent. Each entry is
     * `{ key, type, value }`:
     *
     *   - `type: "bool"`   → `putExtra(key, value: Boolean)`
     *   - `type: "int"`    → `putExtra(key, value: Int)`
     *   - `type: "string"` → `putExtra(key, value: String)`
     *
     * The `android.intent.extra.REFERRER` key, whatever its type, is always
     * put as a parcelable `Uri`.
     *
     * Runs once per launch, after all the `.setPackage` / `.setFlags` calls.
     */
    private fun applyPendingExtras(intent: Intent) {
        val extras = pendingExtras ?: return
        for (e in extras) {
            // Entries missing a string key or type are skipped silently, and so are entries whose
            // type is not bool, int or string.
            val key = e["key"] as? String ?: continue
            val type = e["type"] as? String ?: continue
            val value = e["value"]

            // Special-case REFERRER — put as a parcelable Uri.
            // Value may be a literal URL, or the sentinel string "{source}".
            // For the sentinel, resolve from the latest incoming VIEW intent.
            if (key == "android.intent.extra.REFERRER") {
                // The entry's type is ignored for this key. A non-string or empty value skips the
                // entry, which leaves the empty Uri from applyReferrerStrip in place.
                val raw = (value as? String).orEmpty()
                if (raw.isEmpty()) continue
                // "{source}" reads only latestViewIntent, not the activity's intent. If no VIEW
                // intent has arrived through OnNewIntent, the result is null and Uri.EMPTY is
                // sent.
                val uri = if (raw == "{source}") resolveSourceReferrer()
                           else runCatching { Uri.parse(raw) }.getOrNull()
                // Falls back to Uri.EMPTY when nothing resolves.
                intent.putExtra("android.intent.extra.REFERRER", uri ?: Uri.EMPTY)
                continue
            }

            // For bool, only a Boolean or a case-insensitive "true" gives true. "1", numbers and
            // null all give false. For string, null becomes "".
            when (type) {
                "bool" -> when (value) {
                    is Boolean -> intent.putExtra(key, value)
                    is String  -> intent.putExtra(key, value.equals("true", ignoreCase = true))
                    else       -> intent.putExtra(key, false)
                }
                "int" -> {
                    // Number.toInt truncates, so 3.9 becomes 3. A string like "3.9" or "abc" fails
                    // toIntOrNull and becomes 0.
                    val n = when (value) {
                        is Number -> value.toInt()
                        is String -> value.toIntOrNull() ?: 0
                        else      -> 0
                    }
                    intent.putExtra(key, n)
                }
                "string" -> intent.putExtra(key, value?.toString().orEmpty())
            }
        }
    }

    /**
     * Resolver for the `{source}` referrer substitution, read from
     * `latestViewIntent`. Prefers, in order:
     *   1. `android.intent.extra.REFERRER` if set as a Uri.
     *   2. `android.intent.extra.REFERRER_NAME`, parsed as a Uri.
     *
     * Returns null if nothing suitable is available.
     */
    private fun resolveSourceReferrer(): Uri? {
        val view = latestViewIntent ?: return null
        // Standard Android referrer Uri, if the caller set one directly.
        view.getParcelableExtra<Uri?>("android.intent.extra.REFERRER")?.let { return it }
        // REFERRER_NAME is a String; convert to Uri for parcelable passthrough.
        val name = view.getStringExtra("android.intent.extra.REFERRER_NAME")
        // An empty REFERRER_NAME counts as absent.
        if (!name.isNullOrEmpty()) {
            return runCatching { Uri.parse(name) }.getOrNull()
        }
        return null
    }

    private fun isPackageInstalled(ctx: Context, pkg: String): Boolean {
        // Blank names are rejected without querying PackageManager.
        if (pkg.isBlank()) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.getPackageInfo(
                    pkg,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(pkg, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun startWith(ctx: Context, intent: Intent) {
        applyReferrerStrip(intent)
        // Order matters: the referrer strip goes first so the caller's extras win on any shared
        // key. Every launch path goes through here, so each fallback Intent gets both again.
        applyPendingExtras(intent)
        ctx.startActivity(intent)
    }

    // ─── Launchers ─────────────────────────────────────────────────────────

    private fun launchNormal(url: String, pkg: String): Boolean {
        val ctx = appContext.reactContext ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(pkg)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        return try { startWith(ctx, intent); true }
        catch (e: Exception) { Log.w("DefaultBrowser", "launchNormal($pkg) failed: $e"); false }
    }

    // Chromium-family private launch. Strategy: first try the
    // `com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB` flag on a
    // package-targeted Intent. Only if that fails do we fall back to
    // enumerating the package's own activities and probing for an
    // incognito-like class.
    private fun launchChromiumIncognitoExtra(url: String, pkg: String): Boolean {
        if (appContext.reactContext == null) return false
        val uri = Uri.parse(url)
        // Plain setPackage variant; cheaper than probing, so try it first.
        val plain = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(pkg)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", true)
        }
        // tryStart catches everything, including ActivityNotFoundException, so a failure here
        // moves on to the class probe.
        if (tryStart(plain, "incognito-plain")) return true

        // Fallback: probe discovered incognito-like classes.
        val classes = findIncognitoLikeClasses(pkg)
        for (cls in classes) {
            // Each attempt builds a fresh Intent that targets an explicit component instead of a
            // package. The "url" extra repeats the data Uri.
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                component = ComponentName(pkg, cls)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", true)
                putExtra("url", url)
            }
            if (tryStart(intent, "incognito-class[$cls]")) return true
        }
        Log.w("DefaultBrowser", "incognito-extra($pkg): all strategies failed; classes tried: $classes")
        return false
    }

    /** Launches an Intent and returns whether it succeeded; logs failure context. */
    private fun tryStart(intent: Intent, label: String): Boolean {
        val ctx = appContext.reactContext ?: return false
        return try { startWith(ctx, intent); dlog("$label launched"); true }
        catch (e: Exception) { Log.w("DefaultBrowser", "$label failed: ${e.javaClass.simpleName} ${e.message}"); false }
    }

    private fun launchCctNormal(url: String, pkg: String): Boolean {
        val ctx = appContext.reactContext ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(pkg)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            applyCctTheme(this)
        }
        return try { startWith(ctx, intent); dlog("cct-normal($pkg) launched"); true }
        catch (e: Exception) { Log.w("DefaultBrowser", "launchCctNormal($pkg) failed: $e"); false }
    }

    private fun launchCctPrivate(url: String, pkg: String): Boolean {
        val ctx = appContext.reactContext ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(pkg)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Two different private-mode keys are set on one Intent. A receiving browser reads the
            // keys it knows and ignores the rest.
            putExtra(
                "androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING",
                true,
            )
            putExtra(
                "com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB",
                true,
            )
            applyCctTheme(this)
        }
        return try { startWith(ctx, intent); dlog("cct-private($pkg) launched"); true }
        catch (e: Exception) { Log.w("DefaultBrowser", "launchCctPrivate($pkg) failed: $e"); false }
    }

    private fun launchFirefoxNormal(url: String, pkg: String): Boolean {
        val ctx = appContext.reactContext ?: return false
        val extras = Bundle().apply {
            // A Custom Tabs intent is recognised by the presence of the session extra; a null
            // binder is enough.
            putBinder("android.support.customtabs.extra.SESSION", null)
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(pkg)
            // addFlags keeps existing flags, but the Intent is fresh, so the result matches
            // assigning flags.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtras(extras)
        }
        return try { startWith(ctx, intent); dlog("firefox-normal($pkg) launched via CCT"); true }
        catch (e: Exception) { Log.w("DefaultBrowser", "launchFirefoxNormal($pkg) failed: $e"); false }
    }

    private fun launchFirefoxPrivate(url: String, pkg: String): Boolean {
        val ctx = appContext.reactContext ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(pkg)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Three alternative private-mode keys go on one Intent; which one takes effect depends
            // on the receiving app.
            putExtra("private_browsing_mode", true)
            putExtra("is_private_tab", true)
            putExtra("org.mozilla.gecko.LOAD_IN_PRIVATE_TAB", true)
        }
        return try { startWith(ctx, intent); true }
        catch (e: Exception) { Log.w("DefaultBrowser", "launchFirefoxPrivate($pkg) failed: $e"); false }
    }

    /**
     * Minimal CCT theme — applied only for `cct-normal` / `cct-private` launch
     * styles. These extras affect the rendered UI (toolbar color, nav
     * bar, share button).
     */
    private fun applyCctTheme(intent: Intent) {
        // Same null session marker as launchFirefoxNormal, so both CCT styles open as Custom Tabs.
        val extras = Bundle().apply {
            putBinder("android.support.customtabs.extra.SESSION", null)
        }
        intent.putExtras(extras)
        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", CCT_TOOLBAR_COLOR)
        intent.putExtra("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", CCT_SECONDARY_COLOR)
        intent.putExtra("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", CCT_NAV_COLOR)
        intent.putExtra("androidx.browser.customtabs.extra.NAVIGATION_BAR_DIVIDER_COLOR", CCT_NAV_DIVIDER)
        intent.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", 2)  // 2 = COLOR_SCHEME_DARK
        intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true)
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)  // 1 = show page title
        intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true)
    }

    // Tries the IncognitoTabLauncher component first, then any discovered
    // incognito-like activity of the package.
    private fun launchChromiumIncognito(url: String, pkg: String): Boolean {
        if (appContext.reactContext == null) return false

        // A fixed class name is tried first. If the package lacks it, starting it throws, and
        // tryComponent returns false.
        if (tryComponent(url, pkg, "com.google.android.apps.chrome.IncognitoTabLauncher", Intent.FLAG_ACTIVITY_NEW_TASK)) {
            dlog("incognito($pkg) launched via com.google.android.apps.chrome.IncognitoTabLauncher")
            return true
        }
        val candidates = findIncognitoLikeClasses(pkg)
        for (cls in candidates) {
            // The list may contain the same launcher class again when the package declares it,
            // because its name contains "incognito".
            if (tryComponent(url, pkg, cls, Intent.FLAG_ACTIVITY_NEW_TASK)) {
                dlog("incognito($pkg) launched via discovered $cls")
                return true
            }
        }
        Log.w("DefaultBrowser", "incognito($pkg): no incognito-like activity worked; classes tried: $candidates")
        return false
    }

    private fun tryComponent(url: String, pkg: String, cls: String, flags: Int): Boolean {
        val ctx = appContext.reactContext ?: return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                component = ComponentName(pkg, cls)
                this.flags = flags
            }
            startWith(ctx, intent)
            true
        } catch (_: Exception) {
            // All exceptions map to false, so the caller simply moves to the next candidate.
            false
        }
    }

    /**
     * Scan a package's activities for ones whose class name contains
     * "incognito" or "private" (case-insensitive), excluding settings and
     * preference activities. Order follows the package's activity list.
     */
    private fun findIncognitoLikeClasses(pkg: String): List<String> {
        val ctx = appContext.reactContext ?: return emptyList()
        return try {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.getPackageInfo(
                    pkg,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            }
            info.activities
                ?.map { it.name }
                ?.filter {
                    // Matching runs on the full qualified name, so package segments count too. For
                    // example, "a.b.private.MainActivity" matches on "private".
                    val n = it.lowercase()
                    // Exclude settings/preference activities which also reference
                    // "incognito" but would launch a preference panel, not a tab.
                    (n.contains("incognito") || n.contains("private")) &&
                        !n.contains("settings") &&
                        !n.contains("preference")
                }
                ?: emptyList()
        } catch (e: Exception) {
            Log.w("DefaultBrowser", "findIncognitoLikeClasses($pkg) failed: $e")
            emptyList()
        }
    }

    // ─── Helpers ───────────────────────────────────────────────────────────

    private fun extractSharedText(intent: Intent?): String? {
        if (intent == null) return null
        if (intent.action != Intent.ACTION_SEND) return null
        val type = intent.type ?: return null
        if (!type.startsWith("text/")) return null
        return intent.getStringExtra(Intent.EXTRA_TEXT)
    }

    /**
     * Pulls an http/https URL out of an ACTION_VIEW intent; any other scheme
     * yields null.
     */
    private fun extractViewUrl(intent: Intent?): String? {
        if (intent == null) return null
        if (intent.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        return uri.toString()
    }

    /**
     * Returns the package name of the default HTTPS browser, resolved with
     * `resolveActivity(MATCH_DEFAULT_ONLY)`. Returns null when the resolution
     * lands on `android` or a resolver (chooser) activity.
     */
    private fun resolveDefaultBrowserPackage(): String? {
        val ctx = appContext.reactContext ?: return null
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))

        val exact: ResolveInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.packageManager.resolveActivity(
                probe,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            ctx.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
        }
        val exactPkg = exact?.activityInfo?.packageName
        // Without a single default handler, resolution lands on the platform's "android" package
        // or a chooser activity. Those cases return null, meaning no default.
        if (exactPkg != null && exactPkg != "android" && !exactPkg.contains("resolver", ignoreCase = true)) {
            return exactPkg
        }

        return null
    }
}

// Custom Tabs colours of a dark theme, to match the COLOR_SCHEME_DARK that applyCctTheme sends.
private const val CCT_TOOLBAR_COLOR = 0xFF121212.toInt()
private const val CCT_SECONDARY_COLOR = 0xFF1E1E1E.toInt()
private const val CCT_NAV_COLOR = 0xFF121212.toInt()
private const val CCT_NAV_DIVIDER = 0xFF2C2C2C.toInt()
