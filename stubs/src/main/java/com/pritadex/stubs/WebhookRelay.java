// Stand-in for the web servers that relay WhatsApp webhooks to the bot: each webhook JSON goes
// to the bot's tunnel as the pack ("json", <webhook>) with RPC.call, and the reply is printed.
package com.pritadex.stubs;

import com.pritadex.utils.RPC;
import com.pritadex.utils.Util;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WebhookRelay {
	static int seq;

	/** The webhook WhatsApp posts for one text message from wa_id (profile name), as a JSON text. */
	public static String textWebhook(String waId, String name, String body) {
		JSONObject text = new JSONObject(), msg = new JSONObject(), profile = new JSONObject(),
			contact = new JSONObject(), meta = new JSONObject(), value = new JSONObject(),
			change = new JSONObject(), entry = new JSONObject(), hook = new JSONObject();
		text.put("body", body);
		msg.put("from", waId);
		msg.put("id", "wamid." + System.currentTimeMillis() + "." + (++seq));
		msg.put("timestamp", "" + System.currentTimeMillis() / 1000);
		msg.put("type", "text");
		msg.put("text", text);
		profile.put("name", name);
		contact.put("profile", profile);
		contact.put("wa_id", waId);
		// These ids are fixed here, unlike WhatsApp, which sends the business phone number and its
		// own ids, so a bot that checks phone_number_id or the entry id sees "0" from this relay.
		meta.put("display_phone_number", "15550000000");
		meta.put("phone_number_id", "0");
		value.put("messaging_product", "whatsapp");
		value.put("metadata", meta);
		value.put("contacts", list(contact));
		value.put("messages", list(msg));
		change.put("field", "messages");
		change.put("value", value);
		entry.put("id", "0");
		entry.put("changes", list(change));
		hook.put("object", "whatsapp_business_account");
		hook.put("entry", list(entry));
		return hook.toJSONString();
	}

	static JSONArray list(Object o) {
		JSONArray a = new JSONArray();
		a.add(o);
		return a;
	}

	/** Relays one webhook; the bot's reply, or null when none came. */
	public static String[] relay(String host, int port, String json) {
		return RPC.call(host, port, new String[] { "json", json });
	}

	/**
	 * port P [host H] then, in order, any of: json TEXT | file PATH | text WA_ID:NAME:BODY
	 * (each one webhook relayed; the reply printed).
	 */
	public static void main(String[] args) throws Exception {
		String host = Util.getValueFromArgs(args, "host");
		int port = Util.getIntFromArgs(args, "port");
		for (int i = 0; i + 1 < args.length; i += 2) {
			String json;
			if (args[i].equals("json"))
				json = args[i + 1];
			else if (args[i].equals("file"))
				json = new String(Files.readAllBytes(Paths.get(args[i + 1])), "UTF-8");
			else if (args[i].equals("text")) {
				String[] t = args[i + 1].split(":", 3);
				json = textWebhook(t[0], t[1], t[2]);
			} else
				continue;
			String[] r = relay(host == null ? "127.0.0.1" : host, port, json);
			System.out.println(r == null ? "sem resposta" : String.join(", ", r));
		}
	}
}
