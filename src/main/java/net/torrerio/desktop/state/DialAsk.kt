package net.torrerio.desktop.state

/**
 * A pending "which number should this call use?" prompt for a call to [dest]. [picked] is the chosen
 * number, if any; [touched] records that the user has already answered the prompt.
 */
data class DialAsk(val dest: String, val picked: Long?, val touched: Boolean = false)
