/*
 * Starts a window that shows the Biodesk search panel, then calls init, open and close on the
 * database helper in that order.
 */
package com.pritadex.desktop

import java.awt.Dimension
import javax.swing.JFrame
import kotlin.system.exitProcess

fun main() {
	if (args.isEmpty()) {
		System.err.println("Uso:")
		System.err.println("\t$ java Scanner -\n")
		exitProcess(1)
	}

    val biodesk = Biodesk(args)

	val window = JFrame()


	window.add(biodesk.searchui)
	// The panel is built after it is added to the frame but before the window becomes visible.
	biodesk.searchui.init()
	window.title = "Biodesktop"
	window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
	window.setLocationRelativeTo(null)
	window.size = Dimension(600, 500)
	window.isVisible = true

	biodesk.initdb.init(args, biodesk)
	biodesk.initdb.open(biodesk)

	biodesk.initdb.close()
}
