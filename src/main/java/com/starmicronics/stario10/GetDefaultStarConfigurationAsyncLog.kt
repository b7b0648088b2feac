/*
 * Singleton message supplier whose formatter runs only when it is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

internal object GetDefaultStarConfigurationAsyncLog : () -> String {
    override fun invoke(): String = LogHelper.formatter.message()
}
