// Stand-in for PSPDFKit's com.pspdfkit.configuration.theming.ThemeMode.
package com.pspdfkit.configuration.theming

enum class ThemeMode { DEFAULT, NIGHT }
