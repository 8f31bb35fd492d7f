/*
 * Runs the bot as a tunnel server. start loads an Engine class named in the arguments, wraps it in
 * a WhatsappServer and listens on local_port, using 7100 when that value reads as 0. The json
 * value of each incoming pack goes to the engine, whose callback routes the sender in one of two
 * ways. An attendant's media goes to the client of their chat. A client's chat either follows its
 * tree or is relayed to its attendant. The engine's response is sent back, and the peer is closed.
 * main checks that every required key is present, calls start and then keeps the process alive.
 */
package com.pritadex.whatsapp

import com.pritadex.utils.Producer
import com.pritadex.utils.TunnelListener
import com.pritadex.utils.TunnelPeer
import com.pritadex.utils.TunnelServer
import com.pritadex.utils.Util
import com.pritadex.utils.Verbosity
import com.pritadex.whatsapp.messages.Engine
import org.json.simple.JSONObject
import com.pritadex.utils.TunnelNative
import kotlin.reflect.full.createInstance

class WhatsappServer(ctx: LongArray?, args: Array<String>, eng: Engine) :
    WhatsappBot(ctx, args, eng), TunnelListener<String> {

    /**
     * Parsed from the comma-separated servers argument during construction.
     */
    var servers = listOf<String>()

    override fun loadTrees(): Int {
        return 0
    }

    override fun saveTrees(): Boolean {
        return true
    }

    /**
     * Labels the peer with its ip plus the accept time in milliseconds; a null peer gets no label.
     */
    override fun onAccept(ctx: String, peer: TunnelPeer<String>?): String? {
        if(peer == null)
            return null;

        val ip = peer.ip
        sendMessage(5, "new peer: ${ip}")

        return "$ip - ${System.currentTimeMillis()}"
    }

    /**
     * Runs after WhatsappBot's init, so the base configuration and default tree already exist.
     */
    init {
        val srvs = Util.getValueFromArgs(args, "servers")
        if(srvs == null) servers = listOf("127.0.01")
        else servers = srvs.split(",")
    }

    fun handler(peer: TunnelPeer<String>, jpack: JSONObject){
        // Attendants are checked first, so a number that is both attendant and client is handled
        // as an attendant.
        val response = engine.process(jpack, { wamid, name, wa_id, type, media_id, text ->
            var chat: Chat?
            var to: Person? = null
            val att = isAttendant(wa_id)
            if(att != null){
                chat = getAttendantChat(wa_id)
                if(chat != null){
                    to = chat.client
                    forward(to, type, media_id, text)
                }
                else processAttendant(att, type, media_id, text)
            }
            else {
                chat = getClientChat(wa_id)
                // First contact from a number creates a chat on the default tree.
                if(chat == null) chat = addChat(wamid, Person(name, wa_id))
                // A person with an empty name stands for no attendant, so the tree drives the chat
                // until an attendant is set.
                to = chat.attendant ?: Person("", "")
                if(to.name == "") perform(chat, type, media_id, text)
                else forward(to, type, media_id, text)
            }
            true
        })
        peer.send(response)
    }

    override
    fun onMessage(ctx: String, ts: TunnelServer<String>, peer: TunnelPeer<String>, pack: Array<String>) {
        sendMessage(5, "##########################################")
        sendMessage(5, "## From: '${peer.ip}'")
        for(e in pack)
            sendMessage(5, "'${e}'")
        sendMessage(5, "##########################################")

        // Fewer than two items cannot hold a key and a value, so the pack is ignored and the peer
        // is left open.
        if(pack.size < 2)
            return
        val obj = Util.getJSONFromArgs(pack, "json")
        if(obj != null){
            handler(peer, obj as JSONObject)
        }
        // Closed after each pack that is handled, so a peer carries a single request.
        peer.close()
    }

    override
    fun onFail(ctx: String?, msg: String) {
        sendMessage(2, msg)
    }

    /**
     * Sleeps 100 ms per idle call and reports false when interrupted.
     */
    override fun idle(ctx: String?): Boolean {
        return try{
            Thread.sleep(100)
            true
        } catch (ie: InterruptedException) {
            false
        }
    }

    override
    fun onClose(ctx: String?, peer: TunnelPeer<String>) {
        sendMessage(5, "Close: ${ctx}")
    }

    override
    /**
     * Prints every message, whatever its level or code.
     */
    fun onMessage(prod: Producer, level: Int, msg: String, code: Int) {
        Verbosity.println(msg)
    }

    override
    fun onMessage(prod: Producer, level: Int, msg: String) {
        this.onMessage(prod,level,msg,0)
    }
}

/**
 * The class argument must name an Engine that createInstance can build without arguments;
 * otherwise this throws.
 */
fun start(ctx:LongArray?, args: Array<String>): Any {
	val klass = Util.getValueFromArgs(args, "class")!!
	val clz = Class.forName(klass).kotlin
	val eng = clz.createInstance() as Engine
	val ws = WhatsappServer(ctx, args, eng)
	val tn = TunnelNative(args,"Server", ws)
	var port: Int = Util.getIntFromArgs(args, "local_port")
	if(port == 0) {
		Verbosity.println("default port")
		port = 7100
	}
	Verbosity.println("Listen port $port")
	// If the port cannot be opened, the server is still returned but not started.
	if(tn.open(port) == false) {
		Verbosity.println("Fail on port $port")
	} else {
		tn.start()
	}

	return ws
}

fun main(args: Array<String>) {
	// Key/value pairs that serve both as the usage example and as the list of required keys; args
	// must have at least as many items.
	var fields = arrayOf(
		"local_port", "7100", 
		"servers", "127.0.0.1,172.30.1.3",
		"phoneNumberID", "1235678",
		"token", "YOUR_TOKEN",
		"class", "com.pritadex.whatsapp.bot"
	)
	var exemplo = ""
	// Joins all fields into one line, each preceded by a space.
	fields.forEach { 
		it -> exemplo = "$exemplo $it"
	}
	if(args.size < fields.size) {
		System.err.println("\nUso:\n\tjava WhatsappServerKt <KEY 1> <VALUE 1> ... <Key N> VALUE N\n")
		System.err.println("Exemplo:\n\tjava WhatsappServerKt" + exemplo + "\n")
		System.exit(1)
	}

	// every key of the example must be present in the arguments
	for(i in 0..fields.size-1 step 2) {
		val v = Util.getValueFromArgs(args, fields[i])
		if(v == null) {
			System.err.println("'${fields[i]}' nao encontrado.")
			System.exit(2)
		}
	}
	start(null, args)
	// Keeps main from returning once start is done.
	while(true) {
		Thread.sleep(1000)
	}
}
