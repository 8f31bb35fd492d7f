/*
 * A Swing settings form with check boxes for biometrics, password and photo, text fields for
 * client ID and installation identification, a log-level combo and a scanner combo borrowed from a
 * ScannerUI. Each control built by init reports its actions to the single uiListener given to the
 * constructor. The nullable control fields stay null until init runs, so callers must call init
 * before reading them. saveIniFile writes IfpontoDB.config to IfpontoDB.INIFILE on its own and
 * does not read the form's controls.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Getopts
import java.awt.GridBagLayout
import java.awt.event.ActionListener
import java.io.IOException
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class OptionsUI(val uiListener: ActionListener) : JPanel(GridBagLayout()) {
    lateinit var panelX: JPanel
    lateinit var panelY: JPanel
    val scannerui: ScannerUI = ScannerUI(uiListener)
    var checkBio: JCheckBox? = null
    var checkPassword: JCheckBox? = null
    var checkPhoto: JCheckBox? = null
    var conf: JLabel? = null
    var system: JLabel? = null
    var id: JLabel? = null
    var log: JLabel? = null
    var modelo: JLabel? = null
    var register: JLabel? = null
    var systemText: JTextField? = null
    var idText: JTextField? = null
    var logCombo: JComboBox<*>? = null
    var amountui: AmountUI = AmountUI()
    /**
     * Log-level choices shown in the combo; the combo's index 0 is the first entry here, so
     * reordering changes the indexes listeners see.
     */
    var logComboStringsBox: Array<String> = arrayOf("verboseINFO", "verboseWARN", "verboseERROR")
    val progressbarui = ProgressBarUI()

    /**
     * Builds the form, keeping the check boxes, text fields and log combo in the fields above, each
     * reporting to uiListener. Uses the scanner combo of the given scannerui, not the scannerui
     * property.
     */
    fun init(scannerui: ScannerUI) {
        // Resets the layout that the constructor already set, so calling init repeatedly keeps a
        // GridBagLayout but adds another copy of the form each time.
        layout = GridBagLayout()
        val mainPanel = JPanel()
        mainPanel.layout = BoxLayout(mainPanel, BoxLayout.Y_AXIS)
        val checkboxPanel = JPanel()
        checkboxPanel.layout = BoxLayout(checkboxPanel, BoxLayout.X_AXIS)
        checkboxPanel.add(JCheckBox("Biometria").also { checkBio = it; it.addActionListener(uiListener) })
        checkboxPanel.add(JCheckBox("Senha").also { checkPassword = it; it.addActionListener(uiListener) })
        checkboxPanel.add(JCheckBox("Foto").also { checkPhoto = it; it.addActionListener(uiListener) })
        // The glue above the first label absorbs extra vertical space, pushing the form toward the
        // bottom of the box.
        mainPanel.add(Box.createVerticalGlue())
        mainPanel.add(JLabel("Configurações"))
        mainPanel.add(JLabel("Cliente ID"))
        mainPanel.add(JTextField().also { systemText = it; it.addActionListener(uiListener) })
        mainPanel.add(JLabel("Indentificação da instalação"))
        mainPanel.add(JTextField().also { idText = it; it.addActionListener(uiListener) })
        mainPanel.add(JLabel("Nível de log"))
        mainPanel.add(JComboBox(logComboStringsBox).also { logCombo = it; it.addActionListener(uiListener) })
        mainPanel.add(JLabel("Modelo Hamster"))
        // Adds whatever combo the given ScannerUI holds at this moment; a later initScannerListbox
        // on it replaces its combo without touching this form.
        mainPanel.add(scannerui.comboScanner)
        mainPanel.add(JLabel("Opções de registro de ponto"))
        mainPanel.add(Box.createVerticalStrut(10))
        mainPanel.add(checkboxPanel)
        add(mainPanel)
    }

    fun saveIniFile() {
        try {
            Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE)
        } catch (ex: IOException) {
            // Rethrows as unchecked so callers such as action listeners need no throws clause; the
            // write failure then propagates up the calling thread.
            throw RuntimeException(ex)
        }
    }
}
