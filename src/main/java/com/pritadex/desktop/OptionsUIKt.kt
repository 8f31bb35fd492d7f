/*
 * Starts a window showing Biodesk's options form. It exits with status 1 when no arguments are
 * present, otherwise runs initdb's init, open and close first, then builds and shows the form.
 */
package com.pritadex.desktop

import java.awt.Dimension
import javax.swing.JFrame
import kotlin.system.exitProcess

fun main() {
    if (args.size == 0) {
        System.err.println("Uso:")
        System.err.println("\t\$ java Scanner -\n")
        exitProcess(1)
    }

    val biodesk = Biodesk(args)
    val window = JFrame()
    val scannerui = ScannerUI(biodesk)

    // The database is initialised, opened and closed before the form is built, so the form is
    // created after that work is done.
    biodesk.initdb.init(args, biodesk)
    biodesk.initdb.open(biodesk)
    biodesk.initdb.close()

    biodesk.optionsui.init(scannerui)
    window.add(biodesk.optionsui)

    window.setTitle("Biodesktop")
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE)
    window.setLocationRelativeTo(null)
    window.setSize(Dimension(600, 500))
    window.isVisible = true
    // pack resizes the frame to the form's preferred size, replacing the 600x500 size set above.
    window.pack()
}
