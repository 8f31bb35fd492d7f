/*
 * Holds the shared state of a bot that answers WhatsApp users through an HTTP messages endpoint:
 * conversation trees, open chats and admin numbers, all configured from key/value arguments.
 * Construction reads admins, phoneNumberID and token, logs the engine's functions and installs a
 * default tree, so a subclass's own init always sees at least one tree. Incoming messages reach
 * perform, which picks the next knot of the chat's tree from the template last recorded and either
 * sends that knot's template or invokes a named engine function. Outgoing messages are built as
 * JSON and posted by sendJson with the token as a bearer header.
 */
package com.pritadex.whatsapp

import com.pritadex.utils.Producer
import com.pritadex.utils.Util
import com.pritadex.whatsapp.messages.Engine
import com.pritadex.whatsapp.messages.Template
import java.net.URL
import kotlin.system.exitProcess
import org.json.simple.JSONObject

abstract class WhatsappBot(ctx: LongArray?, args: Array<String>, eng: Engine) : Producer(ctx, args) {

    val trees = mutableSetOf<Tree>()
    val chats = mutableSetOf<Chat>()
    /**
     * Replaced by an empty set when no admins argument is given; otherwise filled from that
     * argument's CSV fields, one Person per field.
     */
    var admins = mutableSetOf<Person>()

    val phoneNumberID:String
    val token:String
    val engine = eng
    val url:URL

    abstract fun loadTrees(): Int
    abstract fun saveTrees(): Boolean

    init {
        // The bot prints its own messages (onMessage), and the engine's within the same verbosity.
        addObserver(this)
        engine.verbosity = verbosity
        engine.addObserver(this)

        val adms = Util.getValueFromArgs(args, "admins")
        if(adms == null) admins = mutableSetOf()
        else {
            // Example: the value 'a;b' gives admins 'Adm 0' and 'Adm 1'. Indices restart on each
            // line.
            performCSV(adms, 1, fun(nros){
                for(n in nros.indices)
                    admins.add(Person("Adm ${n}", nros[n]))
            })
        }

        // Both keys are required; if either is missing, this throws during construction.
        phoneNumberID = Util.getValueFromArgs(args, "phoneNumberID")!!
        token         = Util.getValueFromArgs(args, "token")!!
        // The endpoint embeds phoneNumberID, so it must be built after that field is assigned.
        url           = URL("https://graph.facebook.com/v13.0/${phoneNumberID}/messages")

        sendMessage(5, "Class: '${engine}'  -  Funcoes:")
        for(it in engine.getFunctions())
            sendMessage(5, "\t${it.name}")

        // Runs last, so trees is never empty after construction, which getDefaultTree relies on.
        initDefaultTree()
    }

    fun initDefaultTree(){
        val knots = mutableListOf<Knot>()
        knots.add(Knot(null, null,     "helloAdmin",         "menu_admin"))
        knots.add(Knot("menu_admin","1", "getTrees",         "list_trees"))
        knots.add(Knot("list_trees", null, "getTree", "menu_admin"))
        val defaultTree = Tree(mutableSetOf(), knots, "")
        trees.add(defaultTree)
    }

    /**
     * Logs the raw JSON at level 5, then posts it as UTF-8 bytes with a bearer Authorization
     * header. Returns whatever Util.sendPOST returns, which may be null.
     */
    fun sendJson(json: JSONObject): String? {
        val data:String = json.toString()
        sendMessage(5, data)

        val bdata = data.encodeToByteArray()
        return Util.sendPOST(this, url, bdata,"application/json", arrayOf("Authorization", "Bearer ${token}"))
    }

    /**
     * The template and language objects are put into their parents before they are filled; this
     * works because JSONObject keeps references. The response is only logged, and 0 is returned
     * whatever it is.
     */
    fun sendTemplate(to:String, template: Template, language:String = "pt_BR"): Int {
        val json = JSONObject()
        val jtemp = JSONObject()
        val jlang = JSONObject()

        json.put("messaging_product","whatsapp")
        json.put("to", to)
        json.put("type","template")
        json.put("template",jtemp)

        jtemp.put("language",jlang)
        jtemp.put("name",template.name)

        jlang.put("code",language)

        val resp = sendJson(json)
        sendMessage(5, resp.toString())
        return 0;
    }

    /**
     * Refers to the media by id and sends it with an empty caption; the return value follows the
     * same rule as sendTemplate.
     */
    fun sendImage(to: String, img_id: String): Int {
        val json = JSONObject()
        val jimg = JSONObject()

        json.put("messaging_product","whatsapp")
        json.put("to", to)
        json.put("type","image")

        jimg.put("id",img_id)
        jimg.put("caption","")
        json.put("image",jimg)

        val resp = sendJson(json)
        sendMessage(5, resp.toString())
        return 0;
    }

    /**
     * Only images are relayed; any other type is reported at level 3 and dropped.
     */
    fun forward(to: Person, type:String, media_id: String, entry:String){
        if(type =="image") sendImage(to.wa_id, media_id)
        else sendMessage(3, "type ${type} nao implementado.")
    }

    /**
     * A knot is a candidate when its last equals the template of chat.last, or when both are
     * absent. Example: after a knot with template 'menu_admin', knots whose last is 'menu_admin'
     * qualify.
     */
    fun perform(chat: Chat, type:String, media_id: String, entry:String){
        val temp_name = chat.last?.template ?: ""
        val knots = chat.tree.knots.filter { it ->
            (temp_name == "" && it.last == null) || (temp_name == it.last)
        }
        if(knots.size < 1)
            return sendMessage(3, "knot nao encontrado last_template '${temp_name}'")
        // With a single candidate, it is used whatever the entry is.
        var knot = knots[0]
        // Among several candidates, the last one whose entry is unset or matches wins
        if(knots.size > 1)
            // Example: candidates with entries null and '1', and entry '2': only null matches, so
            // that knot is chosen.
            for(k in knots)
                if(k.entry == null || k.entry == entry) knot = k
        // Recorded before the action runs, so the next message continues from this knot.
        chat.last = knot
        // Flat key/value pairs, in the same layout as the command-line arguments.
        val args = arrayOf("type", type, "entry", entry,
            "media_id", media_id, "template", knot.template, "wamid", chat.wamid,
            "from", chat.client.wa_id, "status", "${chat.client.message_status}")
        val func_name = knot.function ?: ""
        if(knot.function == null){
            sendTemplate(chat.client.wa_id, Template(knot.template))
        }
        else{
            val func = engine.getFunction(func_name)
            // A function name the engine does not know does nothing.
            func?.invoke(this, chat, args)
        }
    }

    /**
     * Resets the client's timestamp, availability and status. The chat starts on the default tree
     * with no last knot, so perform begins at a root knot.
     */
    fun addChat(wamid: String, client: Person): Chat {
        client.last = System.currentTimeMillis()
        client.available = true
        client.message_status = MessageStatus.WAIT
        val tree = getDefaultTree()
        val chat = Chat(wamid, tree, client, null)
        chats.add(chat)
        return chat
    }

    /**
     * Returns the first matching chat in insertion order.
     */
    fun getClientChat(wa_id: String): Chat? {
        for(c in chats){
            if(c.client.wa_id == wa_id)
                return c
        }
        return null
    }

    fun processAttendant(att: Person, type:String, media_id: String, text: String){
        att.available = true

    }

    fun getAttendantChat(wa_id: String): Chat? {
        for(c in chats){
            if(c.attendant?.wa_id == wa_id)
                return c
        }
        return null
    }

    /**
     * Searches the attendants of every tree and returns the first match.
     */
    fun isAttendant(wa_id: String): Person? {
        for(tree in trees)
            for(a in tree.attendants)
                if(a.wa_id == wa_id)
                    return a
        return null
    }

    fun isAdmin(wa_id: String): Boolean {
        for(a in admins)
            if(a.wa_id == wa_id)
                return true
        return false
    }

    /**
     * Exits the process when there are no trees. Otherwise the first tree named '' wins; if no
     * tree has that name, single() returns the only tree or throws when there are several.
     */
    fun getDefaultTree(): Tree {
        if(trees.isEmpty()) exitProcess(1)
        for(t in trees)
            if(t.name == "")
                return t
        return trees.single()
    }
}
