/*
 * Host callbacks that supply a Context, take a view to attach, current info, bonus taps and an
 * exit with its BonusController; playingChange does nothing by default.
 */
package com.elvavia.bonuskit.delegate

import android.content.Context
import android.view.View
import com.elvavia.bonuskit.BonusController

interface BonusDelegate {

    fun context(): Context
    fun playingChange() {}
    fun addRemoteToView(view: View)
    fun current(info: Map<String, Any>)
    fun clickAt(bonus: Map<String, Any>)
    fun exit(controller: BonusController)
}
