/*
 * Receives WhatsApp webhook JSON and sends replies through the Graph messages endpoint, keeping
 * attendants, admins and chats in memory sets. The constructor reads admins, phone number ID,
 * token and an optional host from the argument list, then builds one fixed URL that every send
 * posts to. Incoming payloads go from process to dispatchEntry, which hands each contact's
 * messages to a callback. Replies pass through perform, which asks the subclass's abstract perform
 * for a template name and parameters before sending. All outgoing bodies are finished and posted
 * by sendJson.
 */
package com.pritadex.whatsapp

import com.pritadex.utils.Producer
import com.pritadex.utils.Util
import com.pritadex.whatsapp.messages.Message
import com.pritadex.whatsapp.messages.Parameter
import com.pritadex.whatsapp.messages.Template
import com.pritadex.whatsapp.messages.getParameter

import java.net.URL

import org.json.simple.JSONArray
import org.json.simple.JSONObject

/**
 * Stops at the first missing key, logs it at level 2 with the whole JSON attached, and returns
 * false.
 */
fun jsonCheckKeys(prod: Producer, json: JSONObject, keys: Array<String>): Boolean {
  for (k in keys)
    if (!json.containsKey(k)) {
      val msg = "JSON invalido: parametro '$k' nao encontrado\n" +
            "-->" + json + "<--"
      prod.sendMessage(2, msg)
      return false
    }
  return true
}

/**
 * Each line is split on any of five delimiters, so "Ana;5511" and "Ana/5511" both give two fields.
 * An empty line gives one empty field, so a min of 1 still lets it through.
 */
fun performCSV(csv: String, min: Int, cb: (List<String>) -> Unit) {
  val lines = csv.lines()
  for (l in lines) {
    val e = l.split(";", "|", ",", ":", "/")
    if (e.size < min) continue
    cb(e)
  }
}

abstract class WhatsappBot(ctx: LongArray?, args: Array<String>) :
  Producer(ctx, args) {
  var attendants: MutableSet<Attendant> = mutableSetOf()
  var admins: MutableSet<Person> = mutableSetOf()
  val chats: MutableSet<Chat> = mutableSetOf()
  val phoneNumberID: String
  var host: String = "https://graph.facebook.com/v13.0/"
  val token: String
  val url: URL

  init {
    val adms = Util.getValueFromArgs(args, "admins")
    if (adms != null)
      // Every field of each line becomes an admin, named by its index within that line.
      performCSV(adms, 1) { nros ->
        for (n in nros.indices)
          admins.add(Person("Adm $n", nros[n]))
      }
    phoneNumberID = Util.getValueFromArgs(args, "phoneNumberID")
    token = Util.getValueFromArgs(args, "token")
    // The host is overridden before the URL below is built, so the override only takes effect
    // because of this order.
    if (Util.checkKeysInArgs(args, arrayOf("host"))) {
      host = Util.getValueFromArgs(args, "host")
    }
    url = URL(host + phoneNumberID + "/messages")
  }

  /**
   * Clears the set before parsing, so input with no line of at least two fields leaves it empty
   * and returns false. Field positions come from the PERSONCSV ordinals, and any extra fields are
   * ignored.
   */
  fun resetAttendants(csv: String): Boolean {
    attendants.clear()
    performCSV(csv, 2) { e ->
      attendants.add(
        Attendant(
          e[PERSONCSV.NAME.ordinal].trim(),
          e[PERSONCSV.WA_ID.ordinal].trim()
        )
      )
    }
    if (attendants.size < 1) return false
    return true
  }

  /**
   * Every entry starts with a newline, so a non-empty result begins with one, and an empty set
   * yields "".
   */
  fun getAtendantList(): String {
    var list: String = ""
    for (e in attendants) {
      list += '\n' + e.wa_id + " : " + e.name
    }
    return list
  }

  fun getAvailable(): List<Person> = attendants.filter { it.available }

  /**
   * Adds the three envelope fields to the caller's object, so the passed JSON is changed. The body
   * is logged at level 5 before the POST, and whatever Util.sendPOST returns is passed back.
   */
  fun sendJson(json: JSONObject, to: String, type: String): String? {
    json.put("messaging_product", "whatsapp")
    json.put("to", to)
    json.put("type", type)
    val data = json.toString()
    sendMessage(5, data)
    val bytes = data.encodeToByteArray()
    val headers = arrayOf("Authorization", "Bearer $token")
    return Util.sendPOST(this, url, bytes, "application/json", headers)
  }

  /**
   * Builds {"template":{"name":…,"language":{"code":…}}}, then logs the response and returns 0
   * whatever it was.
   */
  fun sendTemplate(
    to: String,
    template: Template,
    language: String = "pt_BR"
  ): Int {
    val json = JSONObject()
    val jtemp = JSONObject()
    val jlang = JSONObject()
    json.put("template", jtemp)
    jtemp.put("language", jlang)
    jtemp.put("name", template.name)
    jlang.put("code", language)
    val resp = sendJson(json, to, "template")
    sendMessage(5, resp.toString())
    return 0
  }

  /**
   * The media object is keyed by the type itself, so "image" produces
   * {"image":{"id":…,"caption":…}}.
   */
  fun sendMedia(
    to: String,
    type: String,
    img_id: String,
    entry: String
  ): Int {
    val json = JSONObject()
    val jmedia = JSONObject()
    jmedia.put("id", img_id)
    jmedia.put("caption", entry)
    json.put(type, jmedia)
    val resp = sendJson(json, to, type)
    sendMessage(5, resp.toString())
    return 0
  }

  fun sendText(
    to: String,
    entry: String
  ): Int {
    val json = JSONObject()
    val jtxt = JSONObject()
    jtxt.put("preview_url", false)
    jtxt.put("body", entry)
    json.put("recipient_type", "individual")
    json.put("text", jtxt)
    val resp = sendJson(json, to, "text")
    sendMessage(5, resp.toString())
    return 0
  }

  /**
   * The timestamp is set before dispatch, so an unsupported type still updates last and is only
   * logged at level 3.
   */
  fun forward(to: Person, type: String, media_id: String, entry: String) {
    to.last = System.currentTimeMillis()
    when (type) {
      "text" -> sendText(to.wa_id, entry)
      "image", "video", "audio" -> sendMedia(
        to.wa_id,
        type,
        media_id,
        entry
      )
      else -> sendMessage(3, "type $type nao implementado.")
    }
  }

  /**
   * A chat with an assigned attendant forwards the content straight to that attendant. Otherwise
   * the client's entry goes through the template reply path.
   */
  fun perform(chat: Chat, type: String, media_id: String, entry: String) {
    if (chat.attendant != null) forward(chat.attendant!!, type, media_id, entry)
    else perform(chat.client, type, media_id, entry)
  }

  /**
   * Passes the subclass a flat key/value array and expects a JSONObject holding "template" and a
   * JSONArray "parameters". Elements for which getParameter returns null are dropped, and the
   * reply is sent to the same person.
   */
  fun perform(person: Person, type: String, media_id: String, entry: String) {
    val atts = getAvailable()
    person.last = System.currentTimeMillis()
    val args = arrayOf(
      "type", type,
      "entry", entry,
      "media_id", media_id,
      "from", person.wa_id,
      "attendants", atts.size.toString(),
      "status", person.message_status.toString()
    )
    val resp = perform(args)
    val keys = arrayOf("template", "parameters")
    for (k in keys) if (!resp.containsKey(k)) {
      sendMessage(2, "Falta parametro '$k'")
      return@perform
    }
    if (resp["parameters"] !is JSONArray) {
      sendMessage(2, "Parametros invalidos.")
      return@perform
    }
    val jpars = resp["parameters"] as JSONArray
    val pars = mutableListOf<Parameter>()
    for (i in 0 until jpars.size) {
      // Each array element is cast directly, so anything other than a JSONObject throws here.
      val o = jpars[i] as JSONObject
      val par = getParameter(o)
      if (par != null) pars.add(par)
    }
    val temp = Template(resp["template"].toString(), pars)
    sendTemplate(person.wa_id, temp)
  }

  /**
   * Decides the reply for a sender from the key/value pairs that perform(person) builds.
   */
  abstract fun perform(args: Array<String>): JSONObject

  /**
   * Resets the client to available and WAIT, and opens the chat with no attendant.
   */
  fun addChat(wamid: String, client: Person): Chat {
    client.last = System.currentTimeMillis()
    client.available = true
    client.message_status = MessageStatus.WAIT
    val chat = Chat(wamid, client, null)
    chats.add(chat)
    return chat
  }

  fun getClientChat(wa_id: String): Chat? {
    for (c in chats) if (c.client.wa_id == wa_id) return c
    return null
  }

  fun performAttendant(
    att: Attendant,
    type: String,
    media_id: String,
    entry: String
  ) {
    // Marking the attendant available first means getAvailable counts it if it is in the
    // attendants set.
    att.available = true
    perform(att, type, media_id, entry)
  }

  fun getAttendantChat(wa_id: String): Chat? {
    for (c in chats) if (c.attendant != null && c.attendant!!.wa_id == wa_id) {
      return c
    }
    return null
  }

  fun getAttendant(wa_id: String): Attendant? {
    for (a in attendants) if (a.wa_id == wa_id) return a
    return null
  }

  fun isAdmin(wa_id: String): Boolean {
    for (a in admins) if (a.wa_id == wa_id) return true
    return false
  }

  /**
   * Only changes whose field is "messages" and whose value has metadata, contacts and messages are
   * used. Only the first contact is read, and the return value counts callback invocations.
   */
  fun dispatchEntry(json: JSONObject, cb: (Message) -> Unit): Int {
    var qty = 0;
    if (!json.containsKey("changes")) return qty
    var ok: Boolean = false
    val changes = json["changes"] as JSONArray

    for (i in 0 until changes.size) {
      val e = changes[i] as JSONObject
      ok = jsonCheckKeys(this, e, arrayOf("value", "field"))
      if (!ok || e["field"].toString() != "messages") continue
      val value: JSONObject = e["value"] as JSONObject
      ok = jsonCheckKeys(
        this,
        value,
        arrayOf("metadata", "contacts", "messages")
      )
      if (!ok) continue
      val jcontacts = value["contacts"] as JSONArray
      if (jcontacts.size < 1) continue
      val jcontact: JSONObject = jcontacts[0] as JSONObject
      if (!jsonCheckKeys(this, jcontact, arrayOf("profile", "wa_id"))) continue
      val wa_id: String = jcontact["wa_id"].toString()
      val jprofile: JSONObject = jcontact["profile"] as JSONObject
      val name: String = jprofile["name"].toString()
      cb(Message(name, wa_id, value["messages"] as JSONArray))
      qty++
    }
    return qty
  }

  /**
   * The reply array is ["OK"] whenever the top-level checks pass, however many entries produced
   * messages.
   */
  open fun process(
    json: JSONObject,
    cb: (String, String, String, String, String, String) -> Boolean
  ): Array<String> {
    val ok = jsonCheckKeys(this, json, arrayOf("object", "entry"))
    if (!ok) return arrayOf("error", "json invalido")
    if (json["object"].toString() != "whatsapp_business_account")
      return arrayOf("error", "json invalido (versao)")
    val entry: JSONArray = json["entry"] as JSONArray
    // With an empty entry array, 0..-1 is an empty range, so nothing is dispatched.
    for (i in 0..entry.size - 1) {
      dispatchEntry(entry[i] as JSONObject, processCallback(cb))
    }
    return arrayOf("OK")
  }

}

/**
 * Runs an image reply and then a text reply for one attendant, and both go through the subclass's
 * perform.
 */
fun main(args: Array<String>) {
  val bot = Bot(null, args)
  val att = Attendant("eu", "5511900000000")
  bot.performAttendant(att, "image", "11111", "Ola")
  bot.performAttendant(att, "text", "", "1")
}
