package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Template settings of a printer or page-mode builder; written as "Setting.TemplateExtension".
 */
class TemplateExtensionParameter(val enableArrayFieldData: Boolean)
