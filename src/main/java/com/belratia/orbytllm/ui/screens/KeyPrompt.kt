/*
 * The moderation key prompt that Moderation, Support and Code pages show when no key is stored or
 * the server rejected the one they sent.
 */
package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.data.ModerationApi
import com.belratia.orbytllm.ui.OrbCard
import com.belratia.orbytllm.ui.theme.OrbText
import com.belratia.orbytllm.ui.theme.OrbTextMuted

/** Asks for the moderation key and saves it (ModerationApi.saveKey); [onSaved] then reloads the page. */
@Composable
fun KeyPrompt(rejected: Boolean, onSaved: () -> Unit) {
    // saveKey takes a Context, read here from the composition.
    val context = LocalContext.current
    // Starts empty each time the prompt enters composition; nothing is read back from the stored
    // key.
    var value by remember { mutableStateOf("") }
    OrbCard(Modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Moderation key", color = OrbText, style = MaterialTheme.typography.titleMedium)
            // rejected only picks the wording; the form is the same either way.
            Text(
                if (rejected) "The server rejected the key. Enter it again."
                else "Moderation, Support and Code need the moderation key.",
                color = OrbTextMuted, style = MaterialTheme.typography.bodySmall,
            )
            // PasswordVisualTransformation masks what is displayed; the value itself stays in
            // plain state.
            OutlinedTextField(
                value = value, onValueChange = { value = it }, label = { Text("Key") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            )
            // Blank input keeps Save disabled, and the value is passed to saveKey untrimmed.
            // onSaved then lets the caller leave the prompt: CodeScreen resets keyPrompt to null,
            // and DecisionsScreen sets it false and reloads.
            Button(onClick = { ModerationApi.saveKey(context, value); onSaved() }, enabled = value.isNotBlank()) {
                Text("Save key")
            }
        }
    }
}
