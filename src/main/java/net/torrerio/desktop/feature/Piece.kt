/*
 * Each piece has a key. A Run builds its key from its first message's id, so its texts must be
 * non-empty.
 */
package net.torrerio.desktop.feature

import com.torrerio.shared.model.Message

/** 排版原语:一段消息(Run)或一个日期分隔(Day)。 */
internal sealed interface Piece { val key: String
    class Day(val label: String, override val key: String) : Piece
    class Run(val out: Boolean, val texts: List<Message>) : Piece { override val key: String = "r-" + texts.first().id } }
