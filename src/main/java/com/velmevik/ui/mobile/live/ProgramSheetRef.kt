/*
 * Adapts a program callback into a call to the fragment's openProgramSheet with that program.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.TVProgramItem

internal class ProgramSheetRef(private val fragment: MobileLiveFragment) : (TVProgramItem) -> Unit {
    override fun invoke(program: TVProgramItem) = fragment.openProgramSheet(program)
}
