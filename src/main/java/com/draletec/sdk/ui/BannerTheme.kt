package com.draletec.sdk.ui

import androidx.compose.ui.graphics.Color
import com.draletec.sdk.models.WidgetConfig

/**
 * Colour palette the banner renders with. [from] applies `config.colors` as
 * overrides on top of a default palette, so the embedder need not set every
 * single value.
 */
internal data class BannerTheme(
  val primaryColor: Color,
  val textColor: Color,
  val buttonTextColor: Color,
  val backgroundColor: Color,
  val borderColor: Color,
) {
  companion object {
    /**
     * Resolve a complete theme from a [WidgetConfig]. Any `colors` key the
     * config omits (or gives an invalid value for) falls back to [materialDefaults].
     */
    fun from(config: WidgetConfig, materialDefaults: BannerTheme): BannerTheme {
      // A null colors map leaves every field at its default.
      val colors = config.colors ?: emptyMap()
      return BannerTheme(
        primaryColor = hexColor(colors["primaryColor"]) ?: materialDefaults.primaryColor,
        textColor = hexColor(colors["textColor"]) ?: materialDefaults.textColor,
        buttonTextColor = hexColor(colors["buttonTextColor"]) ?: materialDefaults.buttonTextColor,
        backgroundColor = hexColor(colors["backgroundColor"]) ?: materialDefaults.backgroundColor,
        borderColor = hexColor(colors["borderColor"]) ?: materialDefaults.borderColor,
      )
    }

    /** Parse a `#RRGGBB` (or `#RRGGBBAA`) hex string. Returns null on invalid input. */
    fun hexColor(hex: String?): Color? {
      if (hex == null || !hex.startsWith("#")) return null
      val body = hex.removePrefix("#")
      // Only 6 or 8 hex digits are accepted, so "#FFF" shorthand is rejected.
      if (body.length != 6 && body.length != 8) return null
      return try {
        // Eight hex digits fit in a Long without overflow; non-hex characters throw and yield
        // null.
        val value = body.toLong(16)
        // The six-digit form leaves alpha at Color's default of fully opaque.
        if (body.length == 6) {
          Color(
            red = ((value shr 16) and 0xFF).toFloat() / 255f,
            green = ((value shr 8) and 0xFF).toFloat() / 255f,
            blue = (value and 0xFF).toFloat() / 255f,
          )
        } else {
          // Alpha is the last byte (RRGGBBAA, not AARRGGBB): "#FF000080" gives red 1.0 and alpha
          // 128/255, about 0.5.
          Color(
            red = ((value shr 24) and 0xFF).toFloat() / 255f,
            green = ((value shr 16) and 0xFF).toFloat() / 255f,
            blue = ((value shr 8) and 0xFF).toFloat() / 255f,
            alpha = (value and 0xFF).toFloat() / 255f,
          )
        }
      } catch (_: NumberFormatException) {
        null
      }
    }
  }
}
