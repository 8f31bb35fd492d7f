/*
 * Builds the login panel where a CLIENTID is typed, plus an entry point that shows it in a 600x500
 * window before initialising the database. The panel implements SIINListener with empty callbacks,
 * so those events are accepted and dropped. init() must run after construction to lay out and wire
 * the widgets; until then the panel is empty.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.ifponto.SIINListener
import com.pritadex.utils.Getopts
import com.pritadex.utils.Producer
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionListener
import java.io.IOException
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants

class LoginUI(val uiListener: ActionListener): JPanel(), SIINListener {

  val mainPanel = JPanel()
  val l = JLabel()
  val txt = JTextField()
  val btn = JButton("login")
  val btnCancel = JButton("Cancelar")
  var clientid = ""
  var args:Array<String> = arrayOf("")

  fun init() {
    l.setText("CLIENTID")
    l.setHorizontalAlignment(SwingConstants.CENTER)

    mainPanel.setLayout(GridBagLayout())
    val gbc = GridBagConstraints()

    // Row 0 holds the centered label. The constraints object is reused, so each later row only
    // changes what differs.
    gbc.gridx = 0
    gbc.gridy = 0
    gbc.anchor = GridBagConstraints.CENTER
    gbc.insets = Insets(5, 0, 5,0)
    mainPanel.add(l, gbc)

    gbc.gridy = 1
    gbc.fill = GridBagConstraints.HORIZONTAL
    gbc.gridwidth = 2
    mainPanel.add(txt, gbc)

    gbc.gridy = 2
    // Reset to 1 so the login button takes only column 0 and the cancel button fits in column 1.
    // Fill stays HORIZONTAL from the text field row.
    gbc.gridwidth = 1
    gbc.insets = Insets(5, 0, 0, 0)
    mainPanel.add(btn, gbc)

    gbc.gridx = 1
    gbc.gridy = 2
    gbc.insets = Insets(5,5,0,0)
    mainPanel.add(btnCancel, gbc)

    setLayout(BorderLayout())
    add(mainPanel, BorderLayout.CENTER)
    setVisible(true)
    // Clicks on the login button go to the uiListener given at construction.
    btn.addActionListener (uiListener)
  }

  fun saveIniFile(){
    // Saves config
  try {
            Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE);
          } catch (ex: IOException) {
              // The IOException is wrapped as unchecked, so callers are not forced to handle it.
              throw RuntimeException(ex);
          }
  }

  internal fun onMessage(scan: Scanner<ScannerPanel>?, msg: String?, panel:ScannerPanel): Int {
    panel.updateMessage(msg);
    return 0;
  }

  override fun onFail(message: String) {
  }

  override fun onStart() {
  }

  override fun onStop() {
  }

  override fun onIdle() {
  }

  override fun onEnable(key: String?) {
  }

  override fun onSynchronized() {
  }

  override fun onProgress(progressTotal: Int, progressPos: Int, notify: String?) {
  }

  override fun onMessage(prod: Producer?, level: Int, msg: String?) {
    onMessage(prod, level, msg, 0)
  }

  override fun onMessage(prod: Producer?, level: Int, msg: String?, code: Int) {
  }
}

/**
 * Uses the package-level args from BiodeskDB.kt. The panel is laid out after the window is shown;
 * then the database is initialised, opened with biodesk as observer and closed.
 */
fun main() {
  if (args.size == 0)
  {
      System.err.println("Uso:");
      System.err.println("\t$ java Scanner -\n");
      System.exit(1);
  }
  val biodesk = Biodesk(args)
  val window = JFrame()
  window.add(biodesk.loginui)
  window.setTitle("Biodesktop")
  window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE)
  window.setLocationRelativeTo(null)
  window.setSize(Dimension(600, 500))
  window.setVisible(true)
  biodesk.loginui.init()
  biodesk.initdb.init(args, biodesk)
  biodesk.initdb.open(biodesk)
  biodesk.initdb.close()
}
