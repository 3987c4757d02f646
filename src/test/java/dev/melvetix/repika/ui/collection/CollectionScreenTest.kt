/*
 * Robolectric Compose tests for the collection screen, each run on a fresh in-memory Room database
 * and a preferences DataStore in a temporary folder. Tests seed decks and cards through the
 * repositories the view model uses and host CollectionScreen on the Decks route. They drive it by
 * visible text and test tags, then check both what is shown and what the repositories return. A
 * few tests call CollectionViewModel directly to check deck choice and the state kept in a
 * SavedStateHandle. The helpers wait by polling the semantics tree, because reads and writes
 * finish off the main thread.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.material3.Text
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.DataStoreCollectionPreferences
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.ui.theme.RepikaTheme
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CollectionScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()

    /**
     * In memory, so each test instance starts with empty tables; JUnit builds a new instance for
     * every test, and close() shuts this database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), RepikaDatabase::class.java).build()
    private val decks = RoomDeckRepository(db)
    private val cards = RoomFlashcardRepository(db)
    /**
     * Owns the DataStore's work; close() cancels it at the end of each test.
     */
    private val storeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy because TemporaryFolder creates its root only when its rule runs, after construction;
     * reading folder.root earlier throws.
     */
    private val preferences by lazy { DataStoreCollectionPreferences(PreferenceDataStoreFactory.create(scope = storeScope) { File(folder.root, "profile.preferences_pb") }) }

    @After
    fun close() {
        storeScope.cancel()
        db.close()
    }

    /**
     * Tests that pass one handle to several models see what an earlier model saved into it.
     */
    private fun model(saved: SavedStateHandle = SavedStateHandle()) = CollectionViewModel(decks, cards, preferences, saved)

    /** Hosts the screen as RepikaNavigation does for the Decks tab. */
    private fun show(vm: CollectionViewModel = model(), overdue: Set<UUID> = emptySet()) = vm.also {
        // Returns the view model, so a test can wait on its state or call it directly; overdue is
        // the set of deck ids the screen is told are overdue.
        compose.setContent {
            RepikaTheme(darkTheme = false) {
                CollectionScreen(it, "Ana", {}, true, { Text("Inicio") }, CollectionRoute.Decks, emptyMap(), overdue, 0.dp)
            }
        }
    }

    private fun deck(name: String, vararg fronts: String) = runBlocking {
        // Returns the new deck's id after adding one card per front, each with a back of
        // "significado de" plus the front, so counts and stored backs are predictable.
        decks.save(null, DeckInput(name)).also { id -> fronts.forEach { cards.save(null, CardInput(id, it, "significado de $it"), true) } }
    }

    /**
     * Matches exact text unless substring is set, and gives up after 15 s.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until no node shows exactly this text.
     */
    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Waits, running the main looper, until [condition] holds. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /** Waits for a write or the remembered-deck read to end. */
    private fun idle(vm: CollectionViewModel) = until { !vm.state.value.busy }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Only nodes that take text input match, so the field is found rather than some other node
     * showing the same label.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Limited to dialogs because the screen can show a button with the same text. In
     * cardIsDeletedAfterConfirmation, the screen's Eliminar opens the dialog and the dialog's
     * Eliminar confirms.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * The first emission of the repository flow is the stored state at that moment, independent of
     * the UI.
     */
    private fun storedDecks() = runBlocking { decks.observeDecks().first() }

    private fun storedCards(deckId: UUID) = runBlocking { cards.observeCards(deckId).first() }

    @Test
    fun deckListShowsCountsAndSearches() {
        // Inglés gets two cards, Francés one and Alemán none.
        val english = deck("Inglés", "dog", "cat")
        deck("Francés", "chien")
        deck("Alemán")
        // Vacío is created with no cards and passed as overdue together with Inglés.
        show(overdue = setOf(english, deck("Vacío")))
        waitFor("Inglés")
        // Exact matching keeps "1 tarjeta" from matching "2 tarjetas", and each text must appear
        // on exactly one node.
        compose.onNodeWithText("2 tarjetas").assertExists()
        compose.onNodeWithText("1 tarjeta").assertExists()
        // Only the overdue deck that has cards is marked.
        compose.onNodeWithText("Pendiente").assertExists()

        // Leading spaces and upper case still find Francés, so the query is trimmed and compared
        // without regard to case.
        compose.onNodeWithTag("deck_search").performTextInput("  FRAN")
        gone("Inglés")
        compose.onNodeWithText("Francés").assertExists()
        // A query that matches no deck shows the empty-results message.
        compose.onNodeWithTag("deck_search").performTextReplacement("japonés")
        waitFor("Sin resultados.")
    }

    @Test
    fun deckIsCreatedOnlyWithANewName() {
        show()
        waitFor("Aún no tienes mazos.")
        click("Crear mazo")
        // Saving with an empty name shows the error and creates nothing.
        click("Guardar mazo")
        waitFor("Escribe un nombre para el mazo.")
        field("Nombre del mazo").performTextInput("Inglés")
        click("Guardar mazo")
        waitFor("0 tarjetas")

        click("Crear mazo")
        // " INGLÉS " differs from Inglés only in spaces and case, and it is refused as the same
        // name.
        field("Nombre del mazo").performTextInput(" INGLÉS ")
        click("Guardar mazo")
        waitFor("Ya existe un mazo con ese nombre.")
        // The refused name leaves exactly the one stored deck.
        assertEquals(listOf("Inglés"), storedDecks().map { it.deck.name })
    }

    @Test
    fun deckIsEdited() {
        deck("Inglés", "dog")
        show()
        waitFor("Inglés")
        click("Inglés")
        click("Editar mazo")
        field("Nombre del mazo").performTextReplacement("Inglés B1")
        field("Descripción (opcional)").performTextInput("Viajes")
        click("Guardar mazo")
        waitFor("Viajes")
        compose.onNodeWithText("Inglés B1").assertExists()
        // Both the new name and the optional description reach storage.
        assertEquals(listOf("Inglés B1" to "Viajes"), storedDecks().map { it.deck.name to it.deck.description })
    }

    @Test
    fun deckIsDeletedAfterConfirmingItsCurrentCount() {
        val id = deck("Inglés", "dog")
        show()
        waitFor("Inglés")
        click("Inglés")
        click("Eliminar mazo")
        // The dialog states the count at the moment it opened: one card.
        waitFor("Se eliminará el mazo «Inglés» y su 1 tarjeta. Esta acción no se puede deshacer.")
        // A card is added behind the open dialog, so the count it asks about is now stale.
        runBlocking { cards.save(null, CardInput(id, "cat", "gato"), false) }

        // This first confirmation deletes nothing; the dialog instead reports the new count of 2
        // and asks again.
        dialogButton("Eliminar")
        waitFor("El mazo ahora tiene 2 tarjetas", substring = true)
        compose.onNodeWithText("y sus 2 tarjetas", substring = true).assertExists()
        assertEquals(1, storedDecks().size)
        // Confirming the updated count deletes the deck together with both cards.
        dialogButton("Eliminar")
        waitFor("Aún no tienes mazos.")
        assertTrue(storedDecks().isEmpty())
    }

    @Test
    fun deckOpensWithItsCards() {
        deck("Inglés", "dog", "cat")
        deck("Francés", "chien")
        show()
        waitFor("Inglés")
        click("Inglés")
        waitFor("dog")
        compose.onNodeWithText("cat").assertExists()
        // Only the opened deck's cards are listed.
        compose.onNodeWithText("chien").assertDoesNotExist()
        click("Volver")
        waitFor("Francés")
    }

    @Test
    fun cardIsAddedWithBothSidesAndAfterADuplicateWarning() {
        val id = deck("Inglés", "dog")
        val vm = show()
        waitFor("Inglés")
        click("Inglés")
        click("Agregar tarjeta")
        // Waits for the form to finish loading before the first save.
        idle(vm)
        // An empty front is refused with both a form message and a field message.
        click("Guardar tarjeta")
        waitFor("Falta la palabra o expresión.")
        compose.onNodeWithText("Campo obligatorio").assertExists()

        // "Dog " differs from the stored dog only in case and a trailing space, so it is flagged
        // as similar rather than refused.
        compose.onNodeWithTag("card_front_input").performTextInput("Dog ")
        click("Ver significado")
        compose.onNodeWithTag("card_back_input").performTextInput("can")
        click("Guardar tarjeta")
        waitFor("Hay 1 tarjeta con una palabra o expresión similar", substring = true)
        // Confirming the warning saves anyway and returns to the deck view with its Agregar
        // tarjeta button.
        click("Guardar de todos modos")
        waitFor("Agregar tarjeta")
        // The new front is stored exactly as typed, trailing space included.
        assertEquals(setOf("dog", "Dog "), storedCards(id).map { it.frontText }.toSet())
        // Saving a card remembers its deck for the next new card.
        assertEquals(id, runBlocking { preferences.lastDeckId() })
    }

    @Test
    fun cardIsEdited() {
        val id = deck("Inglés", "dog")
        show()
        waitFor("Inglés")
        click("Inglés")
        click("dog")
        click("Editar")
        compose.onNodeWithTag("card_front_input").performTextReplacement("doggy")
        click("Guardar tarjeta")
        waitFor("Tu tarjeta")
        waitFor("doggy")
        // Only the front changes; the back written by deck() is kept.
        assertEquals(listOf("doggy" to "significado de dog"), storedCards(id).map { it.frontText to it.backText })
    }

    @Test
    fun cardShowsItsBackAndExamples() {
        val id = deck("Inglés")
        // Saved with one example, so the card view has an example to reveal.
        runBlocking { cards.save(null, CardInput(id, "dog", "perro", listOf("The dog runs.")), false) }
        show()
        waitFor("Inglés")
        click("Inglés")
        click("dog")
        // The back stays hidden until Mostrar significado is pressed.
        compose.onNodeWithText("perro").assertDoesNotExist()
        click("Mostrar significado")
        compose.onNodeWithText("perro").assertExists()
        click("Ver ejemplos")
        compose.onNodeWithText("The dog runs.").assertExists()
    }

    @Test
    fun cardIsDeletedAfterConfirmation() {
        val id = deck("Inglés", "dog")
        show()
        waitFor("Inglés")
        click("Inglés")
        click("dog")
        click("Eliminar")
        waitFor("Se eliminará «dog». Esta acción no se puede deshacer.")
        dialogButton("Eliminar")
        waitFor("Este mazo todavía no tiene tarjetas.")
        // The card is deleted only through the dialog's Eliminar, and the store is empty
        // afterwards.
        assertTrue(storedCards(id).isEmpty())
    }

    @Test
    fun unsavedCardIsDiscardedOnlyAfterConfirmation() {
        val id = deck("Inglés")
        val vm = show()
        waitFor("Inglés")
        click("Inglés")
        click("Agregar tarjeta")
        idle(vm)
        // An untouched form leaves without asking.
        click("Volver")
        waitFor("Agregar tarjeta")
        click("Agregar tarjeta")
        idle(vm)
        // Typing makes the form dirty, so Volver now asks first.
        compose.onNodeWithTag("card_front_input").performTextInput("dog")
        click("Volver")
        // Seguir editando keeps the form open with its input.
        click("Seguir editando")
        compose.onNodeWithTag("card_front_input").assertExists()
        click("Volver")
        waitFor("¿Descartar esta tarjeta?")
        // Only Descartar leaves the form, and nothing is saved.
        click("Descartar")
        waitFor("Este mazo todavía no tiene tarjetas.")
        assertTrue(storedCards(id).isEmpty())
    }

    @Test
    fun readErrorIsRetried() {
        deck("Inglés")
        // Goes straight to the SQLite connection behind Room, outside its DAOs.
        val sql = db.openHelper.writableDatabase
        // With the column renamed, the screen's deck read fails while the rows stay in the table.
        sql.execSQL("ALTER TABLE decks RENAME COLUMN normalizedName TO hidden")
        show()
        waitFor("No pudimos leer tu colección. Tus datos no se han borrado.")
        // The column is restored before Reintentar, so only a new read can show Inglés.
        sql.execSQL("ALTER TABLE decks RENAME COLUMN hidden TO normalizedName")
        click("Reintentar")
        waitFor("Inglés")
    }

    @Test
    fun newCardStartsInTheGivenThenTheRememberedThenTheFirstDeck() {
        val english = deck("Inglés")
        val french = deck("Francés")
        val vm = show()
        // Waits until both decks have loaded, so every choice below has decks to pick from.
        until { vm.state.value.decks.size == 2 }
        // Starts a new card, optionally for a given deck, waits for the remembered-deck read, and
        // returns the deck the form opened with.
        fun newCardDeck(from: UUID? = null): UUID? {
            vm.createCard(from)
            idle(vm)
            return vm.state.value.cardInput.deckId
        }
        // With nothing given or remembered, Francés is chosen, the deck the test name calls the
        // first.
        assertEquals(french, newCardDeck())
        runBlocking { preferences.rememberDeck(english) }
        // A remembered deck wins over the fallback.
        assertEquals(english, newCardDeck())
        // A given deck wins over the remembered one.
        assertEquals(french, newCardDeck(french))
        // Once the remembered deck is deleted and the list shows one deck, the choice falls back
        // again.
        runBlocking { decks.delete(english, 0) }
        until { vm.state.value.decks.size == 1 }
        assertEquals(french, newCardDeck())
    }

    @Test
    fun deckCreatedFromAnEmptyCardFormBecomesTheCardsDeck() {
        val vm = show()
        waitFor("Aún no tienes mazos.")
        // With no decks, the card form first asks for a deck to hold the card.
        vm.createCard()
        waitFor("Primero, un lugar para tu tarjeta.")
        click("Crear mazo")
        field("Nombre del mazo").performTextInput("Inglés")
        click("Guardar mazo")
        waitFor("Crear tarjeta")
        // The deck-validation message must be gone once the new deck is set.
        gone("Selecciona un mazo válido para guardar.")
        // The form's deck is the one just created, the only deck stored.
        assertEquals(storedDecks().single().deck.id, vm.state.value.cardInput.deckId)
    }

    @Test
    fun routeAndDraftOutliveTheViewModel() {
        val id = deck("Inglés", "dog")
        val saved = SavedStateHandle()
        // Every model built from saved reads and writes the same SavedStateHandle.
        val first = show(model(saved))
        until { first.state.value.decks.isNotEmpty() }
        first.openDeck(id)
        first.createCard(id)
        idle(first)
        // Editing the front marks the draft dirty.
        first.updateCard(first.state.value.cardInput.copy(frontText = "cat"))

        // A new model on the same handle restores the route, the draft and the dirty flag without
        // any UI.
        val restored = model(saved).state.value
        assertEquals(CollectionRoute.CardForm, restored.route)
        assertEquals(CardInput(id, "cat"), restored.cardInput)
        assertTrue(restored.cardFormDirty)
        // back() on yet another model writes the Deck route into the handle, and the next model
        // reads that route with the deck id.
        model(saved).back()
        assertEquals(CollectionRoute.Deck to id, model(saved).state.value.run { route to deckId })
    }
}
