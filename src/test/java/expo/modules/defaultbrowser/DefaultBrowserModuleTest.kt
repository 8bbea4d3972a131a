/*
 * Checks DefaultBrowserModule's functions through Host, one fresh simulated device per test. Each
 * test installs packages and sets a default browser as needed, calls module functions by name, and
 * inspects the events Host gathered and the Intents the module started, which
 * Host.startedActivities drains. Coverage spans stored preferences, one-shot delivery of shared
 * text and incoming links, finding the default and installed browsers, icon encoding, and the
 * Intents openInBrowser builds for each launch style, typed extra and referrer.
 */
package expo.modules.defaultbrowser

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DefaultBrowserModuleTest {
    /**
     * JUnit makes a new instance of this class per test, so every test starts from its own Host
     * and module.
     */
    private val host = Host()
    /**
     * Package name that the browser lookups treat as this app's own.
     */
    private val app = "org.melrelia.webwarden"
    private val url = "https://example.org/page"

    /**
     * Opens url in pkg and asserts that the returned flag matches whether exactly one activity was
     * started; returns that Intent, or null when nothing started.
     */
    private fun open(pkg: String, style: String? = null, extras: List<Map<String, Any?>>? = null): Intent? {
        val opened = host.call("openInBrowser", url, pkg, style, extras) as Boolean
        val started = host.startedActivities()
        assertEquals(opened, started.size == 1)
        return started.singleOrNull()
    }

    /**
     * Reads the REFERRER extra as a Uri; the Intent must not be null.
     */
    private fun referrer(intent: Intent?): Uri? {
        @Suppress("DEPRECATION")
        return intent!!.getParcelableExtra("android.intent.extra.REFERRER")
    }

    @Test
    fun prefsKeepValuesAndGiveDefaultsForUnknownKeys() {
        host.call("setBoolPref", "private", true)
        host.call("setStringPref", "browser", "com.example.plain")
        assertEquals(true, host.call("getBoolPref", "private", false))
        assertEquals("com.example.plain", host.call("getStringPref", "browser", ""))
        // An unknown key returns the default passed as the second argument.
        assertEquals(true, host.call("getBoolPref", "unknown", true))
        assertEquals("fallback", host.call("getStringPref", "unknown", "fallback"))
    }

    @Test
    fun sharedTextIsDeliveredOnceFromTheLaunchIntentThenFromTheNewest() {
        host.start(host.intent("send text/plain from launch"))
        // The launch Intent's text is handed out once; the second read is null.
        assertEquals("from launch", host.call("getInitialSharedText"))
        assertNull(host.call("getInitialSharedText"))

        // A share while running both sends onSharedTextChanged and replaces the pending text.
        host.newIntent(host.intent("send text/plain while running"))
        assertEquals(listOf("onSharedTextChanged" to mapOf("text" to "while running")), host.events)
        assertEquals("while running", host.call("getInitialSharedText"))
        assertNull(host.call("getInitialSharedText"))

        host.newIntent(host.intent("send text/plain already shown"))
        // Marking consumed drops pending text that was never read.
        host.call("markSharedTextConsumed")
        assertNull(host.call("getInitialSharedText"))
    }

    @Test
    fun incomingUrlIsDeliveredOnceUntilMarkedConsumed() {
        // An incoming link sends onIncomingUrl and stays pending until read once.
        host.newIntent(host.intent("view https://news.example/a"))
        assertEquals(listOf("onIncomingUrl" to mapOf("url" to "https://news.example/a")), host.events)
        assertEquals("https://news.example/a", host.call("getInitialViewUrl"))
        assertNull(host.call("getInitialViewUrl"))

        host.newIntent(host.intent("view http://news.example/b"))
        assertEquals("http://news.example/b", host.call("getInitialViewUrl"))
        host.newIntent(host.intent("view https://news.example/c"))
        // markViewUrlConsumed clears a link that has not been read.
        host.call("markViewUrlConsumed")
        assertNull(host.call("getInitialViewUrl"))
    }

    @Test
    fun intakeIgnoresOtherMimeTypesAndSchemes() {
        // Only text/plain shares and http or https links are taken; the rest send no event and
        // leave nothing pending.
        host.newIntent(host.intent("send image/png not text"))
        host.newIntent(host.intent("view ftp://files.example/a"))
        host.newIntent(host.intent("view mailto:someone@example.org"))
        assertEquals(emptyList<Any>(), host.events)
        assertNull(host.call("getInitialSharedText"))
        assertNull(host.call("getInitialViewUrl"))
        // A cold start with a non-http link yields nothing either.
        host.start(host.intent("view content://media/1"))
        assertNull(host.call("getInitialViewUrl"))
    }

    @Test
    fun defaultBrowserIsThisAppAnotherOrNone() {
        host.install(app, "$app.MainActivity")
        host.install("com.example.plain", "com.example.plain.Main")
        host.install("com.example.resolver", "com.example.resolver.Main")

        // With the chooser handling links there is no default: false and null.
        host.setDefault("android")
        assertEquals(false, host.call("isDefaultBrowser"))
        assertNull(host.call("getDefaultBrowserPackage"))

        host.setDefault("com.example.plain")
        assertEquals(false, host.call("isDefaultBrowser"))
        assertEquals("com.example.plain", host.call("getDefaultBrowserPackage"))

        host.setDefault(app)
        assertEquals(true, host.call("isDefaultBrowser"))
        assertEquals(app, host.call("getDefaultBrowserPackage"))

        // A chooser that lives outside the "android" package is no default either.
        host.setDefault("com.example.resolver")
        // Unlike a plain browser, a chooser in another package counts as no default.
        assertNull(host.call("getDefaultBrowserPackage"))
    }

    @Test
    fun installedBrowsersListEachPackageOnceWithoutThisApp() {
        // chromish has two link activities but must appear once, and this app is left out; sorting
        // because order is not asserted.
        host.install(app, "$app.MainActivity")
        host.install("com.example.plain", "com.example.plain.Main")
        host.install("com.example.chromish", "com.example.chromish.Main", "com.example.chromish.IncognitoActivity")
        assertEquals(
            listOf("com.example.chromish", "com.example.plain"),
            (host.call("getInstalledBrowsers") as List<*>).sortedBy { it as String },
        )
    }

    @Test
    fun browserIconIsA96PixelPngDataUrl() {
        host.install("com.example.plain", "com.example.plain.Main")
        val icon = host.call("getBrowserIcon", "com.example.plain") as String
        // The icon comes back as a data URL with a Base64 PNG body.
        assertTrue(icon.startsWith("data:image/png;base64,"))
        val png = Base64.getDecoder().decode(icon.removePrefix("data:image/png;base64,"))
        // First four bytes of the PNG signature; the next check expects 96 by 96 even though the
        // installed icon is 48.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        // IHDR: width and height, big-endian, at bytes 16 and 20.
        assertEquals(listOf(96, 96), listOf(16, 20).map { java.nio.ByteBuffer.wrap(png, it, 4).int })
        // An unknown package gives null.
        assertNull(host.call("getBrowserIcon", "com.example.missing"))
    }

    @Test
    fun browserActivitiesListThePackagesClasses() {
        host.install("com.example.chromish", "com.example.chromish.Main", "com.example.chromish.IncognitoActivity")
        // Class names come in install order; an unknown package gives an empty list, not null.
        assertEquals(
            listOf("com.example.chromish.Main", "com.example.chromish.IncognitoActivity"),
            host.call("getBrowserActivities", "com.example.chromish"),
        )
        assertEquals(emptyList<String>(), host.call("getBrowserActivities", "com.example.missing"))
    }

    @Test
    fun openInBrowserStartsAViewIntentInTheChosenPackage() {
        host.install("com.example.plain", "com.example.plain.Main")
        val intent = open("com.example.plain")!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
        assertEquals("com.example.plain", intent.`package`)
        // Exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // An uninstalled or blank package starts nothing and returns false.
        assertNull(open("com.example.missing"))
        assertNull(open(" "))
    }

    @Test
    fun launchPackageStartsTheLauncherActivity() {
        host.install("com.example.plain", "com.example.plain.Main")
        // launchPackage starts the package's launcher activity by explicit component.
        assertEquals(true, host.call("launchPackage", "com.example.plain"))
        val intent = host.startedActivities().single()
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertEquals(ComponentName("com.example.plain", "com.example.plain.Main"), intent.component)
        // An unknown package returns false and starts nothing.
        assertEquals(false, host.call("launchPackage", "com.example.missing"))
        assertEquals(emptyList<Intent>(), host.startedActivities())
    }

    @Test
    fun extrasAreTypedAndBadEntriesSkipped() {
        host.install("com.example.plain", "com.example.plain.Main")
        // One extra entry as the module receives it: key, type name and value.
        fun extra(key: String?, type: String?, value: Any?) = mapOf("key" to key, "type" to type, "value" to value)
        val intent = open("com.example.plain", null, listOf(
            extra("b.true", "bool", true), extra("b.TRUE", "bool", "TrUe"), extra("b.one", "bool", "1"),
            extra("b.num", "bool", 1), extra("b.null", "bool", null),
            extra("i.double", "int", 3.9), extra("i.str", "int", "7"), extra("i.bad", "int", "3.9"),
            extra("i.null", "int", null),
            extra("s.null", "string", null), extra("s.num", "string", 5),
            extra(null, "string", "x"), extra("no.type", null, "x"), extra("f", "float", 1.5),
        ))!!
        // bool: true, or "true" in any case, gives true; "1", the number 1 and null give false,
        // and each key is still present.
        assertEquals(listOf(true, true, false, false, false), listOf("b.true", "b.TRUE", "b.one", "b.num", "b.null").map {
            intent.getBooleanExtra(it, true).also { _ -> assertTrue(intent.hasExtra(it)) }
        })
        // int: 3.9 truncates to 3, "7" parses, "3.9" and null give 0.
        assertEquals(listOf(3, 7, 0, 0), listOf("i.double", "i.str", "i.bad", "i.null").map { intent.getIntExtra(it, -1) })
        // string: null becomes the empty string and 5 becomes "5".
        assertEquals("", intent.getStringExtra("s.null"))
        assertEquals("5", intent.getStringExtra("s.num"))
        // Entries with a null key, a null type or an unknown type such as float are skipped;
        // REFERRER is always there.
        assertEquals(
            setOf("android.intent.extra.REFERRER") + listOf("b.true", "b.TRUE", "b.one", "b.num", "b.null",
                "i.double", "i.str", "i.bad", "i.null", "s.null", "s.num"),
            intent.extras!!.keySet(),
        )
    }

    @Test
    fun referrerIsEmptyUnlessGivenOrTakenFromTheSource() {
        host.install("com.example.plain", "com.example.plain.Main")
        fun ref(value: Any?) = listOf(mapOf("key" to "android.intent.extra.REFERRER", "type" to "string", "value" to value))

        // Without a REFERRER entry the extra is Uri.EMPTY.
        assertEquals(Uri.EMPTY, referrer(open("com.example.plain")))
        // A given string value is parsed into a Uri.
        assertEquals(Uri.parse("https://ref.example/"), referrer(open("com.example.plain", null, ref("https://ref.example/"))))
        // No VIEW Intent has come in yet.
        assertEquals(Uri.EMPTY, referrer(open("com.example.plain", null, ref("{source}"))))

        // The third word arrives as EXTRA_REFERRER_NAME, and {source} is then replaced by that
        // value.
        host.newIntent(host.intent("view https://news.example/a android-app://com.example.reader"))
        assertEquals(Uri.parse("android-app://com.example.reader"), referrer(open("com.example.plain", "cct-normal", ref("{source}"))))

        host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/b"))
            .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.mail"))
            .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.example.other"))
        // When the incoming VIEW Intent carries both, EXTRA_REFERRER wins over
        // EXTRA_REFERRER_NAME; the style does not change the referrer.
        assertEquals(Uri.parse("android-app://com.example.mail"), referrer(open("com.example.plain", "firefox-private", ref("{source}"))))
    }

    @Test
    fun launchStylesPutTheirExtras() {
        host.install("com.example.plain", "com.example.plain.Main")
        // Extra keys a style adds, minus REFERRER, which every open carries.
        fun keys(style: String) = open("com.example.plain", style)!!.extras!!.keySet() - "android.intent.extra.REFERRER"
        val cct = setOf(
            "android.support.customtabs.extra.SESSION", "android.support.customtabs.extra.TOOLBAR_COLOR",
            "android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR",
            "androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR",
            "androidx.browser.customtabs.extra.NAVIGATION_BAR_DIVIDER_COLOR",
            "androidx.browser.customtabs.extra.COLOR_SCHEME", "android.support.customtabs.extra.ENABLE_URLBAR_HIDING",
            "android.support.customtabs.extra.TITLE_VISIBILITY", "android.support.customtabs.extra.SHARE_MENU_ITEM",
        )
        val incognito = "com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB"
        // Each style's set is exact: chromium-extra only the incognito flag, firefox-private three
        // private-mode flags, firefox-normal only a session.
        assertEquals(setOf(incognito), keys("chromium-extra"))
        assertEquals(setOf("private_browsing_mode", "is_private_tab", "org.mozilla.gecko.LOAD_IN_PRIVATE_TAB"), keys("firefox-private"))
        assertEquals(setOf("android.support.customtabs.extra.SESSION"), keys("firefox-normal"))
        assertEquals(cct, keys("cct-normal"))
        // cct-private is cct-normal plus the incognito flag and ephemeral browsing.
        assertEquals(cct + incognito + "androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", keys("cct-private"))
        // An unknown style adds nothing but still opens.
        assertEquals(emptySet<String>(), keys("no-such-style"))

        val themed = open("com.example.plain", "cct-private")!!
        // cct-private asks for color scheme 2 and an opaque toolbar colour: the top byte, shifted
        // down by 24 bits, is 0xFF.
        assertEquals(2, themed.getIntExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", 0))
        assertEquals(0xFF, themed.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0) ushr 24)
        assertTrue(themed.getBooleanExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", false))
    }

    @Test
    fun chromiumStylesFindAnIncognitoActivity() {
        host.install("com.example.chrome", "com.example.chrome.Main", "com.google.android.apps.chrome.IncognitoTabLauncher")
        // chromium-class targets the package's incognito activity by explicit component.
        assertEquals("com.google.android.apps.chrome.IncognitoTabLauncher", open("com.example.chrome", "chromium-class")!!.component!!.className)

        host.install("com.example.fork", "com.example.fork.Main", "com.example.fork.IncognitoSettingsActivity",
            "com.example.fork.PrivatePreferenceActivity", "com.example.fork.PrivateTabActivity")
        // Among IncognitoSettingsActivity, PrivatePreferenceActivity and PrivateTabActivity, only
        // PrivateTabActivity is expected to be picked.
        assertEquals("com.example.fork.PrivateTabActivity", open("com.example.fork", "chromium-class")!!.component!!.className)

        // No activity of the package takes a plain link: chromium-extra falls back to the class.
        shadowOf(host.app.packageManager).clearIntentFilterForActivity(ComponentName("com.example.fork", "com.example.fork.Main"))
        // chromium-extra then starts that class directly, with the link as a url extra along with
        // the incognito flag.
        val fallback = open("com.example.fork", "chromium-extra")!!
        assertEquals("com.example.fork.PrivateTabActivity", fallback.component!!.className)
        assertEquals(url, fallback.getStringExtra("url"))
        assertTrue(fallback.getBooleanExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", false))

        host.install("com.example.plain", "com.example.plain.Main", "com.example.plain.PrivateSettingsActivity")
        // PrivateSettingsActivity does not qualify, so chromium-class opens nothing; with no link
        // activity either, chromium-extra fails too.
        assertNull(open("com.example.plain", "chromium-class"))
        shadowOf(host.app.packageManager).clearIntentFilterForActivity(ComponentName("com.example.plain", "com.example.plain.Main"))
        assertNull(open("com.example.plain", "chromium-extra"))
    }
}
