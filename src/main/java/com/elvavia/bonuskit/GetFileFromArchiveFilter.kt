/*
 * Accepts file names containing the temporary prefix plus archive and file names, so a random
 * suffix added by createTempFile still matches.
 */
package com.elvavia.bonuskit

import java.io.File
import java.io.FilenameFilter

internal class GetFileFromArchiveFilter(
    private val dlyName:String,
    private val fileName:String
) : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        name ?: return false
        return name.contains("tmp-bonus-$dlyName-$fileName")
    }
}
