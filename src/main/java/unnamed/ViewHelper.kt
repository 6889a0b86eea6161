/*
 * Declares a marker interface and a chat item style that holds a margin dimension resource.
 */
package unnamed

import androidx.annotation.DimenRes

/**
 * Marks the holders of view helper extensions.
 */
interface ViewHelper

/**
 * Layout styles of chat items.
 */
class Styles {
    class ItemStyle(@DimenRes val marginRes: Int)
}
