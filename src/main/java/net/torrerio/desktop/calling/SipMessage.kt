/*
 * Models a SIP message as a start-line, ordered header pairs and a body, with getters that derive
 * status, reason, method, CSeq and tags from them. parse splits raw text at the first blank CRLF
 * line, joins folded continuation lines, expands compact header names and drops Content-Length.
 * serialize writes the headers back and appends a freshly computed Content-Length. Companion
 * helpers extract URIs, users, display names, tags and parameters from header values, and produce
 * random identifiers and MD5 hex digests.
 */
package net.torrerio.desktop.calling

import java.security.MessageDigest
import java.security.SecureRandom

/** Parsed SIP request or response: a start-line, headers, and optional body. Stateless
 *  helpers for building/parsing/digest live in the companion object. */
class SipMessage(
    val startLine: String,
    val headers: List<Pair<String, String>>,
    val body: String = "",
) {
    val isResponse get() = startLine.startsWith("SIP/2.0 ")
    /**
     * For "SIP/2.0 180 Ringing" this gives 180; a request, or a missing or non-numeric code, gives
     * 0.
     */
    val status get() = if (isResponse) startLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0 else 0
    val reason get() = if (isResponse) startLine.split(' ', limit = 3).getOrNull(2) ?: "" else ""
    /**
     * A response start-line carries no method, so it is read from CSeq instead; for example,
     * "CSeq: 2 INVITE" gives INVITE.
     */
    val method get() = if (isResponse) cseqMethod else startLine.substringBefore(' ')

    /**
     * Name matching ignores case, and the first matching header wins.
     */
    fun header(name: String): String? = headers.firstOrNull { it.first.equals(name, true) }?.second
    fun all(name: String): List<String> = headers.filter { it.first.equals(name, true) }.map { it.second }

    val callId get() = header("Call-ID") ?: ""
    val cseq get() = header("CSeq")?.trim()?.substringBefore(' ')?.toIntOrNull() ?: 0
    val cseqMethod get() = header("CSeq")?.trim()?.substringAfter(' ')?.trim() ?: ""
    val fromTag get() = tagOf(header("From"))
    val toTag get() = tagOf(header("To"))

    /** Serialize with CRLF physical lines plus the one required empty line. */
    fun serialize(): String = buildString {
        append(startLine).append("\r\n")
        headers.forEach { (n, v) -> append(n).append(": ").append(v).append("\r\n") }
        val bytes = body.toByteArray()
        // The length counts the body's encoded bytes rather than its characters. parse drops any
        // incoming Content-Length, so a parsed message serializes with only this one.
        append("Content-Length: ").append(bytes.size).append("\r\n\r\n")
        append(body)
    }

    companion object {
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
        /**
         * Keys are single-letter compact header forms; parse looks them up by the lowercased name.
         */
        private val COMPACT = mapOf(
            "v" to "Via", "f" to "From", "t" to "To", "i" to "Call-ID", "m" to "Contact",
            "l" to "Content-Length", "c" to "Content-Type", "k" to "Supported",
            "e" to "Content-Encoding", "s" to "Subject", "o" to "Event", "r" to "Refer-To",
            "u" to "Allow-Events",
        )

        private val random = SecureRandom()

        fun parse(raw: String): SipMessage? {
            val sep = raw.indexOf("\r\n\r\n")
            // Without a blank line, the whole text is the head and the body is empty.
            val head = if (sep >= 0) raw.substring(0, sep) else raw.trimEnd()
            val body = if (sep >= 0) raw.substring(sep + 4) else ""
            val lines = head.split("\r\n")
            if (lines.isEmpty() || lines[0].isBlank()) return null
            val headers = mutableListOf<Pair<String, String>>()
            for (line in lines.drop(1)) {
                if (line.isEmpty()) continue
                // A line starting with a space or tab continues the previous header and is
                // appended after one space. Such a line appearing before any header falls through
                // and is parsed as a header line.
                if ((line[0] == ' ' || line[0] == '\t') && headers.isNotEmpty()) {
                    val (n, v) = headers.removeAt(headers.lastIndex)   // header line folding
                    headers += n to "$v ${line.trim()}"
                    continue
                }
                val colon = line.indexOf(':')
                // Lines with no colon, or with nothing before the colon, are skipped.
                if (colon <= 0) continue
                val rawName = line.substring(0, colon).trim()
                val name = COMPACT[rawName.lowercase()] ?: rawName
                if (name.equals("Content-Length", true)) continue
                headers += name to line.substring(colon + 1).trim()
            }
            return SipMessage(lines[0], headers, body)
        }

        /**
         * For "<sip:a@h>;tag=abc" this gives abc; with no tag, or a null address, it gives null.
         */
        fun tagOf(addr: String?): String? =
            addr?.let { Regex(";\\s*tag=([^;>,\\s]+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }

        /** The bare URI inside <…>, or the whole thing if unbracketed. */
        fun uriOf(addr: String?): String? {
            addr ?: return null
            if (addr.isBlank()) return null
            val lt = addr.indexOf('<')
            // An unclosed '<' takes the rest of the string, and unbracketed values lose everything
            // from the first ';'.
            return if (lt >= 0) addr.substring(lt + 1, addr.indexOf('>', lt).takeIf { it > lt } ?: addr.length).trim()
            else addr.trim().substringBefore(';')
        }

        /** User part of a sip: URI ("sip:1000@host" → "1000"). */
        fun userOf(uri: String?): String? = uri?.substringAfter(':', "")?.substringBefore('@', "")?.ifBlank { null }

        /** The display-name before <…> (quotes trimmed), or null for bare "sip:…" addresses. */
        fun displayNameOf(addr: String?): String? {
            addr ?: return null
            if (addr.isBlank()) return null
            val lt = addr.indexOf('<')
            // A '<' at index 0 also returns null, because nothing precedes it.
            if (lt <= 0) return null
            return addr.substring(0, lt).trim().trim('"').takeIf { it.isNotBlank() }
        }

        /** Semicolon-parameter map ("a=b; realm=\"r\"") — keys lowercased, values unquoted. */
        fun params(s: String): Map<String, String> = buildMap {
            // A quoted value comes from group 3 and may contain commas or semicolons. An empty
            // quoted value falls back to group 2 trimmed of quotes, giving "". A later duplicate
            // key overwrites an earlier one.
            Regex("([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|[^,;\\s]+)").findAll(s).forEach {
                put(it.groupValues[1].lowercase(),
                    if (it.groupValues[3].isNotEmpty()) it.groupValues[3] else it.groupValues[2].trim('"'))
            }
        }

        /**
         * Each character is drawn from 36 lowercase letters and digits using SecureRandom.
         */
        fun newId(length: Int = 20): String =
            buildString { repeat(length) { append(ALPHABET[random.nextInt(ALPHABET.length)]) } }

        /**
         * z9hG4bK is the RFC 3261 branch magic cookie.
         */
        fun newBranch(): String = "z9hG4bK" + newId(14)

        /**
         * Gives 32 lowercase hex characters, two per digest byte, over the string's
         * default-charset bytes.
         */
        fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
