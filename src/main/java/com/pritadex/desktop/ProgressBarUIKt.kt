/*
 * Starts a window showing a ProgressBarUI and runs the SIIN loop with that panel as its listener.
 * It exits with status 1 without arguments, shows the frame, then initialises and opens initdb,
 * runs the loop and closes initdb.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.SIIN
import java.awt.Dimension
import javax.swing.JFrame
import kotlin.system.exitProcess

fun main() {
    if (args.size == 0) {
        System.err.println("Uso:")
        System.err.println("\t\$ java Scanner -\n")
        exitProcess(1)
    }

    val window = JFrame()
    val biodesk = Biodesk(args)
    val progressbarui = ProgressBarUI()

    // The SIIN instance gets the progress panel as its listener before the panel is initialised,
    // so progress arriving earlier is skipped.
    val siin = SIIN.getInstance(args, biodesk.initdb, progressbarui)
    progressbarui.init()
    window.add(progressbarui)

    window.setTitle("Biodesktop")
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE)
    window.setLocationRelativeTo(null)
    window.setSize(Dimension(600, 500))
    window.isVisible = true

    biodesk.initdb.init(args, biodesk.initdb)
    biodesk.initdb.open(progressbarui)
    // When getInstance returns null the loop is skipped; close runs once startSIINLoop returns.
    siin?.startSIINLoop()
    biodesk.initdb.close()
}
