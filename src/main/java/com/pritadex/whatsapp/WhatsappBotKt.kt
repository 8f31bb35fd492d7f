@file:JvmName("WhatsappBotKt")

package com.pritadex.whatsapp

// Splits each line of csv on ; | , : / and passes rows with at least min fields to cb
fun performCSV(csv:String, min:Int, cb:(List<String>) -> Unit) {
    val lines = csv.lines()
    for (l in lines) {
        // Any listed delimiter splits fields; a blank line still yields one empty field.
        val e = l.split(";", "|", ",", ":", "/")
        if (e.size < min) {
            continue
        }
        cb(e);
    }
}
