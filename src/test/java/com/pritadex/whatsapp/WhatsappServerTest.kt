/*
 * Tests WhatsappServer with RecEngine, whose functions record each call as name:entry and return
 * own. The first test starts a full server through start, posts webhooks with WebhookRelay,
 * captures System.out to count printed lines and walks a chat through the default tree,
 * interrupting threads named Server at the end. The others call the server and engine directly:
 * dispatchEntry skipping unreadable changes, admin functions found before engine ones, admin and
 * tree row parsing, and perform choosing a knot by the chat's last template and the entry.
 */
package com.pritadex.whatsapp

import com.pritadex.stubs.WebhookRelay
import com.pritadex.utils.Util
import com.pritadex.whatsapp.messages.Engine
import com.pritadex.whatsapp.messages.Function
import com.pritadex.whatsapp.messages.Message
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.junit.Assert.*
import org.junit.Test

/** Records each call of its functions as "name:entry"; one of them is named like an admin function. */
class RecEngine : Engine() {
    val calls = mutableListOf<String>()
    /**
     * getTrees is also an admin function name, so the lookup test can tell which one won: only
     * this version records a call and answers own.
     */
    override fun getFunctions() = arrayOf("start", "one", "two", "other", "getTrees").map { n ->
        Function({ _, _, a -> calls.add("$n:${Util.getValueFromArgs(a, "entry")}"); arrayOf("own") }, n, "", arrayOf())
    }.toTypedArray()
}

class WhatsappServerTest {
    fun bot(eng: Engine) = WhatsappServer(null, arrayOf("phoneNumberID", "1", "token", "t"), eng)
    /**
     * Single quotes become double quotes so test JSON fits in Kotlin strings.
     */
    fun json(s: String) = JSONParser().parse(s.replace('\'', '"')) as JSONObject

    @Test
    fun webhooksThroughTheTunnelWalkTheDefaultTree() {
        val port = ServerSocket(0).use { it.localPort }
        // verbosity 5 makes the bot and engine print the lines counted below.
        val ws = start(null, arrayOf("local_port", "$port", "servers", "127.0.0.1", "phoneNumberID", "1",
            "token", "t", "class", "com.pritadex.whatsapp.messages.Dummy", "verbosity", "5")) as WhatsappServer
        val knots = ws.getDefaultTree().knots
        fun relay(text: String) = WebhookRelay.relay("127.0.0.1", port, WebhookRelay.textWebhook("5511900000001", "Ana", text))?.toList()
        try {
            val out = System.out
            val buf = ByteArrayOutputStream()
            // Output is captured as UTF-8 with autoflush and restored in finally even when a relay
            // fails.
            System.setOut(PrintStream(buf, true, "UTF-8"))
            try {
                assertEquals(listOf("OK"), relay("oi"))
                assertEquals(listOf("error", "json invalido"), WebhookRelay.relay("127.0.0.1", port, "{\"entry\":[]}")?.toList())
            } finally {
                System.setOut(out)
            }
            val printed = buf.toString("UTF-8")
            // the bot's and the engine's messages, each printed once (two webhooks)
            for ((l, n) in listOf("new peer: 127.0.0.1" to 2, "## From: '127.0.0.1'" to 2, "JSON invalido: parametro 'object' nao encontrado" to 1))
                // Kotlin's split keeps trailing empty parts, so the part count minus one is the
                // number of occurrences, which must equal the given count exactly.
                assertEquals(l, n, printed.split(l).size - 1)
            for (l in listOf("---> helloAdmin <---", "\ttype: text", "\tentry: oi", "\ttemplate: menu_admin", "\tfrom: 5511900000001", "\tstatus: WAIT"))
                assertTrue(l, printed.contains(l))
            val chat = ws.getClientChat("5511900000001")!!
            // After oi the chat sits on the first knot; 1 moves it to the second and any other
            // text to the third.
            assertSame(knots[0], chat.last)
            assertEquals(listOf("OK"), relay("1"))
            assertSame(knots[1], chat.last) // getTrees
            assertEquals(listOf("OK"), relay("qualquer"))
            assertSame(knots[2], chat.last) // getTree

            val rpc = { j: String -> WebhookRelay.relay("127.0.0.1", port, j.replace('\'', '"'))?.toList() }
            // An object other than the business account one gets the version error; one without
            // entry gets the plain error.
            assertEquals(listOf("error", "json invalido (versao)"), rpc("{'object':'page','entry':[]}"))
            assertEquals(listOf("error", "json invalido"), rpc("{'object':'whatsapp_business_account'}"))
            // The same webhook with field statuses is answered OK but creates no chat for its
            // sender, so one chat remains.
            val statuses = WebhookRelay.textWebhook("5511900000002", "Bia", "oi").replace("\"field\":\"messages\"", "\"field\":\"statuses\"")
            assertEquals(listOf("OK"), rpc(statuses))
            assertNull(ws.getClientChat("5511900000002"))
            assertEquals(1, ws.chats.size)
        } finally {
            // Interrupts every thread named Server, also when an assertion failed.
            Thread.getAllStackTraces().keys.filter { it.name == "Server" }.forEach { it.interrupt() }
        }
    }

    @Test
    fun dispatchEntrySkipsChangesItCannotRead() {
        val got = mutableListOf<Message>()
        val contact = "'contacts':[{'profile':{'name':'Ana'},'wa_id':'55'}]"
        // Of six changes only the last can be dispatched: a statuses field, a change without
        // value, one without contacts, one with empty contacts and one whose contact lacks wa_id
        // and name are skipped.
        val entry = json("{'changes':[{'field':'statuses','value':{'metadata':{},$contact,'messages':[]}}," +
            "{'field':'messages'},{'field':'messages','value':{'metadata':{},'messages':[]}}," +
            "{'field':'messages','value':{'metadata':{},'contacts':[],'messages':[]}}," +
            "{'field':'messages','value':{'metadata':{},'contacts':[{'profile':{}}],'messages':[]}}," +
            "{'field':'messages','value':{'metadata':{},$contact,'messages':[{'id':'w1'}]}}]}")
        assertEquals(1, RecEngine().dispatchEntry(entry) { got.add(it) })
        assertEquals("Ana|55|1", got.joinToString { "${it.from_name}|${it.from_wa_id}|${it.jmessages.size}" })
        // An entry without changes dispatches nothing.
        assertEquals(0, RecEngine().dispatchEntry(json("{'id':'0'}")) { got.add(it) })
    }

    @Test
    fun adminFunctionsAreFoundBeforeTheEnginesOwn() {
        val eng = RecEngine()
        val ws = bot(eng)
        val chat = ws.addChat("w", Person("Ana", "55"))
        val args = arrayOf("entry", "1")
        // getTrees resolves to the admin function: it answers an empty array and adds nothing to
        // eng.calls, which ends holding only one:1.
        assertArrayEquals(arrayOf<String>(), eng.getFunction("getTrees")!!.invoke(ws, chat, args))
        assertArrayEquals(arrayOf("own"), eng.getFunction("one")!!.invoke(ws, chat, args))
        assertNull(eng.getFunction("nenhuma"))
        assertEquals(listOf("one:1"), eng.calls)
    }

    @Test
    fun adminsAndTreeRowsAreRead() {
        val ws = WhatsappServer(null, arrayOf("phoneNumberID", "1", "token", "t", "admins", "5511900000001,5511900000002"), RecEngine())
        assertTrue(ws.isAdmin("5511900000001") && ws.isAdmin("5511900000002"))
        val tree = Tree()
        // Rows split on newlines and fields on semicolons, empty fields becoming null: menu;;;end
        // is a knot from template menu with no entry and no function, going to end.
        assertTrue(tree.resetTree(";;start;menu\nmenu;;;end"))
        assertEquals(Knot("menu", null, null, "end"), tree.knots[1])
    }

    @Test
    fun performPicksTheKnotByLastTemplateAndEntry() {
        val eng = RecEngine()
        val ws = bot(eng)
        val chat = ws.addChat("w", Person("Ana", "55"))
        chat.tree = Tree(knots = mutableListOf(Knot(null, null, "start", "menu"), Knot("menu", null, "other", "end"),
            Knot("menu", "1", "one", "menu"), Knot("menu", "2", "two", "menu")))
        // Trace: oi with no last template takes the first knot, runs start and goes to menu; 2 and
        // 1 match menu's entry knots and return to menu; 9 matches no entry, so the menu knot
        // without one runs other and goes to end.
        for (e in listOf("oi", "2", "1", "9", "x"))
            ws.perform(chat, "text", "", e)
        // "x": no knot follows "end", so nothing runs and the chat stays there
        assertEquals(listOf("start:oi", "two:2", "one:1", "other:9"), eng.calls)
        // The chat ends on the knot that led to end.
        assertSame(chat.tree.knots[1], chat.last)
    }
}
