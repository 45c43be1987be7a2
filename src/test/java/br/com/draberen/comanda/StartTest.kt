package br.com.draberen.comanda

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheLoginScreen() {
        compose.onNodeWithText("VELHO OESTE").assertIsDisplayed()
        compose.onNodeWithText("URL do servidor").assertTextContains("https://SEU-DOMINIO.com/api/")
        compose.onNodeWithText("E-mail").assertTextContains("a@a.com")
        compose.onNodeWithText("ENTRAR").assertIsDisplayed()
    }
}
