/*
 * Builds a menu bar with a single Menu holding Scanner and Options items, both routed to one
 * shared listener. An entry point shows the bar in a window.
 */
package com.pritadex.desktop

import java.awt.Dimension
import java.awt.event.ActionListener
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel

class MenuUI(val uiListener: ActionListener): JMenuBar() {
  /**
   * All four stay null until init() runs.
   */
  var mainPanel : JPanel? = null
  var menu: JMenu? = null;
  var ScannerMenu: JMenuItem? = null;
  var OptionsMenu: JMenuItem? = null;

  fun init():JMenuBar {
    mainPanel = JPanel();
    menu = JMenu("Menu");
    ScannerMenu = JMenuItem("Scanner");
    OptionsMenu = JMenuItem("Options");
    menu?.add(this.ScannerMenu)
    menu?.add(this.OptionsMenu)
    ScannerMenu?.addActionListener(uiListener);
    OptionsMenu?.addActionListener(uiListener);
    add(menu);
    return this;
  }
}

/**
 * Unlike the login entry point, this one initialises, opens and closes the database before the
 * window is built.
 */
fun main() {
  if (args.size == 0)
  {
      System.err.println("Uso:");
      System.err.println("\t$ java Scanner -\n");
      System.exit(1);
  }
  val biodesk = Biodesk(args)
  biodesk.initdb.init(args, biodesk)
  biodesk.initdb.open(biodesk)
  biodesk.initdb.close()
  val window = JFrame()
  biodesk.menuui.init()
  window.add(biodesk.menuui)
  window.setTitle("Biodesktop")
  window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE)
  window.setSize(Dimension(600, 500))
  window.setLocationRelativeTo(null)
  window.setVisible(true)
}
