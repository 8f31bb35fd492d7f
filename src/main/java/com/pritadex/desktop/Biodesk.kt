/*
 * Ties the scanner driver, the database and the Swing screens together. As scanner listener,
 * Biodesk turns driver callbacks into messages, images and a kept template on the scanner screen.
 * run shows a login screen whose button swaps in the menu bar and the card panel built by init.
 * Every action event passes through actionPerformed. It first reopens the scanner chosen in the
 * combo box, then tests the event source against each screen's controls in turn.
 */
package com.pritadex.desktop

import com.pritadex.ifponto.IfpontoDB
import com.pritadex.utils.Producer
import com.pritadex.utils.Util

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte

import javax.swing.JFrame
import javax.swing.JPanel

class Biodesk(args: Array<String>) : Producer(null, args) , ScannerListener<ScannerUI>,ActionListener {

    var args:Array<String> = args  ;
    val initdb = BiodeskDB(args, this);
    /**
     * Stays null until openScanner builds a driver, and the scanner buttons return early while it
     * is null.
     */
    var scanner: Scanner<ScannerUI>? = null;
      val  scannerui = ScannerUI(this)
       val loginui = LoginUI(this)
      val optionsui = OptionsUI(this)
      var searchui = SearchUI(this)
     /**
      * There are two counts panels because a Swing component can have only one parent: amountui
      * goes on the scanner card and amountuiOp on the options card.
      */
     var amountui = AmountUI();
      var amountuiOp = AmountUI();
       var menuui = MenuUI(this)
       val mainPanel = JPanel();
        /**
         * Shared by init, which registers the cards, and showPage, which switches between them by
         * name.
         */
        val cardLayout = CardLayout();
        val pl: JPanel = JPanel();
        val plOp: JPanel = JPanel();

     /**
      * Keeps the template so a later enroll can store it, shows the id and quality, and enables
      * the verify button; always returns 0.
      */
     override  fun onTemplate(scan: Scanner<ScannerUI>?,
                     vendor: String?,
                      id: String?,
                      templ: ByteArray?,
                      quality: Byte,
                      user_data: ScannerUI?
    ):Int {

        scannerui.template = templ;
        scannerui.sPanel.updateMessage(id + "  -  Quality: " + quality);

        scannerui.btver?.isEnabled = true;

        return 0;
    }

    override fun onImage( scan:Scanner<ScannerUI>?,
                 imageBuf:ByteArray?,
                  width: Int,
                  height:Int,
                  user_data:ScannerUI?
    ):Int {
        if (imageBuf == null)
            return 0

        // The gray image holds one byte per pixel, so its raster has width times height bytes. For
        // example, 300 by 400 gives 120000, and the loop copies that many bytes from imageBuf.
        val image = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        val pixels:ByteArray = (image.getRaster().getDataBuffer() as DataBufferByte).data;
        for (i in 0 until pixels.size) {
            pixels[i] = imageBuf[i];
        }

        scannerui.sPanel.updateImage(image, width, height);
        return 0;
    }

    override fun onMessage( scan:Scanner<ScannerUI>?,
                            msg:String,
                            user_data:ScannerUI?
    ):Int {
        System.err.println(msg);
        scannerui.sPanel.updateMessage(msg);

        return 0;
    }

    /**
     * Runs from the login button in run, after every screen exists and before any showPage call.
     */
    fun init(): JPanel {
        scannerui.init(Scanner.getScanners());
        searchui.init();
        amountui.init(initdb,scannerui);
        amountuiOp.init(initdb,scannerui);
        pl.setLayout(BorderLayout());
        plOp.setLayout(BorderLayout());

        mainPanel.setLayout(BorderLayout());
        // Enrolling stays disabled until the biometrics option is checked in actionPerformed.
        scannerui.btenroll?.isEnabled = false;
        pl.add(scannerui, BorderLayout.CENTER);
        pl.add(searchui, BorderLayout.NORTH);
        pl.add(amountui, BorderLayout.SOUTH);
        optionsui.init( scannerui);
        plOp.add(optionsui,BorderLayout.CENTER);
        plOp.add(amountuiOp,BorderLayout.SOUTH);
        // The card layout replaces the BorderLayout set just above, and the card names below must
        // match the strings passed to showPage.
        mainPanel.layout = cardLayout;
        mainPanel.add(pl, "Scanner Panel");
        mainPanel.add(plOp, "Options Panel");


        return mainPanel;
    }
    private fun showPage(page:String) {
        cardLayout.show(mainPanel, page);
    }

    /**
     * s is a combo item: s[1] is the driver class name and s[2] the argument for enumerate. Each
     * step must succeed, otherwise a message is printed and the panel size stays unchanged.
     */
    private fun openScanner(s:Array<String>) {
        try {
            val obj = Producer.newObject(null, arrayOf("class", s.get(1)));

            // If the created object is not a Scanner, the previous scanner is kept.
            if (obj !is Scanner<*>) {
                System.err.println("Falha ao tentar instanciar: " + s.get(1));
                return;
            }
            // The cast is unchecked. The `is` test above only confirms the raw Scanner type. The
            // previous scanner is terminated before it is replaced.
            scanner?.terminate();
            scanner = obj as Scanner<ScannerUI>;
        } catch (e:ClassCastException) {
            System.err.println(e.message);
            return;
        }
        scanner?.setListener(this);

        val devs = scanner?.enumerate(s.get(2));
        if (devs == null) {
            System.err.println("Falha enumerate");
            return;
        }

        val r = scanner?.init(0);
        if (r == null || r != 0) {
            System.err.println("Falha init");
            return;
        }

        val info = scanner?.getInfo();

        if (info == null) {
            System.err.println("Falha getInfo");
            return;
        }

        // getInfo gives a flat key, value list, so stepping by 2 prints each pair. A trailing key
        // without a value is skipped: with size 5, pairs start at 0 and 2.
        for (i in 0 until info.size - 1 step  2) {
            System.out.println(info[i] + ": " + info[i + 1]);
        }

        val width = Util.getIntFromArgs(info, "width");
        val height = Util.getIntFromArgs(info, "height");

        scannerui.sPanel.setPreferredSize(Dimension(width, height));


    }

    /**
     * Shows the login screen in a 600 by 500 window, and the screens used belong to a new Biodesk
     * built from args.
     */
    fun run(){
        if (args.isEmpty()) {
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
        var biodesk = Biodesk(args);

        val window = JFrame();
        window.setTitle("Biodesktop");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setLocationRelativeTo(null);
        window.setSize(Dimension(600,500));
        window.add(biodesk.loginui);


        biodesk.loginui.init();
        // Login replaces the login screen with the menu bar and card panel, then packs the window
        // to their preferred sizes.
        biodesk.loginui.btn.addActionListener {
            window.remove(biodesk.loginui)
            window.jMenuBar = biodesk.menuui.init();
            window.add(biodesk.init());
            window.pack();
        }
        window.isVisible = true;
        biodesk.initdb.init(args, biodesk);
        biodesk.initdb.open(biodesk);
        biodesk.initdb.close();
    }



    /**
     * Each group below tests the source on its own. A single event matches at most one control per
     * group and prints a sem ação line for every group it misses.
     */
    override  fun actionPerformed(e:ActionEvent) {
        var r:Int = 0;
        var quality:ByteArray = ByteArray(1);

        // The selected item must be a String array, and the scanner is reopened on every event,
        // whatever its source.
        val selected:Array<String> = scannerui.comboScanner?.selectedItem as Array<String>;
        // Itens incompletos caem no scanner dummy
        val item:Array<String> = if (selected.size < 3) arrayOf<String>("Dummy Java" ,"com.pritadex.desktop.ScannerDummy", "dummy") else selected;

        openScanner(item);
        /** Logicas da tela de OPÇÕES */

        if (e.source === optionsui.checkBio) {
            scannerui.btenroll?.isEnabled = true




        } else if (e.source === optionsui.checkPassword){
        } else if (e.source === optionsui.checkPhoto){
        }
        else if (e.source === optionsui.systemText){
            IfpontoDB.config.put("CLIENTID",optionsui.systemText?.text)
            optionsui.saveIniFile();
        } else if (e.source === optionsui.logCombo) {
            val selectItemLog:String = java.lang.String.valueOf(optionsui.logCombo?.selectedItem);
            // Each verbosity name maps to a level (INFO 0, WARN 4, ERROR 5) that is saved right
            // away; any other selection changes nothing.
            when (selectItemLog) {
                "verboseINFO"   ->  {
                    IfpontoDB.config.put("VERBOSITY", "0");
                    optionsui.saveIniFile();
                }

                "verboseWARN" -> {
                    IfpontoDB.config.put("VERBOSITY", "4");
                    optionsui.saveIniFile();
                }

                "verboseERROR" -> {
                    IfpontoDB.config.put("VERBOSITY", "5");
                    optionsui.saveIniFile();
                }
            }
            /** Fim Logicas da tela de OPÇÕES */
        } else {
            System.err.println("sem ação... optionsui")
        }




        /** Logicas do MENU */

        if (e.source === menuui.ScannerMenu) {
            showPage("Scanner Panel");
        } else if (e.source === menuui.OptionsMenu) {
            showPage("Options Panel");
        } else {
            System.err.println("sem ação... menuui")
        }

        /** Fim Logicas do MENU */


        /** Logicas da tela de LOGIN */
        if (e.source === loginui.btn) {
            IfpontoDB.config.put("CLIENTID", loginui.txt.text)
            loginui.args = arrayOf("CLIENTID", loginui.clientid);
            loginui.saveIniFile();
        } else {
            System.err.println("sem ação... loginui")
        }
        /** Fim Logicas da tela de LOGIN */


        /** Logicas do botão TESTE, DELETAR, CADASTRAR, IDENTIFICAR da tela de SCANNER */

        if (e.source === scannerui.bttest) {
            // bttest, btenroll and btver do nothing while no scanner could be made.
            r = scanner?.captureImage(10, scannerui) ?: return;
            System.out.println(r)
        } else if (e.source === scannerui.btdel) {
            initdb.deleteBioDesktop(initdb.pessoa_id, scannerui);
        } else if (e.source === scannerui.btenroll){
            // enroll gets a one-byte array, and its first byte is then read as the capture
            // quality.
            r = scanner?.enroll(3, "test", quality, scannerui) ?: return;
            var qualidade: Int = quality[0].toInt();
            var porcentagemBox: Int =
                scannerui.percentageBox?.getSelectedItem()!!.toString().toInt()
            System.out.println("test Quality: $qualidade Porcentagem Box: $porcentagemBox")
            // The template is saved only when enroll returns 0 and quality reaches the box value.
            // For example, 65 against 70 fails and shows the message for r.
            if (r == 0 && qualidade>=porcentagemBox) {

                // The previous biometric is deleted first, so the person keeps a single stored
                // template. item[2] is the scanner tag saved with it.
                initdb.deleteBioDesktop(initdb.pessoa_id, scannerui);
                initdb.updateBio(initdb.pessoa_id, item[2], "b64",
                    Util.byte2base64(scannerui.template), scannerui);

            } else if (r != 0 || qualidade<porcentagemBox) {
                scannerui.sPanel.updateMessage(Scanner.getErrorMessage(r));
            }
        } else if (e.source === scannerui.btver){
            // Every stored template for the person is checked, but r keeps only the last result,
            // which picks the message; with no templates, r stays 0.
            val b64Template = initdb.selectBio(initdb.pessoa_id, scannerui);
            for (i in 0 until b64Template.size) {
                r = scanner?.verify(Util.base642byte(b64Template[i]),scannerui) ?: return;
                System.out.println("" + r + " " + b64Template[i]);
            }
            scannerui.sPanel.updateMessage(Scanner.getErrorMessage(r));
            if (r != 0)
                System.err.println("erro scanner: ${ r}" )
        } else {
            System.err.println("sem ação... scannerui")
        }
        /** Fim Logicas do botão TESTE, DELETAR, CADASTRAR, IDENTIFICAR da tela de SCANNER */





        /** Logicas da tela de BUSCA */
        if (e.source === searchui.searchButton) {
            System.out.println(searchui.search?.text)
            searchui.searchStringsBox=initdb.getUserByNameI(searchui.search?.text, scannerui, searchui)
            searchui.searchBox?.removeAllItems();
            searchui.searchStringsBox.forEach{name -> searchui.searchBox?.addItem(name)}
        } else {
            System.err.println("sem ação... searchui")
        }
        /** Fim Logicas da tela de BUSCA */

    }

}

/**
 * Exits with a usage message when there are no arguments, otherwise hands over to run.
 */
fun main() {
  if (args.size == 0)
  {
      System.err.println("Uso:");
      System.err.println("\t$ java Scanner -\n");
      System.exit(1);
  }
  val biodesk = Biodesk(args)
  biodesk.run()
}
