/*
 * A scanner toolbar panel above a ScannerPanel. The toolbar holds a scanner combo, Test, Enroll,
 * Verify and Delete buttons and a combo of the numbers 1 to 10. Every button and the number combo
 * report to uiListener, and init must run before the buttons and percentageBox are non-null.
 * comboScanner starts as a one-entry placeholder. initScannerListbox replaces it with a new combo,
 * so anything that took the earlier combo keeps the placeholder.
 */
package com.pritadex.desktop

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer

class ScannerUI(val uiListener: ActionListener) : JPanel() {
    var comboScanner: JComboBox<Array<String>>? = JComboBox(arrayOf(arrayOf("", "")))
    var bttest: JButton? = null
    var btenroll: JButton? = null
    var btdel: JButton? = null
    var btver: JButton? = null
    var sPanel: ScannerPanel = ScannerPanel()
    var template: ByteArray? = null
    var percentageBox: JComboBox<*>? = null
    var mainPanel = JPanel()
    var secPanel = JPanel()
    var percentageStringsBox: Array<String> = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")

    /**
     * The renderer reads value[0], so every scanner entry needs at least one element. Each entry's
     * first element is also printed to standard output.
     */
    fun initScannerListbox(scanners: Array<Array<String>>) {
        // Each entry shows only its first element in the list
        val lcr = ListCellRenderer<Array<String>> { lst, value, index, isSelected, cellHasFocus ->
            JLabel(value[0])
        }
        for (s in scanners) {
            println(s[0])
        }
        comboScanner = JComboBox(scanners)
        comboScanner?.setRenderer(lcr)
    }

    fun init(scanners: Array<Array<String>>) {
        layout = BorderLayout()
        val centerPanel = JPanel()
        centerPanel.layout = BorderLayout()
        centerPanel.add(sPanel, BorderLayout.CENTER)
        mainPanel.add(secPanel)
        add(centerPanel, BorderLayout.CENTER)
        add(mainPanel, BorderLayout.NORTH)
        // Must run before comboScanner is added to secPanel below, so the toolbar gets the new
        // combo, not the placeholder.
        initScannerListbox(scanners)
        bttest = JButton()
        // The caption is a child label inside the button, not the button's own text, so getText on
        // these buttons returns nothing useful.
        bttest?.add(JLabel("Test"))
        bttest?.addActionListener(uiListener)
        btenroll = JButton()
        btenroll?.add(JLabel("Enroll"))
        btenroll?.addActionListener(uiListener)
        btenroll?.setEnabled(true)
        btver = JButton()
        btver?.add(JLabel("Verify"))
        btver?.addActionListener(uiListener)
        // Verify starts disabled while Test, Enroll and Delete are usable.
        btver?.setEnabled(false)
        btdel = JButton()
        btdel?.add(JLabel("Delete"))
        btdel?.addActionListener(uiListener)
        btdel?.setEnabled(true)
        percentageBox = JComboBox(percentageStringsBox)
        percentageBox?.addActionListener(uiListener)
        // secPanel uses JPanel's default FlowLayout, so this order of adds is the left-to-right
        // order on screen.
        secPanel.add(comboScanner)
        secPanel.add(bttest)
        secPanel.add(btenroll)
        secPanel.add(btver)
        secPanel.add(btdel)
        secPanel.add(percentageBox)
    }
}
