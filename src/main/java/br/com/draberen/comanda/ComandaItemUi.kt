/*
 * Immutable name-and-quantity pair; as a data class, equality compares both fields.
 */
package br.com.draberen.comanda

data class ComandaItemUi(
    val nome: String,
    val quantidade: Int,
)
