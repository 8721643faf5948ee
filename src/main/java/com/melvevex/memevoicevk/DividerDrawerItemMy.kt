/*
 * Divider drawer item with a chainable setter so builders can assign identifiers.
 */
package com.melvevex.memevoicevk

import com.mikepenz.materialdrawer.model.DividerDrawerItem

class DividerDrawerItemMy: DividerDrawerItem() {

    fun withIdentifier(id: Long): DividerDrawerItemMy{
        identifier = id
        return this
    }

}
