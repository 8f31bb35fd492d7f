/*
 * A panel holding a single progress bar that also serves as a SIINListener. Progress callbacks set
 * the bar to a percentage, while messages and failures are appended to a daily log file. The
 * start, idle, stop, enable and synchronized callbacks do nothing. Until init runs, progressBar is
 * null and progress updates are silently skipped.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.SIINListener
import com.pritadex.utils.Producer
import com.pritadex.utils.Util
import java.awt.BorderLayout
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JProgressBar

class ProgressBarUI : JPanel(), SIINListener {
    var mainPanel: JPanel? = null
    var progressBar: JProgressBar? = null

    fun init() {
        mainPanel = JPanel()
        setLayout(BorderLayout())

        mainPanel?.setLayout(BoxLayout(mainPanel, BoxLayout.X_AXIS))

        add(mainPanel, BorderLayout.CENTER)
        progressBar = JProgressBar()
        mainPanel?.add(progressBar)

        mainPanel?.setVisible(true)
        this.setVisible(true)
    }

    override fun onFail(message: String) {
        // Failures are logged at level 2 through the three-argument onMessage, which ends in the
        // file logger below.
        onMessage(null, 2, message)
    }

    override fun onSynchronized() {
    }

    override fun onProgress(
        progressTotal: Int,
        progressPos: Int, notify: String?
    ) {
        progressBar?.setStringPainted(true)
        // Integer percentage, for example position 10 of 40 gives 10*100/40 = 25; a total of 0
        // throws ArithmeticException.
        progressBar?.setValue(progressPos * 100 / progressTotal)
    }

    /**
     * Shows the text in the given panel and always returns 0; the scanner argument is not used.
     */
    internal fun onMessage(scan: Scanner<ScannerPanel>?, msg: String?, panel: ScannerPanel): Int {
        panel.updateMessage(msg)
        return 0
    }

    override fun onMessage(prod: Producer?, level: Int, msg: String?, code: Int) {
        // The yyyyMMdd pattern gives one log/monitor_ file per calendar day; the level and code do
        // not affect what is written, only the message and a newline.
        val dt = DateTimeFormatter.ofPattern("yyyyMMdd")
        val dtNow = LocalDateTime.now()
        try {
            Util.createLogFile("log" + File.separator + "monitor_" + dt.format(dtNow) + ".log", msg + '\n')
        } catch (ex: IOException) {
            throw RuntimeException(ex)
        }
    }

    override fun onMessage(prod: Producer?, level: Int, msg: String?) {
        onMessage(prod, level, msg, 0)
    }

    override fun onStart() {
        return
    }

    override fun onIdle() {
        return
    }

    override fun onStop() {
        return
    }

    override fun onEnable(key: String?) {
        return
    }
}
