/*
 * A panel with a centred message line at the top and an image area filling the rest, updated
 * through updateImage and updateMessage.
 */
package com.pritadex.desktop

import java.awt.BorderLayout
import java.awt.Image
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class ScannerPanel : JPanel() {
    private val label: JLabel
    private val imageLabel: JLabel

    init {
        setLayout(BorderLayout())
        label = JLabel()
        imageLabel = JLabel()
        add(label, BorderLayout.NORTH)
        add(imageLabel, BorderLayout.CENTER)
    }

    /**
     * Scales img to width by height and centres it: a 400-pixel-wide label and width 200 give x =
     * (400-200)/2 = 100. A null img sets an empty icon, clearing the picture. The bounds set here
     * can be overridden by the BorderLayout on its next layout pass.
     */
    fun updateImage(img: BufferedImage?, width: Int, height: Int) {
        val x = (imageLabel.getWidth() - width) / 2
        val y = (imageLabel.getHeight() - height) / 2
        val scaledImage = img?.getScaledInstance(width, height, Image.SCALE_SMOOTH)
        imageLabel.setIcon(if (scaledImage == null) ImageIcon() else ImageIcon(scaledImage))
        imageLabel.horizontalAlignment = SwingConstants.CENTER
        imageLabel.verticalAlignment = SwingConstants.CENTER
        imageLabel.setBounds(x, y, width, height)
        imageLabel.repaint()
    }

    fun updateMessage(msg: String?) {
        label.setText(msg)
        label.setHorizontalAlignment(SwingConstants.CENTER)
    }
}
