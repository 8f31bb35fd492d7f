/*
 * Starts a desktop window showing the scanner panel of a Biodesk built from the command-line
 * arguments. It stops with status 1 and a usage message when there are no arguments. Otherwise it
 * fills the panel with the scanners Scanner.getScanners returns, enables the enroll button, shows
 * the window and only then calls init on the database helper.
 */
package com.pritadex.desktop

import java.awt.Dimension
import javax.swing.JComboBox
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import kotlin.system.exitProcess

fun main() {
	// Exits before Biodesk is built, so nothing else runs without arguments.
	if (args.isEmpty()) {
		System.err.println("Uso:")
		System.err.println("\t$ java Scanner -\n")
		exitProcess(1)
	}

    val biodesk = Biodesk(args)

	val scannerui = biodesk.scannerui
	val initdb = BiodeskDB(args, biodesk)
	initdb.pessoa_id = "1"
	scannerui.init(Scanner.getScanners())
	// btenroll is nullable, so the safe call skips enabling when no button exists after init.
	scannerui.btenroll?.isEnabled = true

    val window = JFrame()

    window.add(scannerui)
    window.title = "Biodesktop"
    window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    window.setLocationRelativeTo(null)
    window.size = Dimension(600, 500)
    window.isVisible = true

	// Runs after setVisible, so the window appears before init starts.
	biodesk.initdb.init(args, biodesk.initdb)
}

fun <E> JComboBox<E>.setRenderer(lcr: ListCellRenderer<Array<String>>) {
}

private fun JPanel.updateMessage(s: String) {
	TODO("Not yet implemented")
}
