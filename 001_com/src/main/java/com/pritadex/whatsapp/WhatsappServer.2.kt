package com.pritadex.whatsapp

import com.pritadex.utils.TunnelListener
import com.pritadex.utils.TunnelNative
import com.pritadex.utils.Util
import com.pritadex.utils.Verbosity
import com.pritadex.whatsapp.messages.Engine
import kotlin.reflect.full.createInstance

/**
 * Loads the engine named by the "class" argument reflectively; it needs a no-argument constructor
 * and must extend Engine, or the cast throws.
 */
fun start(ctx:LongArray?, args: Array<String>): Any {
	val klass = Util.getValueFromArgs(args, "class")!!
	val clz = Class.forName(klass).kotlin
	val o: Any = clz.createInstance()
	val eng = o as Engine
	val ws = WhatsappServer(ctx, args, eng)
	val tn = TunnelNative(args,"Server", ws as TunnelListener)
	var port: Int = Util.getIntFromArgs(args, "local_port")
	// A zero from the "local_port" lookup is treated as unset, so the listener falls back to 7100.
	if(port == 0) {
		Verbosity.println("default port")
		port = 7100
	}
	Verbosity.println("Listen port $port")
	// When open fails, the tunnel is never started, but the server object is still returned.
	if(tn.open(port) == false) {
		Verbosity.println("Fail on port $port")
	} else {
		tn.start()
	}

	return ws
}

fun main(args: Array<String>) {
	var fields = arrayOf(
		"local_port", "7100", 
		"servers", "127.0.0.1,172.30.1.3",
		"phoneNumberID", "1235678",
		"token", "YOUR_TOKEN",
		"class", "com.pritadex.whatsapp.bot"
	)
	var exemplo = ""
	fields.forEach { 
		it -> exemplo = "$exemplo $it"
	}
	// Only the argument count is checked here; each required key is verified below.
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
	// Keeps the process alive while the tunnel serves requests.
	while(true) {
		Thread.sleep(1000)
	}
}
