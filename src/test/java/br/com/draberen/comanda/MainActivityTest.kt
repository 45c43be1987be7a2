/*
 * Drives MainActivity through its Compose UI on Robolectric, with a MockWebServer standing in for
 * the club's server. The server answers from mutable fields: login.php gets loginCode and
 * loginBody, any other GET gets boardBody, and any other POST gets postBody. The dispatcher reads
 * these fields when each request arrives, so a test can change what the next poll returns partway
 * through a flow. Tests act on the screen by its visible text, then read the recorded requests in
 * order through next and check both the requests and what the screen shows afterwards.
 */
package br.com.draberen.comanda

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs MainActivity as the app starts it, against MockWebServer as the club's server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Launches a fresh MainActivity for each test; every node lookup and clock control goes
     * through this rule.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Volatile because the test thread writes these fields while MockWebServer's own threads read
     * them in dispatch.
     */
    @Volatile private var loginCode = 200
    @Volatile private var loginBody = """{"token":"t0k","user":{"nome":"Rita","role":"armazem"}}"""
    @Volatile private var boardBody = board(comanda(1, "pendente", "P1"))
    @Volatile private var postBody = """{"ok":true}"""
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // The path is checked before the method, so the login POST never falls through to
            // postBody; a POST to comandas.php reaches the else branch.
            override fun dispatch(request: RecordedRequest) = when {
                request.path!!.endsWith("login.php") -> MockResponse().setResponseCode(loginCode).setBody(loginBody)
                request.method == "GET" -> MockResponse().setBody(boardBody)
                else -> MockResponse().setBody(postBody)
            }
        }
    }
    private val serverUrl = server.url("/").toString().removeSuffix("/")

    @After fun stop() = server.shutdown()

    /**
     * codigo is "C00" plus the id, so id 1 shows as "#C001"; every comanda carries the same two
     * items, "2x Agua" and "1x Alvo".
     */
    private fun comanda(id: Int, status: String, pista: String) =
        """{"id":$id,"codigo":"C00$id","atirador_nome":"Atirador $id","arma_calibre":".38","arma_modelo":"Taurus","pista":"$pista",""" +
            """"status":"$status","itens":[{"item_nome":"Agua","quantidade":2},{"item_nome":"Alvo","quantidade":1}]}"""

    /**
     * With no arguments this gives "comandas":[], which the board shows as its empty-state text.
     */
    private fun board(vararg comandas: String) = """{"ok":true,"comandas":[${comandas.joinToString(",")}]}"""

    /**
     * Passes once at least one node has exactly this text; if none appears within 10 seconds, the
     * test fails.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The next request of this method; polls in between are skipped. */
    private fun next(method: String): RecordedRequest =
        generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.first { it.method == method }

    private fun typeLogin() {
        compose.onNodeWithText("URL do servidor").performTextReplacement(serverUrl)
        compose.onNodeWithText("Senha").performTextInput("1234")
        compose.onNodeWithText("ENTRAR").performClick()
    }

    /**
     * The first POST recorded is the login, because nothing else posts before the board appears.
     */
    private fun logIn(): RecordedRequest {
        typeLogin()
        waitFor("Rita (armazem)")
        return next("POST")
    }

    @Test fun startsOnTheLoginScreen() {
        compose.onNodeWithText("VELHO OESTE").assertIsDisplayed()
        compose.onNodeWithText("URL do servidor").assertTextContains("https://SEU-DOMINIO.com/api/")
        compose.onNodeWithText("E-mail").assertTextContains("a@a.com")
        compose.onNodeWithText("ENTRAR").assertIsDisplayed()
    }

    @Test fun loginPostsTheTypedCredentialsAndKeepsTheNormalisedUrl() {
        val login = logIn()
        assertEquals("/api/login.php", login.path)
        assertNull(login.getHeader("Authorization"))
        val body = JSONObject(login.body.readUtf8())
        assertEquals("a@a.com", body.getString("email"))
        assertEquals("1234", body.getString("senha"))

        // Recreating the activity checks that the normalised URL was saved after a successful
        // login.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("URL do servidor").assertTextContains("$serverUrl/api/")
    }

    @Test fun failedLoginShowsTheErrorAndSavesNoUrl() {
        loginCode = 401
        loginBody = """{"ok":false}"""
        typeLogin()
        waitFor("Falha no login. Verifique servidor e senha.")
        compose.onNodeWithText("ENTRAR").assertIsEnabled()

        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("URL do servidor").assertTextContains("https://SEU-DOMINIO.com/api/")
    }

    @Test fun boardPollsTheActiveComandas() {
        // The second comanda has a blank pista, and only one "Pista:" line is expected, so a blank
        // pista is not shown.
        boardBody = board(comanda(1, "pendente", "P1"), comanda(2, "pronta", " "))
        logIn()
        val poll = next("GET")
        assertEquals("/api/comandas.php?active=1", poll.path)
        assertEquals("Bearer t0k", poll.getHeader("Authorization"))
        waitFor("#C002")
        compose.onNodeWithText("#C001").assertIsDisplayed()
        compose.onAllNodesWithText("Atirador 1 • .38 - Taurus").assertCountEquals(1)
        compose.onAllNodesWithText("Pista:", substring = true).assertCountEquals(1)

        // This body has no "ok" field; after two more polls, #C001 is still on screen, so such a
        // body does not clear the board.
        boardBody = """{"comandas":[]}"""
        val polls = server.requestCount
        compose.waitUntil(10_000) { server.requestCount > polls + 1 } // the first of these two is on screen
        compose.onNodeWithText("#C001").assertIsDisplayed()

        boardBody = board()
        waitFor("Nenhuma comanda pendente no armazém.")

        // The body is not JSON; the test waits for that poll and then expects a later good poll to
        // show #C003.
        boardBody = "<html>erro</html>" // a poll that fails is retried at the next one
        val failed = server.requestCount
        compose.waitUntil(10_000) { server.requestCount > failed }
        boardBody = board(comanda(3, "pendente", "P3"))
        waitFor("#C003")
    }

    @Test fun statusButtonPostsTheCodeAndPollsAtOnce() {
        logIn()
        waitFor("#C001")
        // With the clock frozen, the GET expected right after the POST has to come from the click
        // itself.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("PRONTA")[0].performClick()
        val post = next("POST")
        assertEquals("/api/comandas.php", post.path)
        assertEquals("Bearer t0k", post.getHeader("Authorization"))
        // PRONTA posts status 3; in the other test, Iniciar preparo posts 2 and Cancelar posts 4.
        assertEquals("""{"order_id":1,"status":3}""", post.body.readUtf8())
        assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS)?.method)
    }

    @Test fun logoutShowsTheLoginWithTheLastUrl() {
        logIn()
        compose.onNodeWithText("SAIR").performClick()
        compose.onNodeWithText("URL do servidor").assertTextContains("$serverUrl/api/")
        compose.onNodeWithText("ENTRAR").assertIsDisplayed()
    }

    @Test fun cardActionsPostTheStatusAndChangeTheCardOnOk() {
        logIn()
        waitFor("• 2x Agua")
        compose.onNodeWithText("• 1x Alvo").assertIsDisplayed()
        // Polls now return a board that is not ok, so any change to the card must come from the
        // POST answer.
        boardBody = """{"ok":false}"""

        postBody = """{"ok":false}"""
        compose.onNodeWithText("Iniciar preparo").performClick()
        next("POST")
        Thread.sleep(500) // time for the answer to reach the screen
        compose.waitForIdle()
        // When the POST answer has "ok":false, the card keeps its status.
        compose.onAllNodesWithText("EM_PREPARO").assertCountEquals(0)

        postBody = """{"ok":true}"""
        compose.onNodeWithText("Iniciar preparo").performClick()
        val start = next("POST")
        assertEquals("Bearer t0k", start.getHeader("Authorization"))
        assertEquals("""{"order_id":1,"status":2}""", start.body.readUtf8())
        waitFor("EM_PREPARO")

        compose.onNodeWithText("Cancelar").performClick()
        assertEquals("""{"order_id":1,"status":4}""", next("POST").body.readUtf8())
        // After a successful cancel, the card is removed and the empty-board text appears.
        waitFor("Nenhuma comanda pendente no armazém.")
    }
}
