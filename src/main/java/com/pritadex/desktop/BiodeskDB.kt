/*
 * Wraps inherited IfpontoDB queries for the desktop scanner screens. Each wrapper opens the
 * connection with itself as observer, runs one query, turns the JSON rows into strings or counts,
 * and closes again on both branches before returning. Empty or null results are shown in the
 * scanner panel's message area instead of being thrown. The package-level args array supplies the
 * default options that the entry points hand to Biodesk and to the database init.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Observer
import com.pritadex.utils.Producer
import org.json.simple.JSONArray
import org.json.simple.JSONObject

// Default options passed to the entry points and the database layer
var args:Array<String> = arrayOf(
  "DB",
  "conf/ifponto.db",
  "CLIENTID",
  "desenvolvimento",
  "VERBOSITY",
  "5",
  "READERS",
  "5",
  "WEBHOST",
  "webhost.example");

/**
 * Passes args and the observer to the IfpontoDB superclass, and also builds a second IfpontoDB
 * instance that reports to this object.
 */
class BiodeskDB(args:Array<String>, obs: Observer): IfpontoDB(args, obs) {

  val db:IfpontoDB = IfpontoDB(args, this)
  /**
   * Starts at "1" and is replaced by the first match's id_ifponto whenever getUserByNameI finds
   * rows.
   */
  var pessoa_id:String = "1"


  /**
   * With three matching rows, returns their three nome values in order, shows the first row's name
   * and PIS in the search field and stores that row's id. With null or no rows it returns [""] and
   * leaves pessoa_id unchanged.
   */
  open fun getUserByNameI(nome: String?, scannerui: ScannerUI, searchui: SearchUI):Array<String> {
    open(this)
    var result:JSONArray? = getUserByName(nome)
    if (result != null && result.size != 0) {
      var users:Array<String> = Array<String>(result.size, {i -> ""});
      for (i in 0..result.size -1) {
        var reg:JSONObject = result.get(i) as JSONObject
        users[i] = reg.get("nome").toString()
      }
      var reg:JSONObject = result.get(0) as JSONObject
      searchui.search?.setText("Nome: " + reg.get("nome")
                              + " PIS: " + reg.get("pis"));
      pessoa_id = reg.get("id_ifponto").toString()
      close()
      return users
    }
    else {
      scannerui.sPanel.updateMessage("Não houve retorno da pesquisa");
      close()
      return (arrayOf(""))
    }
  }

  /**
   * Returns the qtd_pessoa column of the first row as text, or "" after posting a message when the
   * query yields nothing.
   */
  open fun qtdUsers(scannerui:ScannerUI):String {
    open(this)
    var result:JSONArray? = getQtdUsers()
    if (result != null && result.size != 0) {
      var reg:JSONObject = result.get(0) as JSONObject
      close()
      return reg.get("qtd_pessoa").toString()
    }
    else {
      scannerui.sPanel.updateMessage("Não houve retorno na quantidade de usuários");
      close()
      return ""
    }
  }

  open fun qtdBio(scannerui:ScannerUI):String {
    open(this)
    var result:JSONArray? = getQtdBio()
    if (result != null && result.size != 0) {
      var reg:JSONObject = result.get(0) as JSONObject
      close()
      return reg.get("qtd_bio").toString()
    }
    else {
      scannerui.sPanel.updateMessage("Não houve retorno na quantidade de biometrias");
      close()
      return ""
    }
  }

  /**
   * Always returns 0, whatever the inner updateBio reports. A result of 0 shows a message.
   */
  open fun updateBio(pessoa_id:String?, vendor:String?, encode:String?, template: String?, scannerui: ScannerUI):Int {
    open(this)
    // With four arguments this resolves to the four-argument updateBio, not back to this wrapper.
    var result:Int = updateBio(pessoa_id, vendor, encode, template)
    println(result)
    if (result == 0) {
      scannerui.sPanel.updateMessage("Não houve retorno na atualização da biometria");
      close()
      return 0
    }
    else {
      close()
      return 0
    }
  }

  /**
   * Returns the template column of each row, or a single empty string when nothing is found.
   */
  open fun selectBio(pessoa_id: String?, scannerui: ScannerUI):Array<String> {
    open(this)
    var result:JSONArray? = selectBio(pessoa_id)
    println(result)
    if (result != null && result.size != 0) {
      var templates:Array<String> = Array<String>(result.size, {i -> ""});
      for (i in 0..result.size -1) {
        var reg:JSONObject = result.get(i) as JSONObject
        templates[i] = reg.get("template").toString()
      }
      close()
      return templates
    }
    else {
      scannerui.sPanel.updateMessage("Não houve retorno na seleção da biometria");
      close()
      return (arrayOf(""))
    }
  }

  /**
   * Always returns 0. A result of 0 from the inherited delete shows a message.
   */
  open fun deleteBioDesktop(pessoa_id : String?, scannerui: ScannerUI):Int {
    open(this)
    var result:Int = deleteBioDesktop(pessoa_id)
    println(result)
    if (result == 0) {
      scannerui.sPanel.updateMessage("Não houve retorno na exclusão da biometria");
      close()
      return 0
    }
    else {
      close()
      return 0
    }
  }

  @JvmName("onMessage1")
  fun onMessage(scan: Scanner<ScannerPanel>, msg: String, panel:ScannerPanel): Int {
    System.err.println(msg);
    panel.updateMessage(msg);
    return 0;
  }

  /**
   * Forwards with code 0; the four-argument form only prints msg, ignoring prod, level and code.
   */
  override fun onMessage(prod: Producer, level: Int, msg:String) {
    this.onMessage(prod, level, msg, 0);
  }

  override fun onMessage(prod: Producer, level: Int, msg:String, code:Int) {
    println(msg);
  }
}
