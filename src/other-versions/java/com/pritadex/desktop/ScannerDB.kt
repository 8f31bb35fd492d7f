/*
 * Runs biometric template operations for one person (update, select, delete) over an IfpontoDB
 * opened without an observer. Each method opens the connection, calls the matching database
 * method, prints the result and, on a zero or empty result, shows a message on a newly created
 * ScannerUI or ScannerPanel. A new panel is built for each failure, so the message appears on that
 * fresh instance rather than on any panel already shown.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import org.json.simple.JSONObject

class ScannerDB {
    var db: IfpontoDB = IfpontoDB(null, null)
    fun updateBio(pessoa_id: String?, vendor: String?, encode: String?, template: String?): Int {
        db.open(null)
        val result = db.updateBio(pessoa_id, vendor, encode, template)
        println(result)
        if (result == 0) {
            ScannerUI().sPanel.updateMessage("Não houve retorno na atualização da biometria")
            // Returns 0 on both paths, so the return value does not distinguish outcomes.
            return 0
        }
        db.close()
        return 0
    }

    /**
     * Returns one template string per record in result order, for example two records give a
     * two-element array; an empty result gives a one-element array instead of an empty one.
     */
    fun selectBio(pessoa_id: String?): Array<String?> {
        db.open(null)
        val result = db.selectBio(pessoa_id)
        println(result)
        if (result == null || result.size == 0) {
            ScannerUI().sPanel.updateMessage("Não houve retorno na seleção da biometria")
            return arrayOf<String?>("")
        }
        val len = result.size
        val strings = arrayOfNulls<String>(len)
        for (i in 0 until len) {
            val o = result[i]
            val reg = o as JSONObject
            // A record without a template key yields the text "null".
            strings[i] = "" + reg["template"]
        }
        val o = result[0]
        val reg = o as JSONObject
        db.close()
        return strings
    }

    fun deleteBioDesktop(pessoa_id: String?): Int {
        val panel = ScannerPanel()
        db.open(null)
        val result = db.deleteBioDesktop(pessoa_id)
        println(result)
        if (result == 0) {
            panel.updateMessage("Não houve retorno na exclusão da biometria")
            return 0
        }
        db.close()
        return 0
    }
}
