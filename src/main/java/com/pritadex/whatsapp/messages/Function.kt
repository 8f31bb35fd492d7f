/*
 * Pairs a callback taking a bot, chat and string arguments, returning strings or null, with its
 * name, description and outputs.
 */
package com.pritadex.whatsapp.messages

import com.pritadex.whatsapp.Chat
import com.pritadex.whatsapp.WhatsappBot

data class Function(
    val function: (WhatsappBot,Chat,Array<String>) -> Array<String>?,
    val name: String,
    val description: String,
    val outputs: Array<String>,
)
