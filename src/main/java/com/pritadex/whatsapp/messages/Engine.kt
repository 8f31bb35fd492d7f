/*
 * Parses WhatsApp Business webhook payloads and routes named commands to handler functions.
 * process validates the top-level object, then runs dispatchEntry over each entry. dispatchEntry
 * turns each qualifying change into a Message and passes it through processCallback to the
 * caller's callback. Command lookup goes through getFunction, which searches the fixed admin table
 * before the table that subclasses supply from getFunctions.
 */
package com.pritadex.whatsapp.messages

import com.pritadex.utils.Producer
import com.pritadex.whatsapp.Chat
import com.pritadex.whatsapp.WhatsappBot
import org.json.simple.JSONArray
import org.json.simple.JSONObject

abstract class Engine() : Producer(null, null) {

    // Walks the "changes" of a webhook entry and hands each message batch to cb; returns how many were dispatched
    fun dispatchEntry(
        json: JSONObject,
        cb: (Message) -> Unit
    ): Int {
        var qty = 0
        // A payload without a changes key yields 0 and nothing is dispatched.
        if (!json.containsKey("changes")) return qty
        var ok: Boolean
        // These casts throw ClassCastException if changes is not an array or holds items that are
        // not objects.
        val changes = json["changes"] as JSONArray
        for (i in changes.indices) {
            val e = changes[i] as JSONObject
            ok = jsonCheckKeys( e, arrayOf("value", "field") )
            // Only changes whose field is messages are handled; any other change is skipped and
            // not counted.
            if (ok  &&  "${e["field"]}" == "messages") {
                val value = e["value"] as JSONObject
                // metadata must be present even though it is never read here.
                ok = jsonCheckKeys( value, arrayOf("metadata", "contacts", "messages") )
                if (ok) {
                    val jcontacts=value["contacts"] as JSONArray
                    // Only the first contact is used; an empty contacts array skips the change.
                    if (jcontacts.size >=1) {
                        val jcontact = jcontacts[0] as JSONObject
                        if (jsonCheckKeys(jcontact, arrayOf("profile", "wa_id"))) {
                            val wa_id = "${jcontact["wa_id"]}"
                            val jprofile = jcontact["profile"] as JSONObject
                            // If the profile has no name, the string template gives the text null
                            // instead of failing.
                            val name = "${jprofile["name"]}"
                            val messages = value["messages"] as JSONArray
                            // The whole messages array goes into one Message, so qty counts
                            // batches, not single messages; for example, one change carrying three
                            // messages adds 1.
                            cb(Message(name, wa_id, messages))

                            qty ++
                        }
                    }
                }
            }
        }
        return qty
    }

    fun process(
        json: JSONObject,
        cb: (wamid: String, name: String, wa_id: String, type:String, media_id:String, text:String) -> Boolean
    ): Array<String> {
        val keys = arrayOf("object", "entry")
        val ok = jsonCheckKeys(json, keys)
        if (!ok)
            return arrayOf("error", "json invalido")
        // Payloads for any other object type get the same two-element error reply.
        if("${json["object"]}" != "whatsapp_business_account")
            return arrayOf("error", "json invalido (versao)")
        val entry = json["entry"] as JSONArray
        for (i in entry.indices)
            // The dispatch count is discarded and callback results are never checked, so the reply
            // is OK whenever validation passes, even if nothing was dispatched.
            dispatchEntry(entry[i] as JSONObject) { message -> processCallback(cb)(message) }
        return arrayOf( "OK" )
    }

    abstract fun getFunctions() :Array<Function>

    fun getAdminFunctions() :Array<Function>  {
        // Each entry pairs a handler with its lookup name. getAttendantsList is registered as
        // getAttendants, so callers must use that name to reach it.
        return arrayOf (
            Function(::helloAdmin,      "helloAdmin",   "Apresenta o menu inicial do Administrador",     arrayOf()),
            Function(::getTrees,        "getTrees",     "Apresenta as árvores de opções",         arrayOf()),
            Function(::getTree,         "getTree",      "Apresenta os nós da arvore selecionada",  arrayOf()),
            Function(::updateTree,      "updateTree",   "Redefine os nós da árvore",                arrayOf()),
            Function(::newTree,         "newTree",      "Inclui nova árvore",                 arrayOf()),
            Function(::updateAttendantsList,    "updateAttendantsList",   "Redefine os atendentes da árvore",                      arrayOf()),
            Function(::getAttendantsList,        "getAttendants",          "Lista os atendentes configurados.",      arrayOf()),
            Function(::getAvailableAttendants,   "getAvailableAttendants", "Lista os atendentes disponiveis.",      arrayOf())
        )
    }

    // Admin functions take precedence over the engine's own functions
    fun getFunction(name: String) : ((wab:WhatsappBot, chat:Chat, args:Array<String>)->Array<String>?)? {
        // Admin names are scanned first, so a subclass function with the same name is never
        // returned. The lookup is linear and returns null when no name matches.
        var funcs = getAdminFunctions()
        funcs.forEach {
            if (it.name==name) return it.function
        }
        funcs = getFunctions()
        funcs.forEach {
            if (it.name==name) return it.function
        }
        return null
    }

    // args holds key/value pairs
    open fun helloAdmin(wab: WhatsappBot, chat: Chat, args: Array<String>):Array<String> {
        println("---> helloAdmin <---")
        // args must have an even size: [a, 1, b, 2] prints a: 1 and b: 2, and an empty array
        // prints nothing.
        for (i in 0..args.size-1 step 2)
            println("\t${args[i]}: ${args[i+1]}")
        return arrayOf()
    }

    /**
     * This and the following default handlers return an empty array; subclasses override them to
     * produce replies.
     */
    open fun getTrees(wab: WhatsappBot, chat: Chat, args: Array<String>):Array<String> {
        return arrayOf()
    }

    open fun newTree(wab: WhatsappBot, chat: Chat, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun getTree(wab: WhatsappBot, chat: Chat, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun updateTree(wab: WhatsappBot, chat: Chat, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun getAttendantsList(wab: WhatsappBot, chat: Chat, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun updateAttendantsList(wab: WhatsappBot, chat: Chat, args: Array<String>): Array<String> {
        return arrayOf()
    }

    open fun getAvailableAttendants(
        wab: WhatsappBot,
        chat: Chat,
        args: Array<String>
    ): Array<String> {
        return arrayOf()
    }


}
