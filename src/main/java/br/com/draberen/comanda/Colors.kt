/*
 * Shared Compose color constants; each ARGB literal begins with FF, so every color is fully
 * opaque.
 */
package br.com.draberen.comanda

import androidx.compose.ui.graphics.Color

val DarkBg = Color(0xFF14110F)

val CardBg = Color(0xFF1F1A17)

val Parchment = Color(0xFFD7C49E)

val Gold = Color(0xFFF59E0B)

val BandanaRed = Color(0xFFC81E1E)

val GreenOk = Color(0xFF16A34A)
