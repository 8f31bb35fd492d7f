/*
 * Swing panel that lays a combo box, a text field and a search button in one row at the top of a
 * BorderLayout. The constructor only stores the listener. Every widget field stays null until init
 * builds it.
 */
package com.pritadex.desktop

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField

class SearchUI : JPanel {
	var mainPanel: JPanel? = null
	var searchString : String? = null
	var searchBox: JComboBox<String>? = null
	var searchButton: JButton? = null
	var search : JTextField? = null
	var searchStringsBox: Array<String> = emptyArray()
	var pessoa_id: String? = null
	val uiListener: ActionListener

	constructor(uiListener: ActionListener) {
		this.uiListener = uiListener
	}

	/**
	 * Call once, before reading any widget field; calling it again adds a second row of widgets.
	 */
	fun init() {
		mainPanel = JPanel()
		mainPanel!!.layout = BoxLayout(mainPanel, BoxLayout.X_AXIS)
		layout = BorderLayout()

		search = JTextField(searchString)
		// searchStringsBox is read only here, so it must be set before init to show its choices.
		searchBox = JComboBox(searchStringsBox)
		searchButton = JButton("search")
		// The button passes the click to uiListener and does nothing else; the listener must read
		// search and searchBox itself.
		searchButton!!.addActionListener(uiListener)

		add(mainPanel, BorderLayout.NORTH)
		mainPanel!!.add(searchBox)
		mainPanel!!.add(search)
		mainPanel!!.add(searchButton)
		mainPanel!!.isVisible = true
		isVisible = true

	}
}
