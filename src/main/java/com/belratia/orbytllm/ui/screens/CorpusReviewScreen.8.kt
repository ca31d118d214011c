package com.belratia.orbytllm.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belratia.orbytllm.ui.theme.orbBlue

// Draws one chat turn as a bordered bubble, aligned to the end for the user
// and to the start otherwise.
@Composable
private fun TurnBubble(role: String, text: String, highlight: Boolean) {
    // Exact, case-sensitive match: any other role string, including "User", gets the start-aligned
    // non-user styling.
    val isUser = role == "user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // At 88% width the bubble leaves a gap on the opposite side, which is what makes the end
        // or start alignment visible.
        Surface(
            modifier = Modifier.fillMaxWidth(0.88f),
            shape = RoundedCornerShape(16.dp),
            color = if (isUser) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (highlight) orbBlue else MaterialTheme.colorScheme.outline)
        ) {
            // Blank or whitespace-only text shows a placeholder, so an empty turn still reads as a
            // turn rather than a bare bordered box.
            Text(if (text.isBlank()) "(empty)" else text, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurface, textAlign = if (isUser) TextAlign.End else TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}
