/*
 * Unpacks a sender's JSON message list, passes each message's fields to a callback and counts how
 * many calls return true.
 */
package com.pritadex.whatsapp.messages

import org.json.simple.JSONArray
import org.json.simple.JSONObject

data class Message (val from_name: String, val from_wa_id: String, val jmessages: JSONArray) {

  fun performMessages(cb: (String, String, String, String, String, String) -> Boolean): Int {

    var c = 0

    for (i in 0..jmessages.size - 1) {
      val wamid = (jmessages[i] as JSONObject).get("id").toString()
      val type = (jmessages[i] as JSONObject).get("type").toString()
      // The payload sits under a key equal to the type, so type "image" reads the object stored at
      // "image".
      val e = (jmessages[i] as JSONObject).get(type) as JSONObject
      var text = ""
      var media_id = ""
      if (type == "text") text = e.get("body").toString()
      else media_id = e.get("id").toString()

      val r = cb(wamid, from_name, from_wa_id, type, media_id, text)
      if (r) c++
    }

    return c
  }
}
