/*
 * Handles Swing action events from the options window, telling controls apart by reference
 * identity. Every branch prints a test line, and only the system text field also changes state:
 * its text becomes the client id, is put in the shared IfpontoDB config and saved to the INI file.
 * Events match only when they come from controls of this class's own OptionsUI instance.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Getopts
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.io.IOException

class OptionsDB : ActionListener {
    val optionsui: OptionsUI = OptionsUI()
    val progressbarui: ProgressBarUI = ProgressBarUI()

    /**
     * Invoked when an action occurs.
     */
    override fun actionPerformed(e: ActionEvent?) {
        // === compares references, so a control from another OptionsUI instance matches no branch.
        if (e!!.source === optionsui.checkBio) {
            println("teste")
        } else if (e.source === optionsui.checkPassword) {
            println("teste")
        } else if (e.source === optionsui.checkPhoto) {
            println("teste")
        } else if (e.source === optionsui.systemText) {
            println("teste")
            // Stores the typed text as CLIENTID in the shared config and in the progress bar's
            // clientid.
            progressbarui.clientid = optionsui.systemText!!.getText()
            IfpontoDB.config.put("CLIENTID", progressbarui.clientid)
            try {
                Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE)
            } catch (ex: IOException) {
                throw RuntimeException(ex)
            }
        } else if (e.source === optionsui.idText) {
            println("teste")
        } else if (e.source === optionsui.modeloCombo) {
            println("teste")
        } else if (e.source === optionsui.logCombo) {
            println("teste")
        }
    }

}
