/*
 * Reads counts of registered people and of biometric records through an IfpontoDB connection
 * opened with this object as its Observer, so database messages are printed to standard output.
 * Both getters follow the same path: open, fetch a result list, report a null or empty list on the
 * scanner panel and return "", otherwise turn one field of the first record into a string and
 * close.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Observer
import com.pritadex.utils.Producer
import org.json.simple.JSONObject

class AmountDB : Observer {
    var db: IfpontoDB = IfpontoDB(null, null)
    val scannerui = ScannerUI()
    fun getQtdUsers(): String {
        // Passing this registers the object as observer, so the database's messages reach
        // onMessage below.
        db.open(this)
        val result = db.qtdUsers
        println(result)
        if (result == null || result.size == 0) {
            scannerui.sPanel.updateMessage("Não houve retorno na quantidade de usuários")
            return ""
        }
        result.size
        val o = result[0]
        val reg = o as JSONObject
        db.close()
        // Concatenating with "" turns a missing key into the text "null".
        return "" + reg["qtd_pessoa"]
    }

    fun getQtdBio(): String {
        db.open(this)
        val result = db.qtdBio
        println(result)
        if (result == null || result.size == 0) {
            scannerui.sPanel.updateMessage("Não houve retorno na quantidade de biometrias")
            return ""
        }
        result.size
        val o = result[0]
        val reg = o as JSONObject
        db.close()
        return "" + reg["qtd_bio"]
    }

    fun onMessage1(scan: Scanner<ScannerPanel>, msg: String, panel: ScannerPanel): Int {
        System.err.println(msg)
        panel.updateMessage(msg)
        return 0
    }

    override fun onMessage(prod: Producer, level: Int, msg: String) {
        // Forwards with code 0, so both overloads just print the message.
        onMessage(prod, level, msg, 0)
    }

    override fun onMessage(prod: Producer, level: Int, msg: String, code: Int) {
        println(msg)
    }
}
