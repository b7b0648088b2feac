package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Settings of a page-mode builder that carries a template.
 */
class PageModeParameter(val templateExtension: TemplateExtensionParameter? = null)
