package com.pritadex.whatsapp

/** A client's message state: WAIT once its chat is open. */
enum class MessageStatus { NONE, WAIT }
