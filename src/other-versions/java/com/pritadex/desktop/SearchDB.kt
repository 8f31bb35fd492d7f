/*
 * Searches people by name through IfpontoDB with itself as observer and returns the nome of every
 * match in result order. The first match is treated as the selection: its nome and pis are written
 * to the search field of this class's own SearchUI and its id is kept in pessoa_id. A null or
 * empty result shows a message on the scanner panel and returns a one-element array.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Observer
import com.pritadex.utils.Producer
import org.json.simple.JSONObject

class SearchDB : Observer {
    var db: IfpontoDB =  IfpontoDB(null, null)
    private val searchui: SearchUI = SearchUI()
    /**
     * Id of the first record of the latest non-empty search, as a string; stays null until such a
     * search and keeps its old value after an empty one.
     */
    var pessoa_id: String? = null
     val scannerui =  ScannerUI()
     fun getUserByName(nome: String?): Array<String?> {
        db.open(this)
        val result = db.getUserByName(nome)
        if (result == null || result.size == 0) {
            scannerui.sPanel.updateMessage("Não houve retorno da pesquisa")
            return arrayOf<String?>("")
        }
        val len = result.size
        val strings = arrayOfNulls<String>(len)
        for (i in 0 until len) {
            val o = result[i]
            val reg = o as JSONObject
            strings[i] = "" + reg["nome"]
        }
        val o = result[0]
        val reg = o as JSONObject
        // The safe call skips the update when the search field is null.
        searchui.search?.setText("Nome: " + reg["nome"] + " PIS: " + reg["pis"])
        println(
            "search: " + searchui
                .toString() + ".search"
        )
        // A missing id key is stored as the text "null".
        pessoa_id = "" + reg["id"]
        println("pessoa id = $pessoa_id")
        db.close()
        return strings
    }
    fun onMessage1(scan: Scanner<ScannerPanel>, msg: String, panel: ScannerPanel): Int {
        System.err.println(msg)
        panel.updateMessage(msg)
        return 0
    }

    override fun onMessage(prod: Producer, level: Int, msg: String, code: Int) {
        println(msg)
    }
    override fun onMessage(prod: Producer, level: Int, msg: String) {
        onMessage(prod, level, msg, 0)
    }
}
