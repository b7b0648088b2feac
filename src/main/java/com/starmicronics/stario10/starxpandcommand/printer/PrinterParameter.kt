package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Settings of a printer builder that carries a template.
 */
class PrinterParameter(val templateExtension: TemplateExtensionParameter? = null)
