package net.torrerio.desktop

import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit

/** Run configuration read from `torrerio.*` system properties, plus detection of the running OS. */
object Env {
    /** The production gateway; the default for [api]. */
    const val PRODUCTION_API = "https://api.torrerio.net"

    /** Gateway URL — [PRODUCTION_API] unless overridden via `-Dtorrerio.api`; trailing slashes removed. */
    val api: String = (prop("torrerio.api") ?: PRODUCTION_API).trimEnd('/')

    /** SIP domain override; null when unset. */
    val sip: String? = prop("torrerio.sip")

    /** Local-only mode: [allow] permits only local or private-network addresses (see [isLocal]). */
    val localOnly: Boolean = prop("torrerio.localOnly") == "true"

    /** Demo mode (`-Dtorrerio.demo=true`). */
    val demo: Boolean = prop("torrerio.demo") == "true"

    /** Profile namespace; null when unset. */
    val profile: String? = prop("torrerio.profile")

    /** App version; "dev" when unset. */
    val version: String = prop("torrerio.version") ?: "dev"

    /** Build number; 0 when unset or not a number. */
    val build: Int = prop("torrerio.build")?.toIntOrNull() ?: 0

    /** Screen to open at launch; null when unset. */
    val open: String? = prop("torrerio.open")

    /** Initial window size; null when unset. */
    val windowSize: String? = prop("torrerio.window")

    /**
     * A missing os.name gives an empty string, which matches neither check and is treated as
     * Linux.
     */
    private val os = System.getProperty("os.name")?.lowercase().orEmpty()

    val isWindows: Boolean = os.startsWith("windows")
    val isMac: Boolean = os.startsWith("mac")

    /** Platform name: `-Dtorrerio.platform` when set, otherwise `windows`, `macos` or `linux` from the OS. */
    val platform: String = prop("torrerio.platform") ?: when {
        isWindows -> "windows"
        isMac -> "macos"
        else -> "linux"
    }

    /** Release name: `-Dtorrerio.release` when set; otherwise on Windows `win-arm64` for an ARM64 CPU and
     *  `win-x64` for any other; null elsewhere. */
    val release: String? get() = prop("torrerio.release") ?: if (isWindows) {
        // Any ARM64 spelling other than aarch64 or arm64 falls through to win-x64.
        val arch = System.getProperty("os.arch", "").lowercase()
        if (arch in setOf("aarch64", "arm64")) "win-arm64" else "win-x64"
    } else null

    /** This machine's name with the OS kind appended, at most 100 characters; just the OS kind when no
     *  name can be found. Computed once; failures fall back, never throw. */
    val deviceName: String by lazy {
        // Only Windows and macOS have a friendly-name source; everywhere else the hostname lookup
        // below is used.
        val friendly = if (isWindows) System.getenv("COMPUTERNAME") else if (isMac) run("scutil", "--get", "ComputerName") else null
        // A blank friendly name falls through to the DNS hostname, cut at the first dot, so
        // "box.lan" becomes "box".
        val host = friendly?.trim()?.takeIf { it.isNotEmpty() }
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                ?.substringBefore('.')?.takeIf { it.isNotBlank() }
        val kind = if (isWindows) "Windows" else if (isMac) "Mac" else "Linux"
        (host?.let { "$it ($kind)" } ?: kind).take(100)
    }

    /** System property [name], trimmed. Blank counts as absent. */
    private fun prop(name: String): String? = System.getProperty(name)?.trim()?.takeIf { it.isNotEmpty() }

    /** Runs [cmd] and returns its output when it exits with 0 within 2 s of the output ending; null on
     *  any failure. */
    private fun run(vararg cmd: String): String? = runCatching {
        val proc = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = proc.inputStream.bufferedReader().readText()
        // The output is read to the end before waiting, so a child that fills its pipe cannot
        // block; the 2 s limit starts only after output ends.
        if (proc.waitFor(2, TimeUnit.SECONDS) && proc.exitValue() == 0) out else null
    }.getOrNull()

    /** Whether [url]'s host is `localhost`, `::1`, or an IPv4 literal in 127/8, 10/8, 192.168/16 or
     *  172.16/12 — the only destinations [allow] permits under [localOnly]. Literals only (no DNS):
     *  anything unparseable counts as not local. */
    fun isLocal(url: String): Boolean {
        // URI reports bracketed IPv6 hosts with brackets, and a null host (no scheme or authority)
        // returns false.
        val host = runCatching { URI(url).host }.getOrNull()
            ?.lowercase()?.trim('[', ']') ?: return false
        if (host == "localhost" || host == "::1") return true
        // A non-numeric label becomes -1 so that the range check rejects the host.
        val octets = host.split('.').map { it.toIntOrNull() ?: -1 }
        return octets.size == 4 && octets.all { it in 0..255 } &&
            (octets[0] == 127 || octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) ||
                (octets[0] == 172 && octets[1] in 16..31))
    }

    /** Returns [url] unchanged; throws [IllegalStateException] under [localOnly] when [url] is not
     *  [isLocal]. */
    fun allow(url: String): String {
        // Under localOnly every outbound URL must pass through here; a public host throws rather
        // than being silently rewritten.
        check(!localOnly || isLocal(url)) { "torrerio.localOnly: refusing to connect to $url (development runs use the local test servers only)" }
        return url
    }
}
