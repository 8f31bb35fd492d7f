/*
 * Standalone entry point: it prepares the database, builds the counts panel from it and shows it
 * in a 600 by 500 window centred on screen.
 */
package com.pritadex.desktop

import java.awt.Dimension

import javax.swing.JFrame

fun main() {
    if (args.size == 0) {
        System.err.println("Uso:");
        System.err.println("\t$ java Scanner -\n");
        System.exit(1);
    }

    /*
     * Cria hierarquia de objetos Biodesk.
     *
     * Biodesk
     *    \
     *     +-- BiodeskDB
     *      \
     *      _/ GUI's
     */
    val biodesk = Biodesk(args);

    // The database is set up, opened and closed before the panel reads its counts.
    biodesk.initdb.init(args, biodesk);
    biodesk.initdb.open(biodesk);
    biodesk.initdb.close();

    val window = JFrame();
    biodesk.amountui.init(biodesk.initdb,biodesk.scannerui);

    window.add(biodesk.amountui)
    window.setTitle("Biodesktop");
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    window.setSize(Dimension(600, 500));
    window.setLocationRelativeTo(null);
    window.setVisible(true);

}
