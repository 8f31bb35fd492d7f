/*
 * Builds a panel that shows two counts read from the database: the total of stored biometrics and
 * the total of staff. The counts sit side by side along its bottom edge. init reads both counts
 * once, so the labels do not refresh later.
 */
package com.pritadex.desktop

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

class AmountUI : JPanel() {
    var mainPanel:JPanel? = null
    var totalBioLabel:JLabel? = null
    var totalFuncLabel:JLabel? = null
    var qtd_Users:String = ""
    var qtd_Bio:String = ""
       fun init(initdb: BiodeskDB, scannerui: ScannerUI){

        mainPanel = JPanel()
        mainPanel?.setLayout(BoxLayout(mainPanel,BoxLayout.X_AXIS))

        setLayout(BorderLayout());
        this.qtd_Users = initdb.qtdUsers(scannerui);
        this.qtd_Bio = initdb.qtdBio(scannerui);
        totalBioLabel= JLabel("Total de biometrias: "+this.qtd_Bio);
        totalFuncLabel= JLabel("Total de funcionários: "+this.qtd_Users);

        // Two glue components between the labels push them to the left and right ends of the row.
        val glue1: Component = Box.createHorizontalGlue()
        val glue2: Component = Box.createHorizontalGlue()
        add(mainPanel, BorderLayout.SOUTH)
        mainPanel?.add(totalBioLabel);
        mainPanel?.add(glue1);
        mainPanel?.add(glue2);
        mainPanel?.add(totalFuncLabel);

        mainPanel?.setVisible(true)
        setVisible(true)

    }
}
