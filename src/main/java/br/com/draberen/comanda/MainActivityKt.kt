@file:JvmName("MainActivityKt")

package br.com.draberen.comanda

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB; the leading FF keeps every one fully opaque.
 */
private val DarkBg = Color(0xFF14110F)

private val CardBg = Color(0xFF1F1A17)

private val Parchment = Color(0xFFD7C49E)

private val Gold = Color(0xFFF59E0B)

private val BandanaRed = Color(0xFFC81E1E)

private val GreenOk = Color(0xFF16A34A)
