/*
 * Accepts files whose names contain the temporary bonus prefix, rejecting null names.
 */
package com.elvavia.bonuskit

import java.io.File
import java.io.FilenameFilter

internal class ClearTmpDirectoryFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        name ?: return false
        return name.contains("tmp-bonus-")
    }
}
