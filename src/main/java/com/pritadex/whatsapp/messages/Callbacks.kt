package com.pritadex.whatsapp.messages

import com.pritadex.utils.Producer
import org.json.simple.JSONObject

/** False when a key is missing, reported at level 2. */
fun Producer.jsonCheckKeys(json: JSONObject, keys: Array<String>): Boolean {
    for (k in keys)
        if (!json.containsKey(k)) {
            // Only the first missing key is named, followed by the whole JSON text.
            sendMessage(2, "JSON invalido: parametro '$k' nao encontrado\n-->$json<--")
            return false
        }
    return true
}

/** Turns the per-message callback into the one dispatchEntry calls for each batch. */
fun processCallback(cb: (String, String, String, String, String, String) -> Boolean): (Message) -> Unit =
    { m -> m.performMessages(cb) }
