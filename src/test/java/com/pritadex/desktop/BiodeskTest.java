/*
 * Drives Biodesk's Swing panels without a window. setUp builds a temporary database holding one
 * DummyDevice and two people, then constructs Biodesk on it. The tests press buttons and read
 * labels through the panels' getters. The ini file Biodesk writes is saved before each test and
 * then restored, or deleted if it did not exist. CheckScanner is appended to the scanner combo so
 * that enroll and verify run quickly and give a fixed outcome.
 */
package com.pritadex.desktop;

import static org.junit.Assert.*;

import com.pritadex.ifponto.IFPONTO_config;
import com.pritadex.ifponto.IfpontoDB;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.Util;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Biodesk's panels without a window: each control fires through its real listener. */
public class BiodeskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Biodesk bd;
    File ini = new File(IfpontoDB.INIFILE);
    byte[] iniWas;

    /** The dummy, whose verify (150 frames) is too slow here, matching against what it enrolled. */
    public static class CheckScanner<T> extends ScannerDummy<T> {
        /**
         * Static, so verify compares against the last image any CheckScanner instance enrolled.
         */
        static byte[] enrolled;

        public CheckScanner(long[] ctx, String[] params) {
            super(ctx, params);
        }

        @Override
        public int enroll(int frames, String id, byte[] quality, T ud) {
            int r = super.enroll(frames, id, quality, ud);
            // Cloned so that later changes to img do not alter the copy verify compares against.
            enrolled = img.clone();
            return r;
        }

        @Override
        public int verify(byte[] template, T ud) {
            // Returns 0 only for a byte-equal template and BIO_INCOMPATIVEL otherwise; the panel
            // shows the latter as "Biometria incompativel".
            return Arrays.equals(template, enrolled) ? 0 : IFPONTO_config.BIO_INCOMPATIVEL;
        }
    }

    @Before
    public void setUp() throws Exception {
        new File("conf").mkdirs();
        // Keeps the ini file's bytes, or null when it is absent, so restoreIni can put the file
        // back or delete the one Biodesk created.
        iniWas = ini.exists() ? Files.readAllBytes(ini.toPath()) : null;
        String[] args = {"DB", new File(tmp.getRoot(), "ifponto.db").getPath(), "VERBOSITY", "5"};
        IfpontoDB idb = new IfpontoDB(null, null);
        idb.init(args, null);
        assertTrue(idb.open(null));
        // Single quotes are swapped for double quotes so the compact fixture parses as JSON.
        idb.updateDevices((JSONArray) new JSONParser().parse(("[{'codigo':101,'nro':1,'modelo':'DummyDevice','nome':'P',"
            + "'ip':'127.0.0.1','porta':'1','pessoas':[{'codigo':1001,'cod':5001,'nome':'Ana Souza','pis':'12345678901'},"
            + "{'codigo':1002,'cod':5002,'nome':'Bruno Lima','pis':'23456789012'}]}]").replace('\'', '"')));
        bd = new Biodesk(args);
        bd.getInitdb().init(args, bd);
        bd.init();
    }

    @After
    public void restoreIni() throws Exception {
        if (iniWas != null)
            Files.write(ini.toPath(), iniWas);
        else
            ini.delete();
    }

    String message() {
        // Component 0 of the scanner panel is the message label and component 1 the image label;
        // message and shown read them in that order.
        return ((JLabel) bd.getScannerui().getSPanel().getComponent(0)).getText();
    }

    ImageIcon shown() {
        return (ImageIcon) ((JLabel) bd.getScannerui().getSPanel().getComponent(1)).getIcon();
    }

    int bios() {
        // qtdBio returns the count as text, hence the parse.
        return Integer.parseInt(bd.getInitdb().qtdBio(bd.getScannerui()));
    }

    /** Search, Biometria, Enroll, Verify and Delete, as on the Scanner card. */
    @Test
    public void enrollVerifyDelete() {
        ScannerUI su = bd.getScannerui();
        SearchUI search = bd.getSearchui();
        assertEquals("Total de biometrias: 0", bd.getAmountui().getTotalBioLabel().getText());
        assertEquals("Total de funcionários: 2", bd.getAmountui().getTotalFuncLabel().getText());

        search.getSearch().setText("nada");
        search.getSearchButton().doClick();
        assertEquals("Não houve retorno da pesquisa", message());
        search.getSearch().setText("Sou");
        search.getSearchButton().doClick();
        assertEquals("Nome: Ana Souza PIS: 12345678901", search.getSearch().getText());
        assertEquals("Ana Souza", search.getSearchBox().getItemAt(0));

        su.getComboScanner().addItem(new String[] {"Check", CheckScanner.class.getName(), "dummy"});
        // Selects the CheckScanner row just appended; enroll stays disabled until the biometrics
        // option is checked.
        su.getComboScanner().setSelectedIndex(2);
        assertFalse(su.getBtenroll().isEnabled());
        bd.getOptionsui().getCheckBio().doClick();
        assertTrue(su.getBtenroll().isEnabled());
        su.getBtenroll().doClick();
        assertEquals(1, bios());
        String[] stored = bd.getInitdb().selectBio(bd.getInitdb().getPessoa_id(), su);
        // The stored template is the whole enrolled image, 500 × 500 bytes, which matches the
        // 500-pixel-wide frame checked in testShowsEachScannersImage.
        assertEquals(500 * 500, Util.base642byte(stored[0]).length);
        assertTrue(su.getBtver().isEnabled());

        su.getBtver().doClick();
        assertEquals("Ok", message());
        su.getBtdel().doClick();
        assertEquals(0, bios());
        // With the biometric deleted, the same verify now ends with the mismatch message.
        su.getBtver().doClick();
        assertEquals("Biometria incompativel", message());
    }

    /** Login and Options write CLIENTID and the log level to the ini file; a later action keeps them. */
    @Test
    public void loginAndOptionsLandInIni() throws Exception {
        LoginUI login = bd.getLoginui();
        login.init();
        login.getTxt().setText("cliente-login");
        login.getBtn().doClick();
        HashMap<String, String> conf = IFPONTO_config.getParams();
        Getopts.parseIniFile(conf, IfpontoDB.INIFILE);
        assertEquals("cliente-login", conf.get("CLIENTID"));

        OptionsUI op = bd.getOptionsui();
        op.getSystemText().setText("cliente-opcoes");
        op.getSystemText().postActionEvent();
        // Choosing verboseWARN is expected to store VERBOSITY as 4, and CLIENTID must survive this
        // later write.
        op.getLogCombo().setSelectedItem("verboseWARN");
        Getopts.parseIniFile(conf, IfpontoDB.INIFILE);
        assertEquals("4", conf.get("VERBOSITY"));
        assertEquals("cliente-opcoes", conf.get("CLIENTID"));
    }

    /** Test shows the chosen scanner's image: Mandelbrot frames, then Elvofen's capture; no image, an empty icon. */
    @Test
    public void testShowsEachScannersImage() {
        ScannerUI su = bd.getScannerui();
        su.getBttest().doClick();
        // The default scanner's test image is 500 pixels wide.
        assertEquals(500, shown().getIconWidth());
        su.getComboScanner().setSelectedIndex(1);
        su.getBttest().doClick();
        assertTrue(bd.getScanner() instanceof com.elvofen.Elvofen);
        Scanner<ScannerUI> sc = bd.getScanner();
        // The Elvofen image holds one byte per pixel, and the shown icon takes the scanner's width
        // and height.
        assertEquals(sc.width * sc.height, sc.img.length);
        assertEquals(sc.width, shown().getIconWidth());
        assertEquals(sc.height, shown().getIconHeight());
        // A null image still installs an icon, but that icon's image is null.
        su.getSPanel().updateImage(null, 10, 10);
        assertNull(shown().getImage());
    }
}
