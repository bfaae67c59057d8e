/*
 * Builds the legal screens as composable content. TermsText and PrivacyText lay out fixed
 * sequences of LegalSection blocks, each filled with Para and Bullets calls whose strings come
 * from passing string keys through tr. TermsBody and PrivacyBody put an Intro line from their own
 * key ahead of those texts. NoticesBody walks the NOTICES list to draw one NoticeCard per entry
 * between two paragraphs. No state is kept here, so what appears and in what order follows only
 * from the order of the calls, and moving a call moves its block on the page.
 */
package net.torrerio.desktop.feature

import androidx.compose.runtime.Composable
import net.torrerio.desktop.ui.tr

@Composable
fun TermsText() {
    LegalSection(tr("terms_s1")) {
        Para(tr("terms_s1_p1"))
        Para(tr("terms_s1_p2"))
        Para(tr("terms_s1_p3"))
    }

    LegalSection(tr("terms_s2")) {
        Para(tr("terms_s2_p1"))
        Para(tr("terms_s2_p2"))
    }

    LegalSection(tr("terms_s3")) {
        Para(tr("terms_s3_p1"))
        Para(tr("terms_s3_p2"))
        Para(tr("terms_s3_p3"))
        Para(tr("terms_s3_p4"))
    }

    LegalSection(tr("terms_s4")) {
        Para(tr("terms_s4_p1"))
        Para(tr("terms_s4_p2"))
        Para(tr("terms_s4_p3"))
    }

    LegalSection(tr("terms_s5")) {
        Para(tr("terms_s5_p1"))
        // The eight keys terms_s5_p2 to terms_s5_p9 go to a single Bullets call as vararg
        // arguments, placed between the section's opening and closing paragraphs; the trailing
        // comma after the last argument is allowed in Kotlin.
        Bullets(
            tr("terms_s5_p2"),
            tr("terms_s5_p3"),
            tr("terms_s5_p4"),
            tr("terms_s5_p5"),
            tr("terms_s5_p6"),
            tr("terms_s5_p7"),
            tr("terms_s5_p8"),
            tr("terms_s5_p9"),
        )
        Para(tr("terms_s5_p10"))
    }

    LegalSection(tr("terms_s6")) {
        Para(tr("terms_s6_p1"))
        Para(tr("terms_s6_p2"))
        Bullets(
            tr("terms_s6_p3"),
            tr("terms_s6_p4"),
            tr("terms_s6_p5"),
        )
    }

    LegalSection(tr("terms_s7")) {
        Para(tr("terms_s7_p1"))
        Para(tr("terms_s7_p2"))
        Para(tr("terms_s7_p3"))
    }

    LegalSection(tr("terms_s8")) {
        Para(tr("terms_s8_p1"))
        Para(tr("terms_s8_p2"))
        Para(tr("terms_s8_p3"))
    }

    LegalSection(tr("terms_s9")) {
        Para(tr("terms_s9_intro"))
        Bullets(
            tr("terms_s9_b1"),
            tr("terms_s9_b2"),
            tr("terms_s9_b3"),
            tr("terms_s9_b4"),
        )
        Para(tr("terms_s9_disclaim"))
        // This is the only paragraph in TermsText given bold = true and color = Warning; the
        // paragraphs on either side of it use Para's defaults.
        Para(tr("terms_s9_warn"), bold = true, color = Warning)
        Para(tr("terms_s9_closing"))
    }

    LegalSection(tr("terms_s10")) {
        Para(tr("terms_s10_p1"))
        Para(tr("terms_s10_p2"))
    }

    LegalSection(tr("terms_s11")) {
        Para(tr("terms_s11_p1"))
        Para(tr("terms_s11_p2"))
    }

    LegalSection(tr("terms_s12")) {
        Para(tr("terms_s12_p1"))
        Para(tr("terms_s12_p2"))
        Para(tr("terms_s12_p3"))
    }

    LegalSection(tr("terms_s13")) {
        Para(tr("terms_s13_p1"))
    }

    LegalSection(tr("terms_s14")) {
        Para(tr("terms_s14_p1"))
        Para(tr("terms_s14_p2"))
    }

    LegalSection(tr("terms_s15")) {
        Para(tr("terms_s15_p1"))
        Para(tr("terms_s15_p2"))
        Para(tr("terms_s15_p3"))
        Para(tr("terms_s15_p4"))
    }

    LegalSection(tr("terms_s16")) {
        Para(tr("terms_s16_p1"))
        Para(tr("terms_s16_p2"))
    }

    LegalSection(tr("terms_s17")) {
        Para(tr("terms_s17_p1"))
        Para(tr("terms_s17_p2"))
        Para(tr("terms_s17_p3"))
        Para(tr("terms_s17_p4"))
        Para(tr("terms_s17_p5"))
        Para(tr("terms_s17_p6"))
        Para(tr("terms_s17_p7"))
        Para(tr("terms_s17_p8"))
        Para(tr("terms_s17_p10"))
    }

    LegalSection(tr("terms_s18")) {
        Para(tr("terms_s18_p1"))
    }

    LegalSection(tr("terms_s19")) {
        Para(tr("terms_s19_p1"))
        Para(tr("terms_s19_p2"))
        Para(tr("terms_s19_p3"))
    }
}

@Composable
fun PrivacyText() {
    // Called with only the trailing lambda, so this relies on LegalSection accepting a call with
    // no title argument.
    LegalSection {
        Para(tr("privacy_p1"))
    }

    LegalSection(tr("privacy_s1")) {
        Para(tr("privacy_s1_p1"))
        Bullets(
            tr("privacy_s1_b1"),
            tr("privacy_s1_b2"),
            tr("privacy_s1_b3"),
            tr("privacy_s1_b4"),
            tr("privacy_s1_b5"),
        )
    }

    LegalSection(tr("privacy_s2")) {
        Para(tr("privacy_s2_intro"))
        Bullets(
            tr("privacy_s2_b1"),
            tr("privacy_s2_b2"),
            tr("privacy_s2_b3"),
            tr("privacy_s2_b4"),
        )
    }

    LegalSection(tr("privacy_s3")) {
        Para(tr("privacy_s3_p1"))
    }

    LegalSection(tr("privacy_s4")) {
        // Sections s4, s8 and s10 start straight with Bullets, with no intro paragraph before the
        // list.
        Bullets(
            tr("privacy_s4_b1"),
            tr("privacy_s4_b2"),
            tr("privacy_s4_b3"),
            tr("privacy_s4_b4"),
        )
    }

    LegalSection(tr("privacy_s5")) {
        Para(tr("privacy_s5_intro"))
        Bullets(
            tr("privacy_s5_b1"),
            tr("privacy_s5_b2"),
            tr("privacy_s5_b3"),
            tr("privacy_s5_b4"),
        )
    }

    LegalSection(tr("privacy_s6")) {
        Para(tr("privacy_s6_intro"))
        Bullets(
            tr("privacy_s6_b1"),
            tr("privacy_s6_b2"),
            tr("privacy_s6_b3"),
            tr("privacy_s6_b4"),
        )
    }

    LegalSection(tr("privacy_s7")) {
        Para(tr("privacy_s7_intro"))
        Bullets(
            tr("privacy_s7_b1"),
            tr("privacy_s7_b2"),
            tr("privacy_s7_b3"),
            tr("privacy_s7_b4"),
        )
    }

    LegalSection(tr("privacy_s8")) {
        Bullets(
            tr("privacy_s8_b1"),
            tr("privacy_s8_b2"),
            tr("privacy_s8_b3"),
        )
    }

    LegalSection(tr("privacy_s9")) {
        Para(tr("privacy_s9_intro"))
        Bullets(
            tr("privacy_s9_b1"),
            tr("privacy_s9_b2"),
            tr("privacy_s9_b3"),
            tr("privacy_s9_b4"),
            tr("privacy_s9_b5"),
            tr("privacy_s9_b6"),
            tr("privacy_s9_b7"),
            tr("privacy_s9_b8"),
            tr("privacy_s9_b9"),
            tr("privacy_s9_b10"),
        )
        // A titled list whose only item is the privacy_s9_email string; title follows the vararg,
        // so it is named after it.
        Bullets(tr("privacy_s9_email"), title = tr("privacy_s9_intro2"))
        Para(tr("privacy_s9_p1"))
    }

    LegalSection(tr("privacy_s10")) {
        Bullets(
            tr("privacy_s10_b1"),
            tr("privacy_s10_b2"),
            tr("privacy_s10_b3"),
        )
    }
}

@Composable
fun TermsBody() {
    Intro(tr("terms_updated"))
    TermsText()
}

@Composable
fun PrivacyBody() {
    Intro(tr("privacy_updated"))
    PrivacyText()
}

// Open-source parts of the app: name, the string key of what it does here, and its licence.
private val NOTICES = listOf(
    Triple("Kotlin and kotlinx", "notice_kotlin", "Apache License 2.0"),
    Triple("Compose Multiplatform and Skiko", "notice_compose", "Apache License 2.0"),
    Triple("WebRTC and webrtc-java", "notice_webrtc", "BSD 3-Clause License (WebRTC) · Apache License 2.0 (webrtc-java)"),
    Triple("OkHttp and Okio", "notice_okhttp", "Apache License 2.0"),
    Triple("Koin", "notice_koin", "Apache License 2.0"),
    Triple("Multiplatform Settings", "notice_settings", "Apache License 2.0"),
    Triple("ICU4J", "notice_icu", "Unicode License v3"),
    Triple("JNA", "notice_jna", "Apache License 2.0 or LGPL 2.1"),
)

@Composable
fun NoticesBody() {
    Para(tr("notices_p1"))
    // Each Triple is destructured, and only the middle key goes through tr, while the name and
    // licence are passed as written. For the JNA entry this calls NoticeCard("JNA",
    // tr("notice_jna"), "Apache License 2.0 or LGPL 2.1").
    NOTICES.forEach { (name, key, licence) -> NoticeCard(name, tr(key), licence) }
    Para(tr("notices_p2"))
}
