/*
 * Listens on a tunnel for peer packets, pulls out a "json" argument and routes each message in it
 * by the sender's role. Senders with no attendant record are handled on their client chat, which
 * is created on first contact. Attendants in a chat have their messages forwarded to that chat's
 * client, and other attendants are handled as attendant commands. The result goes back to the peer
 * before the peer is closed.
 */
package com.pritadex.whatsapp

import com.pritadex.utils.Producer
import com.pritadex.utils.TunnelListener
import com.pritadex.utils.TunnelPeer
import com.pritadex.utils.TunnelServer
import com.pritadex.utils.Util
import com.pritadex.utils.Verbosity
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import java.net.URL

class WhatsappServer(ctx: LongArray?, args: Array<String>): WhatsappBot(ctx, args), TunnelListener<String> {

  var servers = emptyList<String>()

  var SIINURL: URL = URL("https://server.example/")

  init {
    val srvs = Util.getValueFromArgs(args, "servers")
    if (srvs == null) {
      servers = listOf("127.0.0.1")
    } else {
      val ss = arrayOf(",")
      servers = srvs.split(*ss)
    }

    val ss = arrayOf("SIINURL")
    // SIINURL is replaced only when that key is present in the arguments; otherwise the
    // placeholder URL stays.
    if (Util.checkKeysInArgs(args, ss)) {
      SIINURL = URL(Util.getValueFromArgs(args, "SIINURL"))
    }
  }

  fun handler(peer: TunnelPeer<String>, jpack: JSONObject) {

    val ret = process (jpack) { wamid: String, name: String, wa_id: String, type: String, media_id: String, text: String ->

      var to: Person? = null

      var chat: Chat? = null

      val att: Attendant? = getAttendant(wa_id)

      // No attendant for this wa_id means the sender is treated as a client, and a Person built
      // from the message's name starts a new chat with this wamid.
      if (att == null) {

        chat = getClientChat(wa_id)
        if (chat == null) {
          chat = addChat(wamid, Person(name, wa_id))
        }

        perform (chat, type, media_id, text)

      } else {

        chat = getAttendantChat(wa_id)

        if (chat != null) {

          to = chat.client

          forward(to, type, media_id, text)
        } else {
          performAttendant (att, type, media_id, text)
        }
      }
      true
    }

    peer.send(ret)
  }


  override fun perform(args: Array<String>): JSONObject {

    for (e in args) {
      println (e)
    }

    // A null reply from sendFORM ends here with an empty JSONObject, the same result as a parse
    // failure below.
    val res = (Util.sendFORM(this, SIINURL, args)) ?: return JSONObject()

    val parser = JSONParser()

    try {

      val o: Any = parser.parse(res)

      return (o as JSONObject)
    }
    catch (e: Exception) {
      e.message.also { if (it == null) sendMessage (2, "Error parsing...") else sendMessage (2, it) }

      return JSONObject()
    }

  }


  override fun onAccept (ctx: String, peer: TunnelPeer<String>?): String? {

    if (peer == null) return null

    val ip: String = peer.getIP()

    sendMessage (5, "new peer: " + ip)

    return ip + " - " + System.currentTimeMillis();
  }

  override fun onMessage (ctx: String, ts: TunnelServer<String>, peer: TunnelPeer<String>, pack: Array<String>) {

    sendMessage (5, "##########################################")
    sendMessage (5, "## From: '" + peer.getIP() + "'")
    for (e in pack) sendMessage (5, "'" + e + "'")
    sendMessage (5, "##########################################")
    // Packets with fewer than two entries return early without closing the peer.
    if (pack.size < 2) return

    Util.getJSONFromArgs(pack, "json")?.also {
      handler(peer, it as JSONObject)
    }

    // The peer is closed after every packet of two or more entries, whether or not a json value
    // was found.
    peer.close()
  }

  override fun onFail (ctx: String?, msg: String)  {

    sendMessage (2, msg)
  }

  override fun idle (ctx: String?): Boolean {

    return try {

      Thread.sleep (100)

      true
    } catch (ie: InterruptedException) {

      false
    }
  }

  override fun onClose (ctx: String?, peer: TunnelPeer<String>) {

    sendMessage (5, "Close: " + ctx)

  }

  override fun onMessage (prod: Producer, level: Int, msg: String, code: Int) {

    Verbosity.println (msg)
  }
  override fun onMessage (prod: Producer, level: Int, msg: String) { onMessage (prod, level, msg, 0) }

}
