/*
 * Value type for one chat, holding its wamid, the client Person and an optional Attendant.
 */
package com.pritadex.whatsapp

data class Chat(val wamid: String, val client: Person, val attendant: Attendant?)
