/*
 * Registers one function, "hello", which sends the "hello" template to whoever the "from" argument
 * names and returns "Oi".
 */
package com.pritadex.whatsapp.messages

import com.pritadex.utils.Util
import com.pritadex.whatsapp.Chat
import com.pritadex.whatsapp.WhatsappBot

class Dummy: Engine() {
	override fun getFunctions(): Array<Function> {
		return arrayOf(
			Function(this::hello, "hello", "Funcao Teste", arrayOf())
		)
	}

	fun hello(wa: WhatsappBot, chat: Chat, args: Array<String>): Array<String> {
		val from = Util.getValueFromArgs(args, "from")
		// Throws when args carry no "from" value, before anything is sent.
		wa.sendTemplate(from!!, Template("hello"))
		return arrayOf("Oi")
	}
}
