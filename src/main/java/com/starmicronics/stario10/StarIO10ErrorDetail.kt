/*
 * Holds per-interface exceptions, null until set from within the library.
 */
package com.starmicronics.stario10

class StarIO10ErrorDetail {
    var autoSwitchInterfaceOpenErrors: Map<InterfaceType, StarIO10Exception>? = null
        internal set
}
