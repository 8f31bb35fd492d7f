/*
 * WhatsappBot subclass that passes ctx and args to its superclass; perform ignores its argument
 * and returns a new empty JSONObject.
 */
package com.pritadex.whatsapp

import org.json.simple.JSONObject

class Bot: WhatsappBot {
	constructor(ctx: LongArray?, args: Array<String>): super(ctx, args) {

	}

	override fun perform(args: Array<String>) : JSONObject {
		val json = JSONObject()
		return json
	}

}
