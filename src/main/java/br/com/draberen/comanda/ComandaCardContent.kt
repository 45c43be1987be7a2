/*
 * Draws one order card whose buttons move the order through its statuses. The composable only
 * reads a single ComandaUi. Each button passes the scope, activity, baseUrl, token and shared
 * comandas state to a wrapper, which calls changeStatus with a fixed numeric code. changeStatus
 * posts that code to comandas.php in a coroutine. Only on a successful reply does it replace the
 * whole comandas list, so the card recomposes with its new status or disappears.
 */
package br.com.draberen.comanda

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * As a ColumnScope extension it must be called from inside a Column's content; the inner Column
 * adds its own padding and spacing.
 */
@Composable
fun ColumnScope.ComandaCardContent(
    ui: ComandaUi,
    scope: CoroutineScope,
    activity: MainActivity,
    baseUrl: String,
    token: String,
    comandas: MutableState<List<ComandaUi>>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("${ui.codigo} • ${ui.atirador}", color = Gold, fontWeight = FontWeight.Bold)
            // Only the exact status "pendente" is red; "em_preparo", "pronta" or any other value
            // shows in green.
            Text(
                ui.status.uppercase(),
                color = if (ui.status == "pendente") BandanaRed else GreenOk,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // With a blank pista the line keeps a trailing space, so arma "X" gives "Arma: X ".
        Text(
            "Arma: ${ui.arma} ${if (ui.pista.isNotBlank()) "• ${ui.pista}" else ""}",
            color = Parchment,
            fontSize = 13.sp
        )

        // Items print one per line in list order, e.g. quantidade 2 gives "• 2x " then the nome;
        // an empty list prints nothing.
        ui.itens.forEach { item ->
            Text("• ${item.quantidade}x ${item.nome}", color = Color(0xFFF5EFE6), fontSize = 14.sp)
        }

        // Action buttons depend on the current status; cancel is always available
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With "pendente", both Iniciar preparo and Finalizar show, so an order can be
            // finished without being started. With "em_preparo", only Finalizar shows, and any
            // other status leaves just Cancelar.
            if (ui.status == "pendente") {
                Button(onClick = { onPendingAction(scope, activity, baseUrl, token, ui, comandas) }) {
                    Text("Iniciar preparo")
                }
            }
            if (ui.status == "pendente" || ui.status == "em_preparo") {
                Button(
                    onClick = { onPreparingAction(scope, activity, baseUrl, token, ui, comandas) },
                    colors = ButtonDefaults.buttonColors(containerColor = GreenOk)
                ) { Text("Finalizar") }
            }

            Button(
                onClick = { onCancelAction(scope, activity, baseUrl, token, ui, comandas) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3D332C))
            ) { Text("Cancelar") }
        }
    }
}

/** "Iniciar preparo": status 2; the card shows "em_preparo" once the server answers ok. */
fun onPendingAction(scope: CoroutineScope, activity: MainActivity, baseUrl: String, token: String, ui: ComandaUi, comandas: MutableState<List<ComandaUi>>) =
    changeStatus(scope, activity, baseUrl, token, ui, comandas, 2, "em_preparo")

/** "Finalizar": status 3; the card shows "pronta" once the server answers ok. */
fun onPreparingAction(scope: CoroutineScope, activity: MainActivity, baseUrl: String, token: String, ui: ComandaUi, comandas: MutableState<List<ComandaUi>>) =
    changeStatus(scope, activity, baseUrl, token, ui, comandas, 3, "pronta")

/** "Cancelar": status 4; the comanda leaves the list of active ones once the server answers ok. */
fun onCancelAction(scope: CoroutineScope, activity: MainActivity, baseUrl: String, token: String, ui: ComandaUi, comandas: MutableState<List<ComandaUi>>) =
    changeStatus(scope, activity, baseUrl, token, ui, comandas, 4, null)

/**
 * Posts the status code as the board's status buttons do. Only on "ok": true does the card take
 * newStatus, or leave the list when it is null; errors are dropped, as the board drops them.
 */
private fun changeStatus(
    scope: CoroutineScope,
    activity: MainActivity,
    baseUrl: String,
    token: String,
    ui: ComandaUi,
    comandas: MutableState<List<ComandaUi>>,
    code: Int,
    newStatus: String?
) {
    // Each tap launches its own request on the caller's scope and returns at once, so repeated
    // taps send repeated posts.
    scope.launch {
        try {
            val res = activity.apiPost(baseUrl, "comandas.php", token, JSONObject().put("order_id", ui.id).put("status", code))
            // optBoolean yields false when "ok" is missing or not a boolean, so such replies leave
            // the list untouched.
            if (res.optBoolean("ok")) {
                // The list is read when the reply arrives, so edits made meanwhile survive.
                // Entries with another id pass through unchanged, and a matching one is copied
                // with newStatus or, when that is null, dropped by mapNotNull: cancelling B in [A,
                // B] leaves [A].
                comandas.value = comandas.value.mapNotNull { c -> if (c.id != ui.id) c else newStatus?.let { c.copy(status = it) } }
            }
        } catch (_: Exception) { }
    }
}
