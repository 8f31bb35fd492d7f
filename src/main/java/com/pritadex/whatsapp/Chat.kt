/*
 * Holds one conversation's wamid, Tree, client, optional attendant and latest Knot.
 */
package com.pritadex.whatsapp

data class Chat(val wamid: String, var tree: Tree, val client: Person, val attendant: Person?, var last: Knot? = null)
