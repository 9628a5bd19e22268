/*
 * Holds process-wide state for a local server (port, access token, running flag, pending call,
 * status text, host address) and a set of static helpers around it. The helpers push the display
 * size to a Flutter engine, keep trial, paid and freeze timestamps in the "ptom" shared
 * preferences, read recent addresses from the message providers, store a short list of sent
 * numbers, hand an image to the SMS app and convert values to JSON. The access helpers share those
 * preference keys: paidUntil and freezeTime write what isAccessExpired reads, and ensureTrialStart
 * fixes the start that the trial is measured from. The recent-address and sent-list helpers all
 * key numbers through digitsOnly, so different spellings of one number collapse to one entry. The
 * remaining members cover reflection, exceptions and coroutine contexts, plus abstract
 * field-update hooks for subclasses.
 */
package app.sms

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.WindowManager
import app.context.ContextFold
import app.display.EngineHolder
import app.functional.SuspendLambdaBase
import app.future.ListenerNode
import app.future.PendingResult
import app.future.WaiterNode
import app.insets.WindowInsetsBuilderApi20
import app.insets.WindowInsetsBuilderApi29
import app.insets.WindowInsetsBuilderApi30
import app.intercept.InterceptedContinuation
import app.media.MediaMetadataHolder
import app.platform.SdkVersion
import app.reflect.ThrowableMethods
import app.result.FailedResult
import app.window.WindowInsetsApi30
import com.galneria.ptom.ptom.PtoMService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.Closeable
import java.io.File
import java.lang.reflect.Array
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineDispatcher as TaskDispatcher
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the companion carries behaviour; subclasses must implement the seven abstract update hooks
 * at the bottom, and no companion member calls them.
 */
abstract class PtoMUtils {

    companion object {

        @JvmField @Volatile var serverPort: Int = 8765
        /**
         * Empty means no token is loaded yet; ensureToken fills it once and returns early on every
         * later call.
         */
        @JvmField @Volatile var authToken: String = ""
        @JvmField @Volatile var isRunning: Boolean = false
        @JvmField @Volatile var pendingCall: String = ""
        @JvmField @Volatile var statusText: String = "En attente du PC"
        @JvmField @Volatile var hostAddress: String = ""

        /**
         * Sends the window's full pixel size and screen density to the Flutter engine as display
         * 0, and returns without effect when the context wraps no Activity. Example: bounds
         * 0,0,1080,2400 with density 2.75 send width 1080, height 2400 and ratio 2.75. target must
         * be a FlutterEngine, or the final cast throws.
         */
        @JvmStatic
        fun updateWindowMetrics(context: Context, target: EngineHolder) {
            val activity = getActivity(context) ?: return
            // From Android R the maximum window bounds are used; older versions use the real
            // display size placed at origin 0,0.
            val displaySize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wm = activity.getSystemService(WindowManager::class.java)
                wm!!.maximumWindowMetrics.bounds
            } else {
                @Suppress("DEPRECATION")
                val defaultDisplay = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val point = Point()
                @Suppress("DEPRECATION")
                defaultDisplay.getRealSize(point)
                Rect(0, 0, point.x, point.y)
            }
            val insetsCompat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsApi30.instance.compute(activity)
            } else {
                val builder = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> WindowInsetsBuilderApi30()
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> WindowInsetsBuilderApi29()
                    else -> WindowInsetsBuilderApi20()
                }
                builder.build()
            }
            val left = displaySize.left
            val top = displaySize.top
            val right = displaySize.right
            val bottom = displaySize.bottom
            // These checks throw IllegalArgumentException for inverted bounds before anything
            // reaches the engine.
            require(left <= right) { "Left must be less than or equal to right, left: $left, right: $right" }
            require(top <= bottom) { "top must be less than or equal to bottom, top: $top, bottom: $bottom" }
            val width = Rect(left, top, right, bottom).width()
            val height = Rect(left, top, right, bottom).height()
            val ratio = context.resources.displayMetrics.density
            (target as FlutterEngine).flutterJNI.updateDisplayMetrics(0, width.toFloat(), height.toFloat(), ratio)
        }

        /**
         * Passes any ordinary value through; only a FailedResult stops the caller, by rethrowing
         * its stored exception.
         */
        @JvmStatic
        fun throwIfFailed(value: Any?) {
            if (value is FailedResult) throw value.exception
        }

        // Bit 8 of the mask means the name was left at its default (none).
        @JvmStatic
        fun startDaemonThread(prefix: String?, block: () -> Unit, mask: Int) {
            // Example: mask 8 discards the prefix so the thread keeps its default name; mask 0
            // with prefix "sync" names the thread "sync"; a null prefix also leaves the default
            // name.
            var name = prefix
            if ((mask and 8) != 0) name = null
            val thread = object : Thread() {
                override fun run() {
                    block()
                }
            }
            // A daemon thread does not keep the process alive once all non-daemon threads end; the
            // flag has to be set before start, because setting it on a live thread throws.
            thread.isDaemon = true
            if (name != null) thread.name = name
            thread.start()
        }

        /**
         * Records e2 as suppressed by e1; the identity check comes first because
         * Throwable.addSuppressed throws IllegalArgumentException when a throwable would suppress
         * itself.
         */
        @JvmStatic
        fun addSuppressedCompat(e1: Throwable, e2: Throwable) {
            if (e1 === e2) return
            val sdkVersion = SdkVersion.value
            // Below KitKat the call goes through the reflective handle and does nothing when that
            // handle is null. An unknown version takes the direct call.
            if (sdkVersion != null && sdkVersion < Build.VERSION_CODES.KITKAT) {
                ThrowableMethods.addSuppressedMethod?.invoke(e1, e2)
            } else {
                e1.addSuppressed(e2)
            }
        }

        /**
         * Closes the stream the way a try-with-resources block would: a null stream is skipped, a
         * close error propagates when nothing was thrown, and otherwise it is attached to thrown
         * so the first failure stays the one seen.
         */
        @JvmStatic
        fun closeWithSuppressed(stream: Closeable?, thrown: Throwable?) {
            if (stream == null) return
            if (thrown == null) {
                stream.close()
                return
            }
            try {
                stream.close()
            } catch (closeError: Throwable) {
                addSuppressedCompat(thrown, closeError)
            }
        }

        // True when there is no running paid period and either the freeze time or the trial has passed.
        @JvmStatic
        fun isAccessExpired(context: Context): Boolean {
            // Trace: a paid_until in the future returns false at once. Otherwise a positive
            // freeze_at that has been reached returns true. With no freeze, or one still ahead, a
            // trial starting at T expires at T plus TRIAL_MS, so at T plus 16 days this returns
            // true.
            val paidUntil = context.getSharedPreferences("ptom", Context.MODE_PRIVATE).getLong("paid_until", 0)
            if (paidUntil <= 0 || System.currentTimeMillis() >= paidUntil) {
                val freeze = context.getSharedPreferences("ptom", Context.MODE_PRIVATE).getLong("freeze_at", 0)
                if (freeze <= 0 || System.currentTimeMillis() < freeze) {
                    val trialStart = context.getSharedPreferences("ptom", Context.MODE_PRIVATE).getLong("trial_start", 0)
                    // A trial_start of zero or less counts as not started, so access stays open
                    // until ensureTrialStart records one.
                    if (trialStart <= 0 || System.currentTimeMillis() < trialStart + TRIAL_MS) return false
                }
                return true
            }
            return false
        }

        /**
         * Stores the later of the stored and given paid-until times and returns it, so this method
         * never moves the value back. Example: stored 5000 with value 3000 gives 5000. A write
         * happens when the value grows, or when it is still ahead of now while freeze_at is set; a
         * result ahead of now therefore always leaves freeze_at at 0, so isAccessExpired sees the
         * paid period.
         */
        @JvmStatic
        fun paidUntil(context: Context, value: Long): Long {
            val sp = context.getSharedPreferences("ptom", Context.MODE_PRIVATE)
            val previous = sp.getLong("paid_until", 0)
            val next = if (value > previous) value else previous
            if (next != previous || (next > System.currentTimeMillis() && sp.getLong("freeze_at", 0) > 0)) {
                val editor = sp.edit().putLong("paid_until", next)
                if (next > System.currentTimeMillis()) editor.putLong("freeze_at", 0)
                editor.apply()
            }
            return next
        }

        /**
         * A negative value only reads the stored freeze time. Any other value is written and
         * returned, and 0 clears the freeze because isAccessExpired ignores values of 0 or less.
         * commit writes synchronously, unlike the apply calls elsewhere, so the new value is on
         * disk when this returns.
         */
        @JvmStatic
        fun freezeTime(context: Context, value: Long): Long {
            val sp = context.getSharedPreferences("ptom", Context.MODE_PRIVATE)
            if (value < 0) return sp.getLong("freeze_at", 0)
            if (value != sp.getLong("freeze_at", 0)) {
                sp.edit().putLong("freeze_at", value).commit()
            }
            return value
        }

        /**
         * Returns the trial start, creating it as now on first use. A positive value earlier than
         * that start replaces it, so the start only moves earlier: with nothing stored, now N and
         * value N minus 5000, the stored start becomes N minus 5000. Later values and values of
         * zero or less are ignored.
         */
        @JvmStatic
        fun ensureTrialStart(context: Context, value: Long): Long {
            val sp = context.getSharedPreferences("ptom", Context.MODE_PRIVATE)
            var trialStart = sp.getLong("trial_start", 0)
            if (trialStart <= 0) trialStart = System.currentTimeMillis()
            if (value > 0 && value < trialStart) trialStart = value
            if (trialStart != sp.getLong("trial_start", 0)) {
                sp.edit().putLong("trial_start", trialStart).apply()
            }
            return trialStart
        }

        /**
         * Reads a Boolean flag from the application's manifest meta-data; a missing package entry,
         * missing meta-data or missing key all give false.
         */
        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            val metaData = try {
                val info = context.applicationContext.packageManager.getApplicationInfo(
                    context.applicationContext.packageName,
                    PackageManager.GET_META_DATA
                )
                info.metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata")
                null
            }
            return metaData != null && metaData.getBoolean("io.flutter.embedding.android.EnableContentSizing", false)
        }

        /**
         * Turns a value into something org.json accepts, recursing through collections, arrays and
         * maps. Example: a list of 1, "a" and null becomes a JSONArray of 1, "a" and
         * JSONObject.NULL. Map keys are cast to String, so a non-String key throws and the catch
         * makes the whole map null. Other java.* types become their toString form; any other type,
         * or any exception during conversion, gives null.
         */
        @JvmStatic
        fun toJsonValue(value: Any?): Any? {
            if (value == null) return JSONObject.NULL
            // Values that are already JSON are returned as they are, so nested JSON is not
            // rebuilt.
            if (value is JSONArray || value is JSONObject || value == JSONObject.NULL) return value
            return try {
                when {
                    value is Collection<*> -> {
                        val arr = JSONArray()
                        for (item in value) arr.put(toJsonValue(item))
                        arr
                    }
                    // Arrays are read through java.lang.reflect.Array, so primitive arrays such as
                    // int[] are handled element by element without a cast.
                    value.javaClass.isArray -> {
                        val arr = JSONArray()
                        val len = Array.getLength(value)
                        for (i in 0 until len) arr.put(toJsonValue(Array.get(value, i)))
                        arr
                    }
                    value is Map<*, *> -> {
                        val obj = JSONObject()
                        for (e in value) {
                            val key = e.key
                            obj.put(key as String, toJsonValue(e.value))
                        }
                        obj
                    }
                    value is Boolean || value is Byte || value is Char || value is Double || value is Float || value is Int || value is Long || value is Short -> value
                    value is String -> value
                    value.javaClass.getPackage().name.startsWith("java.") -> value.toString()
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Merges up to 200 of the newest rows of a message provider into the caller's map through
         * putRecentAddress. A query that throws, a null cursor or a missing address column leaves
         * the map untouched.
         */
        @JvmStatic
        fun loadRecentAddresses(service: PtoMService, uri: Uri, addresses: LinkedHashMap<String, Pair<Long, String>>) {
            var cursor: Cursor? = null
            try {
                cursor = service.contentResolver.query(
                    uri, arrayOf("address", "date"), null, null, "date DESC"
                )
            } catch (e: Exception) {
                return
            }
            if (cursor == null) return
            cursor.use { c ->
                val addressIndex = c.getColumnIndex("address")
                val dateIndex = c.getColumnIndex("date")
                // This return leaves loadRecentAddresses itself because use is inline, and use
                // still closes the cursor on the way out.
                if (addressIndex < 0) return
                var count = 0
                // Rows arrive newest first from the date DESC sort, so stopping at 200 keeps the
                // most recent ones.
                while (c.moveToNext() && count < 200) {
                    count++
                    var dateMs = 0L
                    // A missing date column leaves dateMs at 0, so such rows never replace an
                    // entry that already has a positive date.
                    if (dateIndex >= 0) {
                        val rawDate = c.getLong(dateIndex)
                        // Values below 10^10 are taken as seconds and turned into milliseconds.
                        if (rawDate > 0) {
                            // Example: 5,000,000,000 is read as seconds and becomes
                            // 5,000,000,000,000 ms, while 20,000,000,000 is kept as milliseconds.
                            dateMs = if (rawDate < 10000000000L) rawDate * 1000 else rawDate
                        }
                    }
                    val rawAddress = c.getString(addressIndex) ?: ""
                    putRecentAddress(addresses, rawAddress, dateMs)
                }
            }
        }

        /**
         * Records one address under its digit key unless it has fewer than 10 digits or is older
         * than the entry already there. Example: "+1 (555) 123-4567" gives 15551234567, which
         * digitsOnly trims to 5551234567. An equal date overwrites the entry with the trimmed raw
         * text; replacing an existing key keeps its original place in the LinkedHashMap order.
         */
        @JvmStatic
        fun putRecentAddress(addresses: LinkedHashMap<String, Pair<Long, String>>, rawAddress: String, dateMs: Long) {
            val normalized = rawAddress.trim()
            val key = digitsOnly(normalized)
            if (key.length < 10) return
            val previous = addresses[key]
            if (previous != null && dateMs < previous.first) return
            addresses[key] = dateMs to normalized
        }

        /**
         * Looks up one recipient id in the canonical-addresses table of the combined SMS and MMS
         * provider and returns its address. It returns an empty string when the query throws,
         * gives no cursor or matches no row.
         */
        @JvmStatic
        fun getCanonicalAddress(service: PtoMService, recipientId: String): String {
            var cursor: Cursor? = null
            try {
                cursor = service.contentResolver.query(
                    android.net.Uri.parse("content://mms-sms/canonical-addresses"),
                    arrayOf("address"), "_id=?", arrayOf(recipientId), null
                )
            } catch (e: Exception) {
                return ""
            }
            if (cursor == null) return ""
            return cursor.use { c ->
                if (c.moveToFirst()) c.getString(0) ?: "" else ""
            }
        }

        /**
         * Returns an IPv4 address of this device. Interfaces that are down or loopback are
         * skipped, and so are loopback and link-local addresses. A match on an interface whose
         * name starts with wlan or contains wifi is returned at once; otherwise the first other
         * match is returned, or an empty string if there is none.
         */
        @JvmStatic
        fun getLocalIpAddress(): String {
            var fallback = ""
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                if (!ni.isUp || ni.isLoopback) continue
                val addrs = ni.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                        val host = addr.hostAddress ?: continue
                        val name = ni.name.lowercase(Locale.ROOT)
                        if (name.startsWith("wlan") || name.indexOf("wifi") >= 0) return host
                        if (fallback.isEmpty()) fallback = host
                    }
                }
            }
            return fallback
        }

        /**
         * Puts number at the front of the stored sent list with the current time, drops older
         * entries with the same digit key, then keeps 20. Example: with "555-123-4567" stored,
         * saving "(555) 1234567" leaves one entry, the new spelling, first. Numbers with fewer
         * than 10 digits are not saved. Each entry is the number, a U+001F separator and the time,
         * one per line, which is the format parseRecents reads.
         */
        @JvmStatic
        fun saveSentRecent(service: PtoMService, number: String) {
            if (digitsOnly(number).length < 10) return
            val sp = service.getSharedPreferences("ptom", Context.MODE_PRIVATE)
            val recents = ArrayList<Pair<String, Long>>()
            recents.add(number to System.currentTimeMillis())
            for (item in parseRecents(sp.getString("sent_recents", "") ?: "")) {
                if (digitsOnly(item.first) != digitsOnly(number)) recents.add(item)
            }
            sp.edit().putString("sent_recents", recents.take(20).joinToString("\n") { it.first + "\u001f" + it.second }).apply()
        }

        /**
         * Reverses the saveSentRecent format. The last U+001F splits each line; lines without it,
         * or starting with it, are dropped, and a time that cannot be read becomes 0.
         */
        @JvmStatic
        fun parseRecents(raw: String): List<Pair<String, Long>> {
            if (raw.isBlank()) return emptyList()
            return raw.split("\n").mapNotNull { line ->
                val i = line.lastIndexOf('\u001f')
                if (i <= 0) null else line.substring(0, i) to (line.substring(i + 1).toLongOrNull() ?: 0L)
            }
        }

        /**
         * Calls registerWith by reflection, so a missing or failing registrant is logged with both
         * messages rather than thrown.
         */
        @JvmStatic
        fun registerGeneratedPlugins(engine: FlutterEngine) {
            try {
                GeneratedPluginRegistrant::class.java.getDeclaredMethod("registerWith", FlutterEngine::class.java).invoke(null, engine)
            } catch (e: Exception) {
                Log.e("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine ($engine) but could not find or invoke the GeneratedPluginRegistrant.")
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        /**
         * Example: " ab-cd ef " becomes "ABCDEF"; Locale.ROOT keeps the upper-casing the same in
         * every device locale.
         */
        @JvmStatic
        fun normalizeUpper(value: String): String = value.trim().uppercase(Locale.ROOT).replace("-", "").replace(" ", "")

        // Keeps only digits and drops the leading 1 of an 11-digit number.
        @JvmStatic
        fun digitsOnly(value: String): String = value.filter { it.isDigit() }.let { if (it.length == 11 && it.startsWith("1")) it.substring(1) else it }

        /**
         * Compares two codes after normalizeUpper, so "abcd-efgh-jkmn" equals "ABCDEFGHJKMN";
         * MessageDigest.isEqual compares the UTF-8 bytes of both forms.
         */
        @JvmStatic
        fun digestEquals(received: String, expected: String): Boolean = MessageDigest.isEqual(normalizeUpper(received).toByteArray(), normalizeUpper(expected).toByteArray())

        /**
         * Returns the same file inside an mms folder of the cache directory on every call. It
         * creates the folder if needed but not the file, so all callers share one image path.
         */
        @JvmStatic
        fun getShareImageFile(context: Context): File {
            val dir = File(context.cacheDir, "mms")
            if (!dir.exists()) dir.mkdirs()
            return File(dir, "share.jpg")
        }

        /**
         * Follows the chain of ContextWrapper base contexts until it reaches an Activity; a chain
         * that ends in a context which is not a wrapper gives null.
         */
        @JvmStatic
        fun getActivity(context: Context?): Activity? {
            if (context == null) return null
            if (context is Activity) return context
            if (context is ContextWrapper) return getActivity(context.baseContext)
            return null
        }

        /**
         * Reads the device's Settings.Secure ANDROID_ID and returns an empty string when the
         * setting is null.
         */
        @JvmStatic
        fun getAndroidId(context: Context): String =
            android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""

        /**
         * Finds the access token in three steps: the in-memory field, then the stored "token"
         * preference, then a new random token that is saved and kept. The alphabet has 32 letters
         * and digits, without I, O, 0 and 1. Twelve picks are grouped 4-4-4 with dashes;
         * digestEquals strips those dashes, so a code typed with or without them matches.
         */
        @JvmStatic
        fun ensureToken(context: ContextWrapper) {
            if (authToken.isNotEmpty()) return
            val stored = context.getSharedPreferences("ptom", Context.MODE_PRIVATE).getString("token", null)
            if (!stored.isNullOrBlank()) { authToken = stored; return }
            val random = SecureRandom()
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val sb = StringBuilder(12)
            repeat(12) { sb.append(chars[random.nextInt(chars.length)]) }
            val compact = sb.toString()
            val token = "${compact.substring(0, 4)}-${compact.substring(4, 8)}-${compact.substring(8, 12)}"
            context.getSharedPreferences("ptom", Context.MODE_PRIVATE).edit().putString("token", token).apply()
            authToken = token
        }

        /**
         * Sends the shared image, the number and the text to the default SMS app through
         * ACTION_SEND. Read access to the fixed content URI is granted to that package and is also
         * carried by the intent's clip data and flag. If starting the targeted intent throws, it
         * retries through a chooser with no package set; a second failure is swallowed, so the
         * caller gets no error either way.
         */
        @JvmStatic
        fun shareImageViaSms(context: Context, number: String, text: String) {
            val imageUri = Uri.parse("content://com.example.ptom.ptom.images/share.jpg")
            val defaultPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(context)
            if (defaultPackage != null && defaultPackage.isNotEmpty()) {
                context.grantUriPermission(defaultPackage, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val smsIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                putExtra("address", number)
                putExtra("android.intent.extra.PHONE_NUMBER", number)
                putExtra("sms_body", text)
                putExtra(Intent.EXTRA_TEXT, text)
                clipData = android.content.ClipData.newRawUri("PtoM", imageUri)
                // NEW_TASK is needed to start an activity from a context that is not an Activity,
                // such as a service.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                if (defaultPackage != null && defaultPackage.isNotEmpty()) setPackage(defaultPackage)
            }
            try {
                context.startActivity(smsIntent)
            } catch (e: Exception) {
                try {
                    smsIntent.setPackage(null)
                    val chooser = Intent.createChooser(smsIntent, "MMS").apply {
                        clipData = android.content.ClipData.newRawUri("PtoM", imageUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(chooser)
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * Runs a reflection check and turns its two lookup failures into false. A false result
         * logs message when one is given, and a missing class or method logs with its own prefix.
         * Any other exception reaches the caller, and because the function is inline, block may
         * return from the calling function.
         */
        @JvmStatic
        inline fun checkReflection(message: String?, block: () -> Boolean): Boolean {
            return try {
                val ok = block()
                if (!ok && message != null) Log.e("ReflectionGuard", message)
                ok
            } catch (e: java.lang.ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: ${message ?: ""}")
                false
            } catch (e: java.lang.NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ${message ?: ""}")
                false
            }
        }

        /**
         * Sets width, height and rotation on d from the first track whose MIME type starts with
         * image/. The sizes come from d's raw dimensions, swapped for 90 or 270 degrees: raw 4000
         * by 3000 at 90 gives width 3000 and height 4000. With no image track d is left unchanged,
         * and any exception is logged.
         */
        @JvmStatic
        fun readImageTrackSize(d: MediaMetadataHolder, extractor: MediaExtractor) {
            try {
                for (trackIndex in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(trackIndex)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    if (mime == null || !mime.startsWith("image/")) {
                        continue
                    }
                    var rotation = 0
                    if (format.containsKey("rotation-degrees")) {
                        rotation = format.getInteger("rotation-degrees")
                    }
                    var trackW = d.rawWidth
                    var trackH = d.rawHeight
                    if (rotation == 90 || rotation == 270) {
                        val temp = trackW
                        trackW = trackH
                        trackH = temp
                    }
                    d.width = trackW
                    d.height = trackH
                    d.rotation = rotation
                    return
                }
            } catch (e: Exception) {
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        // Only the mirroring part of the EXIF orientation is applied; rotations return the bitmap unchanged.
        @JvmStatic
        fun applyExifOrientation(bitmap: android.graphics.Bitmap?, orientation: Int): android.graphics.Bitmap? {
            // A null bitmap is returned as null, and only the four mirror cases build a new
            // bitmap.
            if (bitmap == null) return bitmap
            val matrix = android.graphics.Matrix()
            when (orientation) {
                android.media.ExifInterface.ORIENTATION_NORMAL,
                android.media.ExifInterface.ORIENTATION_ROTATE_90,
                android.media.ExifInterface.ORIENTATION_ROTATE_180,
                android.media.ExifInterface.ORIENTATION_ROTATE_270 -> return bitmap
                // Scaling x by -1 around the bitmap's centre mirrors it left to right while
                // keeping it in bounds; the vertical cases below scale y instead.
                android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
                android.media.ExifInterface.ORIENTATION_TRANSVERSE -> matrix.setScale(-1f, 1f, bitmap.width / 2f, bitmap.height / 2f)
                android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL,
                android.media.ExifInterface.ORIENTATION_TRANSPOSE -> matrix.setScale(1f, -1f, bitmap.width / 2f, bitmap.height / 2f)
                else -> {
                    Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
                    return bitmap
                }
            }
            val oriented = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap may return the same object. The input is recycled only when a new
            // bitmap comes back, so callers must drop their old reference after a flip.
            if (oriented != bitmap) bitmap.recycle()
            return oriented
        }

        /**
         * Uses exact Class equality: Int::class.java is the primitive int, so a method returning
         * java.lang.Integer does not match it; toBoxedClass gives the boxed form.
         */
        @JvmStatic
        fun returnsType(method: Method, type: KClass<*>): Boolean = method.returnType == type.java

        /**
         * Maps a primitive KClass to its wrapper class: Int::class, whose Java form is the
         * primitive int, gives java.lang.Integer, and void gives Void. Classes that are not
         * primitive are returned unchanged.
         */
        @JvmStatic
        fun KClass<*>.toBoxedClass(): Class<*> {
            val javaClass = java
            return if (!javaClass.isPrimitive) {
                javaClass
            } else {
                when (javaClass.name) {
                    "boolean" -> Boolean::class.javaObjectType
                    "char" -> Char::class.javaObjectType
                    "byte" -> Byte::class.javaObjectType
                    "short" -> Short::class.javaObjectType
                    "int" -> Int::class.javaObjectType
                    "float" -> Float::class.javaObjectType
                    "long" -> Long::class.javaObjectType
                    "double" -> Double::class.javaObjectType
                    "void" -> Void::class.java
                    else -> javaClass
                }
            }
        }

        /**
         * Merges two contexts. An empty other returns this unchanged; otherwise each element of
         * other is folded into this by a ContextFold built with 1.
         */
        @JvmStatic
        infix fun CoroutineContext.with(other: CoroutineContext): CoroutineContext {
            return if (other === EmptyCoroutineContext) this
            else other.fold(this, ContextFold(1))
        }

        /**
         * Returns the continuation wrapped for its dispatcher and caches it in intercepted, so
         * later calls reuse the same wrapper. A continuation that is not a SuspendLambdaBase is
         * returned as it is, and without an interceptor the continuation caches itself. The
         * interceptor is cast to CoroutineDispatcher, so any other interceptor type throws
         * ClassCastException, and a null context throws at the !! check.
         */
        @JvmStatic
        fun Continuation<Any?>.intercept(): Continuation<Any?> {
            val self = this as? SuspendLambdaBase ?: return this
            return self.intercepted ?: run {
                val interceptor = self.context!![ContinuationInterceptor]
                if (interceptor != null) InterceptedContinuation(interceptor as TaskDispatcher, self) else self
            }.also { self.intercepted = it }
        }

        /**
         * Wraps an exception in a FailedResult, the value that throwIfFailed recognises and
         * rethrows.
         */
        @JvmStatic
        fun wrapFailure(exception: Throwable): FailedResult = FailedResult(exception)

        /**
         * Collections.singletonList gives an immutable one-element list, and that element may be
         * null.
         */
        @JvmStatic
        fun singletonListOf(value: Any?): List<Any?> = Collections.singletonList(value)

        /**
         * Removes this element when its key matches: a match gives EmptyCoroutineContext, and
         * anything else returns the element itself.
         */
        @JvmStatic
        fun CoroutineContext.Element.shouldRemove(key: CoroutineContext.Key<*>): CoroutineContext =
            if (this.key == key) EmptyCoroutineContext else this

        /**
         * Adding to an element delegates to with, so an empty other returns the element itself.
         */
        @JvmStatic
        operator fun CoroutineContext.Element.plus(other: CoroutineContext): CoroutineContext = this with other

        // 15 days
        private const val TRIAL_MS = 15L * 24 * 60 * 60 * 1000
    }

    /**
     * Subclasses provide these field updates for waiter nodes and pending results; each
     * compareAndSet variant returns a Boolean whose meaning the subclass defines.
     */
    abstract fun putNext(waiter: WaiterNode?, next: WaiterNode?)

    abstract fun putThread(waiter: WaiterNode?, thread: Thread?)

    abstract fun updateFlag(value: Boolean)

    abstract fun updateState(value: Boolean)

    abstract fun compareAndSetListener(future: PendingResult?, listener: ListenerNode?): Boolean

    abstract fun compareAndSetValue(future: PendingResult?, expect: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: PendingResult?, expect: WaiterNode?, update: WaiterNode?): Boolean
}
