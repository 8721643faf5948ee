/*
 * Extension helpers for drawer icons and the drawer slider. An icon is either set plainly or
 * tinted with R.color.white, which happens only when night-tinting is requested and
 * UiHelper.isNight reports night. Slider items are inserted or given new icons by identifier.
 */
package com.melvevex.memevoicevk

import android.content.Context
import com.melvevex.apphelpers.UIUtils
import com.melvevex.memevoicevk.helpers.UiHelper
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.Iconable
import com.mikepenz.materialdrawer.util.getDrawerItem
import com.mikepenz.materialdrawer.util.getPosition
import com.mikepenz.materialdrawer.util.updateIcon
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

/**
 * Checks night mode with App.getContext(); the overload below takes an explicit Context instead.
 */
internal fun Iconable.setIconToDrawerItem(icon: Int, tintingNight: Boolean) {
    if(tintingNight && UiHelper.isNight(App.getContext())){
        setIconToDrawerItem(icon, R.color.white)
        return
    }else{
        this.icon = ImageHolder(icon)
    }
}

internal fun Iconable.setIconToDrawerItem(icon: Int, tintingNight: Boolean, c: Context) {
    if(tintingNight && UiHelper.isNight(c)){
        setIconToDrawerItem(icon, R.color.white)
        return
    }else{
        this.icon = ImageHolder(icon)
    }
}

/**
 * Tints the drawable through UIUtils.getTintDrawable using App's context and wraps the result in
 * an ImageHolder; color is passed through as given, such as R.color.white from the night branches.
 */
fun Iconable.setIconToDrawerItem(icon: Int, color: Int){
    this.icon = ImageHolder(UIUtils.getTintDrawable(App.getContext(), icon, color))
}

/**
 * Inserts right after the item with posIdentifier: if that item sits at position 3, the new item
 * goes to position 4.
 */
fun MaterialDrawerSliderView.addItemAtPosition(posIdentifier: Long, item: PrimaryDrawerItem){
    this.itemAdapter.add(this.getPosition(posIdentifier) + 1, item)
}

/**
 * Looks the item up first, so an unknown id leaves the slider unchanged.
 */
fun MaterialDrawerSliderView.updateSliderIcon(id: Long, imh: ImageHolder){
    val item = getDrawerItem(id)
    if(item != null)
        this.updateIcon(id, imh)
}
