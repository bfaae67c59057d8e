/*
 * Turns gateway DTOs into the models the screens use; the group's plan becomes planCode.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.network.GroupDto
import com.torrerio.shared.network.LineDto

fun LineDto.toLine(): Line = Line(oid, e164, display, state, current, elsewhere, canText, note)

fun GroupDto.toGroup(): LineGroup =
    LineGroup(gid, display, members, current, elsewhere, canText, note = note, planCode = plan, state = state)
