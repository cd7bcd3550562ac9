/*
 * Shows the saved quotes and lets the user add a quote in a chosen font, delete one, or export and
 * import the whole set as JSON. The screen reads two StateFlows from LibraryViewModel: the quote
 * list and a one-shot message that is shown as a snackbar. Every user action is passed on as a
 * call to the view model, so the activity keeps no quote data of its own. Export and import go
 * through document pickers that are registered as fields. Each picker's result is handed to the
 * view model only when a location was actually picked.
 */
package com.renvifen.app.ui

import android.graphics.Typeface
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.renvifen.app.data.Quote
import com.renvifen.app.data.QuoteFont

/**
 * The library screen: the saved quotes, newest first, with adding, deleting, and JSON export and
 * import through the system's document pickers.
 */
class MainActivity : ComponentActivity() {

    /**
     * Created lazily on first access and scoped to this activity, so the same instance survives
     * configuration changes and is shared by the pickers and the screen.
     */
    private val viewModel: LibraryViewModel by viewModels()

    // A dismissed picker hands back null, which leaves everything as it was.
    private val exportPicker =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            uri?.let(viewModel::exportTo)
        }
    /**
     * OpenDocument takes an array of MIME types; onCreate passes only application/json, so the
     * picker offers JSON documents.
     */
    private val importPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let(viewModel::importFrom)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both launchers already exist at this point because they are initialised with the
        // activity; the lambdas passed below only call launch when a button is pressed.
        setContent {
            MaterialTheme {
                // The string given to the export launcher is only the suggested file name; the
                // user can change it in the picker.
                LibraryScreen(
                    viewModel = viewModel,
                    onExport = { exportPicker.launch("renvifen-quotes.json") },
                    onImport = { importPicker.launch(arrayOf("application/json")) },
                )
            }
        }
    }
}

@Composable
private fun LibraryScreen(viewModel: LibraryViewModel, onExport: () -> Unit, onImport: () -> Unit) {
    // collectAsState() with no initial value needs a StateFlow, so quotes and message always have
    // a current value to show from the first frame.
    val quotes by viewModel.quotes.collectAsState()
    val message by viewModel.message.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept with remember, not rememberSaveable, so the typed text and the chosen font survive
    // recomposition but reset when the activity is recreated.
    var text by remember { mutableStateOf("") }
    var font by remember { mutableStateOf(QuoteFont.SANS) }

    // Cleared only once the snackbar is gone, so the same message is not shown twice.
    LaunchedEffect(message) {
        // LaunchedEffect restarts whenever message changes. If a new message arrives while one is
        // showing, the old effect is cancelled before messageShown runs, and the new message is
        // shown instead.
        val shown = message ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so messageShown on
        // the next line waits for that.
        snackbarHostState.showSnackbar(shown)
        viewModel.messageShown()
    }

    // innerPadding keeps the content clear of the Scaffold's own areas, such as the snackbar host.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        ) {
            Text("Your quotes", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("New quote") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Six labels don't fit a phone's width, so the chips scroll sideways.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips appear in the enum's declaration order, and each label is drawn in its own
                // font as a preview.
                QuoteFont.entries.forEach { option ->
                    FilterChip(
                        selected = font == option,
                        onClick = { font = option },
                        label = { Text(option.label, fontFamily = option.fontFamily()) },
                    )
                }
            }
            // Blank text is ignored by the repository; the field is cleared either way.
            Button(
                onClick = {
                    viewModel.addQuote(text, font)
                    text = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Add Quote")
            }

            // Each of these buttons only launches a picker. The actual file work happens later, in
            // the picker callbacks declared on the activity.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onExport) { Text("Export") }
                OutlinedButton(onClick = onImport) { Text("Import") }
            }
            Spacer(Modifier.height(16.dp))

            // All quotes are composed at once inside the scrolling Column (there is no lazy list).
            // The order is whatever the view model emits.
            quotes.forEach { quote ->
                QuoteCard(quote, onDelete = { viewModel.deleteQuote(quote) })
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

@Composable
private fun QuoteCard(quote: Quote, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width the Delete button does not use, so long
            // quotes wrap instead of pushing the button off the card.
            Text(
                quote.text,
                fontFamily = quote.font.fontFamily(),
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp),
            )
            // onDelete passes the whole Quote back to the view model, not just its text.
            TextButton(onClick = onDelete) { Text("Delete") }
        }
    }
}

/** The quote's system font family, as the widget shows it. */
private fun QuoteFont.fontFamily() = FontFamily(Typeface.create(family, Typeface.NORMAL))
