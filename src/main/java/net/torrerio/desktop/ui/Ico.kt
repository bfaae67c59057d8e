/*
 * Builds a fixed set of 24x24 Compose ImageVector icons from SVG path strings, each created once
 * as a property initializer when the object is first used. Two private builders do the drawing.
 * line strokes every given path in black with round caps and joins and no fill. solid fills every
 * path black, optionally inside a group rotated about the viewport centre. circle turns a centre
 * and radius into path text, so round parts can be mixed with literal paths in either builder;
 * being a function rather than a property, it already works in initializers declared above it.
 */
package net.torrerio.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/*
 * App icons built as ImageVectors from SVG path data.
 *
 * Metrics: viewBox 24, strokeCap/Join round, default stroke width 2.
 * Filled glyphs are drawn with a solid black fill.
 */
object Ico {

    /**
     * Each string becomes its own stroked path through addPathNodes, and all paths of one icon
     * share one width. The 24-unit viewport matches the 24dp default size, so at default size one
     * path unit is one dp.
     */
    private fun line(vararg paths: String, width: Float = 2f): ImageVector =
        ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Paths are added in argument order, which is also paint order; since none is filled,
            // order only shows where strokes overlap.
            paths.forEach {
                addPath(
                    pathData = addPathNodes(it),
                    fill = null,
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = width,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    // A non-zero rotate turns the glyph about the viewport centre.
    private fun solid(vararg paths: String, rotate: Float = 0f): ImageVector =
        ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // addGroup opens a group that holds every path added until clearGroup, so the rotation
            // applies to all paths of the icon at once; pivot 12,12 is the centre of the 24-unit
            // viewport.
            if (rotate != 0f) {
                addGroup(rotate = rotate, pivotX = 12f, pivotY = 12f)
            }
            paths.forEach {
                addPath(pathData = addPathNodes(it), fill = SolidColor(Color.Black))
            }
            // Uses the same test as the addGroup call, so a group is closed only when one was
            // opened; with rotate 0 no group exists at all.
            if (rotate != 0f) {
                clearGroup()
            }
        }.build()

    // Handset path, shared by the phone icons.
    private const val PHONE_PATH =
        "M6.6 10.8a15.1 15.1 0 0 0 6.6 6.6l2.2-2.2a1 1 0 0 1 1-.25 11.4 11.4 0 " +
            "0 0 3.6.6 1 1 0 0 1 1 1V20a1 1 0 0 1-1 1A17 17 0 0 1 3 4a1 1 0 0 1 " +
            "1-1h3.5a1 1 0 0 1 1 1 11.4 11.4 0 0 0 .6 3.6 1 1 0 0 1-.25 1z"

    /**
     * phone, phoneFilled and hangUp all share PHONE_PATH, so editing that string changes all
     * three.
     */
    val phone: ImageVector = line(PHONE_PATH)

    /**
     * Same handset outline as [phone], but filled rather than stroked.
     */
    val phoneFilled: ImageVector = solid(PHONE_PATH)

    // The phone glyph rotated 135deg.
    val hangUp: ImageVector = solid(PHONE_PATH, rotate = 135f)

    val chat = line(
        "M21 12a8 8 0 0 1-11.6 7.1L4 20l1-4.6A8 8 0 1 1 21 12z",
    )

    /**
     * The head is a radius-4 circle centred at 12,8; the shoulder curve runs from 4,20 to 20,20 as
     * one stroke.
     */
    val person = line(
        circle(12f, 8f, 4f),
        "M4 20c1.5-4 4.5-5.5 8-5.5s6.5 1.5 8 5.5",
    )

    /**
     * Each M inside the spoke string starts a new subpath, so the eight spokes are separate
     * strokes and never joined to each other or to the circle.
     */
    val gear = line(
        circle(12f, 12f, 3f),
        "M12 3v2.5M12 18.5V21M3 12h2.5M18.5 12H21M" +
            "5.6 5.6l1.8 1.8M16.6 16.6l1.8 1.8M5.6 18.4l1.8-1.8M16.6 7.4l" +
            "1.8-1.8",
    )

    /**
     * minimize reuses this exact path at width 2.2, so a change to the shape here is not picked up
     * there.
     */
    val chevronDown = line("M6 9l6 6 6-6", width = 2.5f)

    val chevronRight = line("M9 6l6 6-6 6", width = 2.2f)

    val back = line("M15 5l-7 7 7 7", width = 2.2f)

    val pencil = line(
        "M12 20h9", "M16.5 3.5a2.1 2.1 0 0 1 3 3L7 19l-4 1 1-4z",
        width = 2.2f,
    )

    /**
     * The lens circle has radius 7 around 11,11; the handle runs from 20,20 back to 16.5,16.5.
     */
    val search = line(
        circle(11f, 11f, 7f), "M20 20l-3.5-3.5",
        width = 2.2f,
    )

    val cross = line("M6 6l12 12M18 6L6 18", width = 2.4f)

    val arrowOut = line("M7 17L17 7M17 7h-7M17 7v7", width = 2.4f)

    val arrowIn = line("M17 7L7 17M7 17h7M7 17v-7", width = 2.4f)

    val arrowRight = line("M5 12h12M12 6l6 6-6 6", width = 2.6f)

    val arrowLeft = line("M19 12H7M12 6l-6 6 6 6", width = 2.6f)

    val voicemail = line(
        circle(7f, 12f, 3.5f),
        circle(17f, 12f, 3.5f),
        "M7 15.5h10",
        width = 2.2f,
    )

    /**
     * "M12 7.5v.1" is a 0.1-unit segment; with round caps at width 2 it shows as a dot about 2
     * units across above the stem.
     */
    val info = line(circle(12f, 12f, 9f), "M12 11v6M12 7.5v.1")

    val backspace = line(
        "M21 5H9l-6 7 6 7h12a1 1 0 0 0 1-1V6a1 1 0 0 0-1-1z",
        "M17 9.5l-5 5M12 9.5l5 5",
    )

    // 3x3 grid of dots: x = 6|12|18, y = 5|11|17, r = 1.8
    val keypad: ImageVector = solid(
        *listOf(5f, 11f, 17f)
            .flatMap { y -> listOf(6f, 12f, 18f).map { x -> circle(x, y, 1.8f) } }
            .toTypedArray(),
    )

    /**
     * The hands start at the top, 12,7, run down to the centre 12,12, then out to 15,14.
     */
    val clock = line(circle(12f, 12f, 9f), "M12 7v5l3 2")

    val plus = line("M12 5v14M5 12h14", width = 2.2f)

    val check = line("M5 12.5l4.5 4.5L19 7.5", width = 2.4f)

    /**
     * The small a.6 arcs round the three corners of the triangle, which is filled rather than
     * stroked.
     */
    val play = solid(
        "M8 5.2v13.6a.6.6 0 0 0 .9.5l11-6.8a.6.6 0 0 0 0-1L8.9 4.7a.6.6 0 0 0-.9.5z",
    )

    // rect x=6 y=6 w=12 h=12 rx=1.5
    val stop = solid(
        "M7.5 6h9A1.5 1.5 0 0 1 18 7.500v9a1.500 1.500 0 0 1-1.500 1.500h-9A1.500 1.500 " +
            "0 0 1 6 16.500v-9A1.500 1.500 0 0 1 7.500 6z",
    )

    /**
     * The front sheet is a closed rectangle from 8,9 to 20,21. The back sheet is left open: it
     * starts at 5,15 and ends at 15,5, so its ends stop short of the front sheet instead of
     * running behind it.
     */
    val copy = line(
        "M9 9h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V10a1 1 0 0 1 1-1z",
        "M5 15H4a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1h10a1 1 0 0 1 1 1v1",
    )

    /**
     * The plus sits at 19,17 with arms of 3 units each way, beside a head circle shifted left to
     * 10,8.
     */
    val personAdd = line(
        circle(10f, 8f, 4f),
        "M2.5 20c1.4-4 4.200-5.500 7.500-5.500 1.700 0 3.300.400 " +
            "4.600 1.300",
        "M19 14v6M16 17h6",
    )

    /**
     * The ten-vertex outline is closed by z; starFilled repeats the same string, so both must be
     * edited together.
     */
    val star = line(
        "M12 3.5l2.6 5.300 5.900.900-4.300 4.100 1 5.800L12 16.900 6.800 19.600l1-5.800L3.500 9.700l5.900-.900z",
    )

    /**
     * Same outline as [star], filled solid instead of stroked.
     */
    val starFilled = solid(
        "M12 3.5l2.6 5.300 5.900.900-4.300 4.100 1 5.800L12 16.900 6.800 19.600l1-5.800L3.500 9.700l5.900-.900z",
    )

    /**
     * The slash from 4,4 to 20,20 sits in the last string, so it is painted after, and over, the
     * mic strokes.
     */
    val micOff = line(
        "M9 9v2a3 3 0 0 0 4.500 2.600M15 10.500V6a3 3 0 0 0-5.700-1.300",
        "M5.500 11a6.500 6.500 0 0 0 10.400 5.200M18.500 11a6.500 6.500 0 0 1-.400 2.200",
        "M12 17.500V21M4 4l16 16",
    )

    val mic = line(
        "M12 3a3 3 0 0 1 3 3v5a3 3 0 0 1-6 0V6a3 3 0 0 1 3-3z",
        "M5.500 11a6.500 6.500 0 0 0 13 0M12 17.500V21",
    )

    val speaker = line(
        "M4 9.500h3.500L12 5.500v13l-4.500-4H4z", "M15.500 9a4 4 0 0 1 0 6M18 6.500a7.500 7.500 0 0 1 0 11",
    )

    val music = line(
        "M9 18V5.500l10-2V16",
        circle(6.5f, 18f, 2.5f),
        circle(16.5f, 16f, 2.5f),
    )

    val globe = line(
        circle(12f, 12f, 9f),
        "M3 12h18M12 3c2.500 2.600 3.800 5.600 3.800 9s-1.300 6.400-3.800 9c-2.500-2.600-3.800-5.600-3.800-9S9.500 5.600 12 3z",
    )

    val language = line(
        "M4 5.500h9M8.500 3.500v2M11 5.500c-.700 3.500-3 6.300-6.500 8M6.500 9c1 2 2.800 3.600 5 4.500",
        "M12.500 20.500l4-9.500 4 9.500M14 17.500h5",
    )

    val chart = line("M4 20V10M10 20V4M16 20v-7M21 20H3", width = 2.2f)

    /**
     * The triangle closes with z after h-19; the mark below uses the same short-segment dot as
     * info.
     */
    val warning = line("M12 4l9.500 16h-19z", "M12 10v4.500M12 17.300v.100")

    val lock = line(
        "M6 10.500h12a1 1 0 0 1 1 1V19a1 1 0 0 1-1 1H6a1 1 0 0 1-1-1v-7.500a1 1 0 0 1 1-1z",
        "M8.500 10.500V7.500a3.500 3.500 0 0 1 7 0v3",
    )

    val doc = line(
        "M7 3h7l5 5v12a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1z",
        "M14 3v5h5M9 13h6M9 17h6",
    )

    val scale = line(
        "M12 4v16M7 20h10M5 7h14",
        "M5 7l-2.500 6a2.500 2.500 0 0 0 5 0zM19 7l-2.500 6a2.500 2.500 0 0 0 5 0z",
    )

    val signOut = line(
        "M10 4H6a1 1 0 0 0-1 1v14a1 1 0 0 0 1 1h4", "M15 8l4 4-4 4M19 12H9",
    )

    val building = line(
        "M5 21V5a1 1 0 0 1 1-1h8a1 1 0 0 1 1 1v16M15 10h3a1 1 0 0 1 1 1v10M3 21h18",
        "M8.500 8h3M8.500 12h3M8.500 16h3",
    )

    /**
     * The outer path is a closed lens shape built from S curves through both corners; the pupil is
     * a radius-2.8 circle at the centre.
     */
    val eye = line(
        "M2.500 12S6 5.500 12 5.500 21.500 12 21.500 12 18 18.500 12 18.500 2.500 12 2.500 12z",
        circle(12f, 12f, 2.8f),
    )

    val eyeOff = line(
        "M4 4l16 16M9.900 5.800A9 9 0 0 1 12 5.500c6 0 9.500 6.500 9.500 6.500a15 " +
            "15 0 0 1-2.700 3.500M6.200 7.300A15 15 0 0 0 2.500 12S6 18.500 12 18.500a9 " +
            "9 0 0 0 3.700-.800",
        "M9.900 9.900a3 3 0 0 0 4.200 4.200",
    )

    /**
     * The first string draws the lid line, the handle and the tapered body; the second adds two
     * vertical slats inside the body.
     */
    val trash = line(
        "M4 7h16M9 7V4.500h6V7M6.500 7l.800 12a1 1 0 0 0 1 1h7.400a1 1 0 0 0 1-1l.800-12",
        "M10 11v5.500M14 11v5.500",
    )

    /**
     * Same path as [chevronDown] with a thinner stroke, 2.2 instead of 2.5.
     */
    val minimize = line("M6 9l6 6 6-6", width = 2.2f)

    // Circle as two half-arcs, suitable for concatenation into path data.
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0z"
}
