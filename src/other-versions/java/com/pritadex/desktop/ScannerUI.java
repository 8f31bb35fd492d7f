/*
 * Swing test panel for choosing a scanner driver and running capture, enroll and verify on it,
 * with the scanner's output shown in an embedded ScannerPanel. Each combo entry is a String array:
 * index 0 is the shown name, index 1 the class to create and index 2 the argument for enumerate. A
 * button press opens a new scanner through openScanner, and the scanner then reports back through
 * the listener callbacks, which take the ScannerPanel as user data. The Verify button is enabled
 * only once onTemplate has stored a template from an enroll.
 */
package com.pritadex.desktop;

import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ScannerUI extends JPanel implements ScannerListener<ScannerPanel>, ActionListener {

    JComboBox <String[]>comboScanner;
    JButton bttest,btenroll,btver;
    
    Scanner<ScannerPanel> scanner = null;

    ScannerPanel sPanel = new ScannerPanel();

    byte []template = null;

    @Override
    public int onTemplate(Scanner<ScannerPanel> scan,String vendor,final String id,final byte []templ,final byte quality,final ScannerPanel panel) {
        // Only the latest template is kept, and Verify uses it.
        template = templ;
        panel.updateMessage(id+"  -  Quality: "+quality);
        btver.setEnabled(true);
        return 0;
    }

    @Override
    public int onImage(Scanner<ScannerPanel> scan,byte []imageBuf,int width,int height,final ScannerPanel panel) {
        if (imageBuf == null) return 0;
        // The frame is copied byte by byte into the gray raster. imageBuf must hold at least
        // width*height bytes, or an index error is thrown.
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        byte[] a = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < a.length; i++) {
            a[i] = imageBuf[i];
        }
        panel.updateImage(image,width,height);
        return 0;
    }

    @Override
    public int onMessage(Scanner<ScannerPanel> scan,String msg,final ScannerPanel panel) {
        System.err.println(msg);
        panel.updateMessage(msg);
        return 0;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        int r = 0;
        byte []quality = new byte[1];
        String []item = (String[]) comboScanner.getSelectedItem();       

        // A new scanner is created and initialized on every button press; the previous one is
        // terminated. openScanner returns null when the open fails, and the press does nothing.
        if(openScanner(item) == null) return;
        
        if(e.getSource() == bttest){
            // Test asks for 10 frames, and Enroll uses 3 samples with the id "test".
            r = scanner.captureImage(10,sPanel);
        }else if(e.getSource() == btenroll){
            r = scanner.enroll(3,"test",quality,sPanel);
        }else if(e.getSource() == btver){
            r = scanner.verify(template,sPanel);
            // Only verify turns its result code into a message for the panel, through
            // getErrorMessage.
            sPanel.updateMessage(Scanner.getErrorMessage(r));
        }else{
            System.err.println("sem ação...");
        }
        
        if(r != 0){
            System.err.println("erro scanner: "+ r);
        }
    }

    public void initScannerListbox()
    {
        
        ListCellRenderer<String[]> lcr = new ListCellRenderer<String []>() {
          public Component getListCellRendererComponent(JList<? extends String[]> lst, String[] value, int index, boolean isSelected, boolean cellHasFocus)
          {           
            // Only the first element, the display name, is drawn. The class name and enumerate
            // argument stay hidden.
            JLabel lbl = new JLabel(value[0]);
            return lbl;
          }
        };
        String [][]scanners = Scanner.getScanners();

        comboScanner = new JComboBox<String []>(scanners);
        // attach renderer
        comboScanner.setRenderer(lcr);
    }

    public void init() {
        JPanel mainPanel = new JPanel();
        JPanel secPanel = new JPanel();
        BoxLayout mainLayout = new BoxLayout(mainPanel,BoxLayout.Y_AXIS);
        BoxLayout secLayout = new BoxLayout(secPanel,BoxLayout.X_AXIS);
        mainPanel.setLayout(mainLayout);
        secPanel.setLayout(secLayout);

        mainPanel.add(secPanel);
        mainPanel.add(sPanel);

        add(mainPanel);
        
        initScannerListbox();

        bttest = new JButton();
        bttest.add(new JLabel("Test"));
        bttest.addActionListener(this);

        btenroll = new JButton();
        btenroll.add(new JLabel("Enroll"));
        btenroll.addActionListener(this);

        btver = new JButton();
        btver.add(new JLabel("Verify"));
        btver.addActionListener(this);
        // Verify stays disabled until an enroll returns a template through onTemplate.
        btver.setEnabled(false);
        
        secPanel.add(comboScanner);
        secPanel.add(bttest);
        secPanel.add(btenroll);
        secPanel.add(btver);
        // Must run before the panel is shown: it builds the buttons and the combo box that
        // actionPerformed reads.
        setVisible(true);
    }

    protected Scanner<ScannerPanel> openScanner(String []s) {
        try{
            
            // Creates the class named in s[1]. A null or non-Scanner object aborts before the
            // current scanner is touched.
            Object obj = Producer.newObject(null, new String[]{"class", s[1]});
            if (obj ==null || !(obj instanceof Scanner)) {
                System.err.println("Falha ao tentar instanciar: " + s[1]);
                return null;
            }

            // The old scanner is terminated and replaced before the new one passes enumerate and
            // init. If either fails, the field still holds the new, uninitialized scanner.
            if(scanner != null) scanner.terminate();
            scanner = (Scanner<ScannerPanel>) obj;            

        }catch(ClassCastException e){
            System.err.println(e.getMessage());
            return null;
        }

        // Registers this panel so that callbacks from the new scanner reach the UI.
        scanner.setListener(this);
        String []devs = scanner.enumerate(s[2]);

        if(devs==null){
            System.err.println("Falha enumerate");
            return null;
        }
        int r =scanner.init(0);
        if(r != 0){
            System.err.println("Falha init");
            return null;
        }
        String[] info = scanner.getInfo();            
        if(info==null){
            System.err.println("Falha getInfo");
            return null;
        }
        // info is read as name/value pairs. i+1 < length skips an unpaired trailing entry.
        for(int i=0;i+1<info.length;i+=2){
            System.out.println(info[i]+": "+info[i+1]);
        }            
        // Sizes the image panel from the reported width and height, for example 500x750 for a
        // device that reports those values.
        int width = Util.getIntFromArgs(info,"width");
        int height = Util.getIntFromArgs(info,"height");
        sPanel.setPreferredSize(new Dimension(width,height));

        return scanner;
    }

    public static final void main(String[] args) throws InterruptedException {

        // main only checks that at least one argument is given, and exits with status 1 when none
        // is.
        if (args.length < 1) {
            System.err.println("Uso:");
            System.err.println("\t$ java Scanner -\n");
            System.exit(1);
        }       
        
        ScannerUI ui = new ScannerUI();
        ui.init();
        JFrame main = new JFrame();
        main.add(ui);
        main.setTitle("Teste Scanner");
        main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Centers the frame before setSize, so the centering is based on the frame's size at that
        // moment.
        main.setLocationRelativeTo(null);
        main.setSize(new Dimension(500,500));
        main.setVisible(true);
    }


}
