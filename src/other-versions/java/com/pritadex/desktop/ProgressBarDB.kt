/*
 * Listens for actions and, when the source is the system text field of its own OptionsUI, copies
 * that text into its ProgressBarUI's clientid and into CLIENTID in the shared config, then writes
 * the config to the INI file, rethrowing any IOException unchecked.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Getopts
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.io.IOException

class ProgressBarDB : ActionListener {
    val optionsui: OptionsUI = OptionsUI()
    val progressbarui: ProgressBarUI = ProgressBarUI()
    /**
     * Invoked when an action occurs.
     */
    override fun actionPerformed(e: ActionEvent?) {
        if (e!!.source === optionsui.systemText) {
            progressbarui.clientid = optionsui.systemText!!.getText()
            IfpontoDB.config.put("CLIENTID", progressbarui.clientid)
            try {
                Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE)
            } catch (ex: IOException) {
                throw RuntimeException(ex)
            }
        }
    }
}
