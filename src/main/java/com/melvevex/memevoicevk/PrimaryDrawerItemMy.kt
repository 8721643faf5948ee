/*
 * Fluent builder over PrimaryDrawerItem. Each with-method sets one property and returns the same
 * instance, so calls can be chained in any order. The icon overloads that take tintingNight hand
 * off to the setIconToDrawerItem extensions in KT.kt.
 */
package com.melvevex.memevoicevk

import android.content.Context
import android.graphics.Bitmap
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.textColorRes

class PrimaryDrawerItemMy : PrimaryDrawerItem() {

    fun withIdentifier(id: Long): PrimaryDrawerItemMy{
        identifier = id
        return this
    }

    fun withIcon(icon: Int): PrimaryDrawerItemMy{
        this.icon = ImageHolder(icon)
        return this
    }

    /**
     * Tints white only when tintingNight is true and night mode is detected through the app
     * context; otherwise sets the plain resource icon.
     */
    fun withIcon(icon: Int, tintingNight: Boolean): PrimaryDrawerItemMy{
        setIconToDrawerItem(icon, tintingNight)
        return this
    }

    /**
     * Same as above, but checks night mode with the supplied Context c.
     */
    fun withIcon(icon: Int, tintingNight: Boolean, c: Context): PrimaryDrawerItemMy{
        setIconToDrawerItem(icon, tintingNight, c)
        return this
    }

    /**
     * Wraps a ready bitmap, so no night tinting is applied.
     */
    fun withIcon(b: Bitmap): PrimaryDrawerItemMy{
        this.icon = ImageHolder(b)
        return this
    }

    /**
     * Stores the string resource id in a StringHolder; the String overload below stores literal
     * text.
     */
    fun withName(nameIdRes: Int): PrimaryDrawerItemMy{
        this.name = StringHolder(nameIdRes)
        return this
    }

    fun withName(name: String): PrimaryDrawerItemMy{
        this.name = StringHolder(name)
        return this
    }

    fun withDescription(descriptionIdRes: Int): PrimaryDrawerItemMy{
        this.description = StringHolder(descriptionIdRes)
        return this
    }

    fun withDescription(description: String): PrimaryDrawerItemMy{
        this.description = StringHolder(description)
        return this
    }

    fun withSelectable(isSelectable: Boolean): PrimaryDrawerItemMy{
        this.isSelectable = isSelectable
        return this
    }

    fun withTag(tag: Any?): PrimaryDrawerItemMy{
        this.tag = tag
        return this
    }

    /**
     * Assigns through the library's textColorRes extension property, which is imported from the
     * interfaces package.
     */
    fun withTextColorRes(color: Int): PrimaryDrawerItemMy{
        textColorRes = color
        return this
    }

}
