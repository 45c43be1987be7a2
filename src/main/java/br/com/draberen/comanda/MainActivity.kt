/*
 * A single Compose activity for signing in to a remote API and then watching and changing the
 * status of open orders. DrabeRenApp keeps the base URL, token, user name and role in remembered
 * state, and shows the login form while the token is null and the order list otherwise. A
 * successful login posts to login.php, saves the normalized URL to shared preferences and hands
 * the token up. The list screen then polls comandas.php every two seconds and posts status
 * changes, refreshing after each one. Both network helpers run a blocking OkHttp call on
 * Dispatchers.IO and parse the response body as one JSON object.
 */
package br.com.draberen.comanda

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * One client, shared by apiGet and apiPost for as long as the activity lives.
     */
    private val http = OkHttpClient()
    /**
     * Content type attached to every body that apiPost sends.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Lazy, so the lookup happens on first use during composition, when the activity already has
     * its context. Only the key base_url is read and written.
     */
    private val prefs by lazy { getSharedPreferences("velho_oeste_prefs", Context.MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = Gold,
                onPrimary = Color.Black,
                background = DarkBg,
                onBackground = Color(0xFFF5EFE6),
                surface = CardBg
            )) {
                DrabeRenApp()
            }
        }
    }

    private fun normalizeBaseUrl(raw: String): String {
        var u = raw.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        if (!u.endsWith("/")) u += "/"
        if (!u.endsWith("api/")) u += "api/"
        return u
    }

    @Composable
    fun DrabeRenApp() {
        // The stored URL is read once per composition through remember. The elvis operator covers
        // a null result from getString.
        val baseUrl = remember { mutableStateOf(prefs.getString("base_url", "https://SEU-DOMINIO.com/api/") ?: "https://SEU-DOMINIO.com/api/") }
        // The token lives only in remembered state and is never written to prefs. A new activity
        // instance therefore always starts at the login screen.
        val token = remember { mutableStateOf<String?>(null) }
        val userName = remember { mutableStateOf("") }
        val role = remember { mutableStateOf("") }

        if (token.value == null) {
            // The callback stores the URL before it sets the token. Setting the token is what
            // switches this branch to the list screen on the next recomposition.
            LoginScreen(baseUrl.value) { newBase, t, n, r ->
                baseUrl.value = newBase
                prefs.edit().putString("base_url", newBase).apply()
                token.value = t
                userName.value = n
                role.value = r
            }
        } else {
            // The !! relies on the null check above, made in the same composition.
            ComandasScreen(baseUrl.value, token.value!!, userName.value, role.value) {
                // Logout clears only the token. The name, role and URL stay, and the login form
                // opens again prefilled with the saved URL.
                token.value = null
            }
        }
    }

    @Composable
    private fun LoginScreen(initialUrl: String, onLoggedIn: (String,String,String,String) -> Unit) {
        // initialUrl seeds the field only once, because remember ignores later values passed in.
        val serverUrl = remember { mutableStateOf(initialUrl) }
        val email = remember { mutableStateOf("a@a.com") }
        val password = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        val loading = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        Box(
            modifier = Modifier.fillMaxSize().background(DarkBg).padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = CardBg)
            ) {
                Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("VELHO OESTE", color = Parchment, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Clube de Tiro • Betim / MG", color = Gold, fontSize = 13.sp)

                    OutlinedTextField(
                        value = serverUrl.value,
                        onValueChange = { serverUrl.value = it },
                        label = { Text("URL do servidor") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = { Text("E-mail") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text("Senha") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation()
                    )

                    // The message stays visible until the next press of the button clears it.
                    if (error.value != null) Text(error.value!!, color = BandanaRed, fontSize = 13.sp)

                    Button(
                        onClick = {
                            loading.value = true
                            error.value = null
                            val base = normalizeBaseUrl(serverUrl.value)
                            scope.launch {
                                try {
                                    // An empty token makes apiPost send no Authorization header.
                                    // The credentials go in the fields email and senha.
                                    val res = apiPost(base, "login.php", "", JSONObject().put("email", email.value).put("senha", password.value))
                                    loading.value = false
                                    // getString and getJSONObject throw if token, user, nome or
                                    // role is missing. Those errors land in the same catch as
                                    // network failures and show the same message.
                                    val t = res.getString("token")
                                    val user = res.getJSONObject("user")
                                    onLoggedIn(base, t, user.getString("nome"), user.getString("role"))
                                } catch (e: Exception) {
                                    loading.value = false
                                    // Every failure path, whether a network error, a non-JSON body
                                    // or missing fields, ends here with loading reset so the
                                    // button works again.
                                    error.value = "Falha no login. Verifique servidor e senha."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !loading.value
                    ) {
                        if (loading.value) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        else Text("ENTRAR")
                    }
                }
            }
        }
    }

    @Composable
    private fun ComandasScreen(baseUrl: String, token: String, userName: String, role: String, onLogout: () -> Unit) {
        // Each refresh replaces the whole list rather than merging into it, and the list survives
        // recomposition.
        val comandas = remember { mutableStateOf(listOf<ComandaUi>()) }
        val scope = rememberCoroutineScope()

        // A missing or false "ok" leaves the previous list on screen. Missing "itens" or
        // "comandas" arrays count as empty. A missing required field throws out of here to the
        // caller, and nothing is assigned; the poll loop drops it and tries again.
        suspend fun refresh() {
            // The active=1 query is sent on every poll and after every status change.
            val res = apiGet(baseUrl, "comandas.php?active=1", token)
            if (res.optBoolean("ok")) {
                val arr = res.optJSONArray("comandas") ?: JSONArray()
                val list = mutableListOf<ComandaUi>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val items = mutableListOf<ComandaItemUi>()
                    val itemsArr = o.optJSONArray("itens") ?: JSONArray()
                    for (j in 0 until itemsArr.length()) {
                        val item = itemsArr.getJSONObject(j)
                        items += ComandaItemUi(item.getString("item_nome"), item.getInt("quantidade"))
                    }
                    // arma joins two fields with " - ". For example, calibre "9mm" and model "G2"
                    // give "9mm - G2".
                    list += ComandaUi(
                        id = o.getInt("id"),
                        codigo = o.getString("codigo"),
                        atirador = o.getString("atirador_nome"),
                        arma = o.getString("arma_calibre") + " - " + o.getString("arma_modelo"),
                        pista = o.optString("pista", ""),
                        status = o.getString("status"),
                        itens = items
                    )
                }
                // The list is assigned once, only after every entry has parsed, so a half-parsed
                // list is never shown.
                comandas.value = list
            }
        }

        // Polls the open orders every 2 seconds while this token is active
        LaunchedEffect(token) {
            // Keyed on the token, so a new login restarts polling. Leaving this screen on logout
            // cancels the loop at delay(). A failed poll leaves the list as it was.
            while (true) {
                try {
                    refresh()
                } catch (_: Exception) { }
                // The delay comes after each attempt, so the real interval is two seconds plus the
                // time the request takes.
                delay(2000)
            }
        }

        Column(modifier = Modifier.fillMaxSize().background(DarkBg).padding(14.dp), verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("VELHO OESTE — ARMAZÉM", color = Parchment, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("$userName ($role)", color = Gold, fontSize = 12.sp)
                }
                TextButton(onClick = onLogout) { Text("SAIR") }
            }

            // The list is empty until the first successful poll, so this message also shows right
            // after login.
            if (comandas.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Nenhuma comanda pendente no armazém.", color = Parchment)
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying by id keeps each card tied to its order when a refresh reorders or
                    // replaces the list.
                    items(comandas.value, key = { it.id }) { c ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = CardBg),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("#${c.codigo}", color = Parchment, fontWeight = FontWeight.Bold)
                                    // The three known status names map to fixed labels, and any
                                    // other value is uppercased as it is.
                                    val label = when (c.status) {
                                        "Pendente" -> "PENDENTE"
                                        "Em preparo" -> "EM PREPARO"
                                        "Pronta" -> "PRONTA"
                                        else -> c.status.uppercase()
                                    }
                                    // These chip colours match the highlight colours that the
                                    // status buttons below use for the same three names.
                                    val chipColor = when (c.status) {
                                        "Pendente" -> Color(0xFFFF8C00)
                                        "Em preparo" -> Color(0xFF1E9BD7)
                                        "Pronta" -> Color(0xFF2ED573)
                                        else -> Gold
                                    }
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(999.dp))
                                            .background(chipColor)
                                            .padding(horizontal = 10.dp, vertical = 4.dp)
                                    ) {
                                        Text(label, color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                                Text("${c.atirador} • ${c.arma}", color = Gold, fontSize = 12.sp)
                                if (c.pista.isNotBlank()) Text("Pista: ${c.pista}", color = Color(0xFFE9DCC4), fontSize = 12.sp)

                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    (1..5).forEach { s ->
                                        Button(
                                            onClick = {
                                                scope.launch {
                                                    // Posting an update and refreshing share this
                                                    // coroutine. The refresh can overlap with the poll
                                                    // loop, and whichever assignment finishes last sets
                                                    // the list.
                                                    try {
                                                        // The status is posted as the button's number and
                                                        // the response is ignored. Any exception is
                                                        // swallowed, so a failed update just leaves the card
                                                        // as it was.
                                                        apiPost(baseUrl, "comandas.php", token, JSONObject().put("order_id", c.id).put("status", s))
                                                        // Refreshing right away shows the change without
                                                        // waiting up to two seconds for the next poll.
                                                        refresh()
                                                    } catch (_: Exception) { }
                                                }
                                            },
                                            modifier = Modifier.weight(1f),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = if (c.status == s.toString() || c.status == listOf("Pendente", "Em preparo", "Pronta").getOrNull(s - 1)) {
                                                    // A button is coloured only when the order's status
                                                    // equals its number as text, or equals the name at
                                                    // index s-1 of the three-name list. getOrNull
                                                    // returns null for 4 and 5, so those two match only
                                                    // by number. Example: status "Em preparo" lights
                                                    // button 2 in blue, and status "5" lights button 5
                                                    // in red.
                                                    when (s) {
                                                        1 -> Color(0xFFFF8C00)
                                                        2 -> Color(0xFF1E9BD7)
                                                        3 -> Color(0xFF2ED573)
                                                        else -> Color(0xFFB5121B)
                                                    }
                                                } else Color(0xFF151515)
                                            )
                                        ) {
                                            // Button 4 has no branch of its own and falls through
                                            // to "CANC.".
                                            val txt = when (s) {
                                                1 -> "PENDENTE"
                                                2 -> "PREP"
                                                3 -> "PRONTA"
                                                5 -> "ENTREGUE"
                                                else -> "CANC."
                                            }
                                            Text(txt, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                            // this@MainActivity is needed because plain this inside Card content
                            // refers to its ColumnScope receiver.
                            ComandaCardContent(c, scope, this@MainActivity, baseUrl, token, comandas)
                        }
                    }
                }
            }
        }
    }

    /**
     * The HTTP status code is never checked, and whatever body arrives is parsed. A null body
     * becomes "{}", for which optBoolean("ok") is false, so refresh leaves the list unchanged. A
     * body that is not JSON throws.
     */
    private suspend fun apiGet(baseUrl: String, endpoint: String, token: String): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(baseUrl + endpoint)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // use closes the response even when parsing throws.
        http.newCall(req).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }

    /**
     * Same request and parsing path as apiGet, but it posts the JSON text, and internal visibility
     * lets other code in the module call it.
     */
    internal suspend fun apiPost(baseUrl: String, endpoint: String, token: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(baseUrl + endpoint)
            .post(body.toString().toRequestBody(jsonType))
        // The header is added only for a non-blank token, which lets the login call go out without
        // one.
        if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        http.newCall(builder.build()).execute().use { resp ->
            JSONObject(resp.body?.string() ?: "{}")
        }
    }
}
