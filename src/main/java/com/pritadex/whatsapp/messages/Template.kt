package com.pritadex.whatsapp.messages

/** A WhatsApp message template, sent by name. */
class Template(val name: String)
