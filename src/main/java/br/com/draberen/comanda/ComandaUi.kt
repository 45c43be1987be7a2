/*
 * Immutable data class grouping an id, five text fields and a list of ComandaItemUi entries.
 */
package br.com.draberen.comanda

data class ComandaUi(
    val id: Int,
    val codigo: String,
    val atirador: String,
    val arma: String,
    val pista: String,
    val status: String,
    val itens: List<ComandaItemUi>,
)
