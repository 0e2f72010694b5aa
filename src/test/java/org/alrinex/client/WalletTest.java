package org.alrinex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.alrinex.client.ui.TokenTableModel;
import org.alrinex.client.ui.VSPreferences;
import org.alrinex.client.ui.VoucherTableModel;
import org.alrinex.client.ui.wallet.HomePane;
import org.alrinex.client.ui.wallet.WTabManager;
import org.alrinex.stub.Network;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** Wallet login, overview, Resync, tokens, preferences, logout and exit,
 *  error forwarding, through the running WalletClient against the stand-in. */
public class WalletTest {

    /**
     * Wallet number and passphrase that every login in this class uses, except the deliberately
     * bad ones.
     */
    private static final String M_Wallet = "1000-0001";
    private static final String M_Pass = "alpha one";

    /** the stand-in's safe of a wallet: what the network holds for it */
    private static Network.Folder safe(String number) throws Exception {
        Network net = StandIn.network().getNetwork();
        // Tests that write to the returned folder do so inside synchronized on the Network, as
        // alteredVoucherShowsAsBad does.
        return net.getSafe(net.getWallet(number));
    }

    /** connects if needed and waits for the login pane, then types the fields and presses Log in */
    private static void tryLogin(WalletClient wc, String number, String pass) throws Exception {
        // With no OFS connection, the Connect action is run on the Swing thread first; the login
        // pane only appears once connected, hence the 40 second wait below.
        if (wc.getOFSConnection() == null) {
            SwingUtilities.invokeAndWait(() -> wc.getConnectAction().actionPerformed(null));
        }
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager()).contains("Log in to your wallet"), 40));
        // The first two text components, in component order, are taken as the wallet number and
        // passphrase fields.
        List<JTextComponent> f = StandIn.all(wc.getWalletTabManager(), JTextComponent.class, x -> true);
        SwingUtilities.invokeAndWait(() -> {
            f.get(0).setText(number);
            f.get(1).setText(pass);
        });
        StandIn.press(wc.getWalletTabManager(), "Log in");
    }

    /** A wrong passphrase and an empty field are refused, the pane stays */
    @Test
    public void loginRefusesBadCredentialsThenOpensWallet() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.logout();
        // Each row of bad is paired by index with the reason in why that the failure popup must
        // contain.
        String[][] bad = { { M_Wallet, "alpha two" }, { M_Wallet, "" } };
        String[] why = { "wrong wallet number or passphrase", "wallet number and passphrase are both required" };
        for (int i = 0; i < bad.length; ++i) {
            tryLogin(wc, bad[i][0], bad[i][1]);
            assertTrue(StandIn.popup("wallet login failed").contains(why[i]));
            assertFalse(wc.getVscState().isLoggedIn());
            assertTrue(StandIn.text(wc.getWalletTabManager()).contains("Log in to your wallet"));
        }
        StandIn.login(M_Wallet, M_Pass);
        assertEquals(M_Wallet, wc.getLoginSecrets().getVSnumber());
        // The home pane's titled border names the wallet only once it has loaded, so it is polled
        // rather than read once.
        assertTrue(StandIn.waitFor(() -> ((TitledBorder) wc.getWalletTabManager().getHomePane().getBorder())
          .getTitle().contains("Wallet ID: " + M_Wallet), 10));
    }

    /** the six label texts of the overview row of an issuer */
    private static List<String> overviewRow(WalletClient wc, String issuer) {
        // An overview row is a panel of exactly six labels whose first label is the issuer; the
        // columns are issuer, voucher count, total, equivalent, days to earliest expiry and
        // tokens.
        List<JPanel> rows = StandIn.all(wc.getWalletTabManager(), JPanel.class, p -> p.getComponentCount() == 6
          && p.getComponent(0) instanceof JLabel && issuer.equals(((JLabel) p.getComponent(0)).getText()));
        // Exactly one row per issuer; zero or two matches fail here.
        assertEquals(1, rows.size());
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < 6; ++i) {
            texts.add(((JLabel) rows.get(0).getComponent(i)).getText());
        }
        return texts;
    }

    /** The overview row shows what the network holds; Show Vouchers lists the issuer's vouchers */
    @Test
    public void overviewRowAndShowVouchers() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login(M_Wallet, M_Pass);
        Network.Folder safe = safe(M_Wallet);
        double sum = 0;
        long earliest = Long.MAX_VALUE;
        // The expected total and earliest expiry come from parsing every XML file in the safe, not
        // from the client's own list.
        for (String xml : safe.m_Files.values()) {
            XMLVoucher v = XMLVoucher.getVoucherRep(xml);
            sum += v.baseUnitValue();
            earliest = Math.min(earliest, v.getExpiration().getTime());
        }
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager()).contains("VSPUB"), 10));
        List<String> row = overviewRow(wc, "VSPUB");
        assertEquals(String.valueOf(safe.m_Files.size()), row.get(1));
        assertEquals(sum, num(row.get(2)), 0.0001);
        // The Equivalent column is checked as the total times 62.35, within 0.006.
        assertEquals(sum * 62.35, num(row.get(3)), 0.006);
        // Days left are whole days by integer division, truncated toward zero: 2.5 days ahead
        // gives "2", and 1.5 days past gives "-1".
        assertEquals(String.valueOf((earliest - new Date().getTime()) / 1000L / 86400L), row.get(4));
        assertEquals(String.valueOf(safe.m_Tokens.size()), row.get(5));

        StandIn.press(wc.getWalletTabManager(), "Show Vouchers");
        assertTrue(StandIn.waitFor(() -> StandIn.window("VSPUB Vouchers") != null, 10));
        Frame pop = StandIn.window("VSPUB Vouchers");
        // The popup lists one row per voucher file in the safe.
        assertEquals(safe.m_Files.size(), StandIn.all(pop, JTable.class, t -> true).get(0).getRowCount());
        // closed as the user closes it, Show Vouchers opens it again
        close(pop);
        StandIn.press(wc.getWalletTabManager(), "Show Vouchers");
        assertTrue(StandIn.waitFor(() -> StandIn.window("VSPUB Vouchers") != null, 10));
        close(StandIn.window("VSPUB Vouchers"));
    }

    /** a voucher altered in the safe (its publisher signature does not check) shows as bad after Resync */
    @Test
    public void alteredVoucherShowsAsBad() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login(M_Wallet, M_Pass);
        Network net = StandIn.network().getNetwork();
        Network.Voucher v;
        synchronized (net) {
            v = net.issueVoucher("gold", "g", 0.7, 30, 1);
            // 0.7 g made 10.7 g
            safe(M_Wallet).m_Files.put("altered.xml", v.m_Xml.replace("<quantity>", "<quantity>1"));
        }
        // The finally block removes the altered file and logs out even if an assertion fails, so
        // later tests see the safe as it was.
        try {
            StandIn.press(wc.getWalletTabManager(), "Resync");
            StandIn.popup("Wallet contents resynchronized with network");
            StandIn.press(wc.getWalletTabManager(), "Show Vouchers");
            assertTrue(StandIn.waitFor(() -> StandIn.window("VSPUB Vouchers") != null, 10));
            Frame pop = StandIn.window("VSPUB Vouchers");
            JTable tab = StandIn.all(pop, JTable.class, t -> true).get(0);
            VoucherTableModel vtm = wc.getWalletTabManager().getHomePane().getVoucherModel();
            int altered = 0;
            for (int r = 0; r < tab.getRowCount(); ++r) {
                // prepareRenderer yields the cell exactly as displayed, so its tooltip is the one
                // the user would see in column 1.
                JComponent cell = (JComponent) tab.prepareRenderer(tab.getCellRenderer(r, 1), r, 1);
                // convertRowIndexToModel maps the view row to the model row, which differ once the
                // table is sorted.
                boolean it = vtm.getVoucherAt(tab.convertRowIndexToModel(r)).getSerialNumber().equals(v.m_Serial);
                altered += it ? 1 : 0;
                // The bad-signature tooltip must appear on the altered voucher's row and on no
                // other.
                assertEquals(it, "This voucher's publisher signature does not check".equals(cell.getToolTipText()));
            }
            assertEquals(1, altered);
            close(pop);
        } finally {
            synchronized (net) {
                safe(M_Wallet).m_Files.remove("altered.xml");
            }
            StandIn.logout();
        }
    }

    /** closes a window as its close box does */
    private static void close(Frame f) throws Exception {
        // Posting WINDOW_CLOSING on the Swing thread runs the window's close listeners, as a click
        // on the close box would, unlike a plain dispose.
        SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
    }

    /** a number as the program formats it */
    private static double num(String text) throws Exception {
        // Parses with the default locale's number format, so in a US locale "1,234.5" reads as
        // 1234.5.
        return NumberFormat.getInstance().parse(text).doubleValue();
    }

    /** Resync brings back vouchers and tokens the client's view had lost */
    @Test
    public void resyncReloadsVouchersAndTokens() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login(M_Wallet, M_Pass);
        HomePane hp = wc.getWalletTabManager().getHomePane();
        VoucherTableModel vtm = hp.getVoucherModel();
        TokenTableModel ttm = hp.getTokenModel();
        int vouchers = vtm.getVoucherList().size();
        int tokens = ttm.getAllTokens().size();
        SwingUtilities.invokeAndWait(() -> {
            // One voucher and two tokens are dropped from the client's models only; the two
            // asserts after this confirm the counts fell by 1 and by 2.
            hp.spendVouchers(new ArrayList<XMLVoucher>(Collections.singleton(vtm.getVoucherList().keys().nextElement())));
            ttm.commitTokens("VSPUB", 2);
            ttm.spendTokens(null);
        });
        assertEquals(vouchers - 1, vtm.getVoucherList().size());
        assertEquals(tokens - 2, ttm.getAllTokens().size());
        StandIn.press(wc.getWalletTabManager(), "Resync");
        assertTrue(StandIn.popup("Wallet contents resynchronized with network").contains("Wallet Information"));
        assertEquals(vouchers, vtm.getVoucherList().size());
        assertEquals(tokens, ttm.getAllTokens().size());
        // After Resync the available VSPUB count matches the token count of the network's safe.
        assertEquals(safe(M_Wallet).m_Tokens.size(), ttm.getAvailableCount("VSPUB"));
    }

    /** Advanced > Show Tokens lists the wallet's tokens */
    @Test
    public void showTokensListsTheTokens() throws Exception {
        StandIn.login(M_Wallet, M_Pass);
        Set<String> serials = new HashSet<String>();
        // Expected serials come from the safe's tokens, so the listing is compared with the
        // network rather than with the client's model.
        for (XMLToken t : safe(M_Wallet).m_Tokens) {
            serials.add(t.getSerial());
        }
        StandIn.click("Show Tokens");
        assertTrue(StandIn.waitFor(() -> StandIn.window("Snapshot of Tokens in " + M_Wallet) != null, 10));
        Frame pop = StandIn.window("Snapshot of Tokens in " + M_Wallet);
        JTable tab = StandIn.all(pop, JTable.class, t -> true).get(0);
        Set<String> shown = new HashSet<String>();
        for (int r = 0; r < tab.getRowCount(); ++r) {
            // Column 0 holds the serial, column 3 the issuer and column 4 a Boolean that must be
            // TRUE for every token listed.
            shown.add((String) tab.getValueAt(r, 0));
            assertEquals("VSPUB", tab.getValueAt(r, 3));
            assertEquals(Boolean.TRUE, tab.getValueAt(r, 4));
        }
        assertEquals(serials, shown);
        // The token popup is disposed directly rather than closed through its close box.
        SwingUtilities.invokeAndWait(pop::dispose);
    }

    /** sets the value currency in File > Preferences, saves and goes back with Done */
    private static void setCurrency(WalletClient wc, String curr) throws Exception {
        StandIn.click("Preferences");
        WTabManager tm = wc.getWalletTabManager();
        // The Preferences pane is polled until a combo box exists; the first combo box found is
        // taken as the value currency.
        assertTrue(StandIn.waitFor(() -> !StandIn.all(tm, JComboBox.class, b -> true).isEmpty(), 10));
        SwingUtilities.invokeAndWait(() -> StandIn.all(tm, JComboBox.class, b -> true).get(0).setSelectedItem(curr));
        StandIn.press(tm, "Save");
        StandIn.popup("Preferences saved");
        StandIn.press(tm, "Done");
    }

    /** A new value currency renames and revalues the Equivalent column, and is kept in the file */
    @Test
    public void preferencesCurrencyAppliedAndKept() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login(M_Wallet, M_Pass);
        HomePane hp = wc.getWalletTabManager().getHomePane();
        double sum = num(overviewRow(wc, "VSPUB").get(2));
        // Row 0, column 2 holds the first voucher's equivalent in the currency in force before the
        // change, taken here as USD.
        double usd = (Double) hp.getVoucherModel().getValueAt(0, 2);
        try {
            setCurrency(wc, "EUR");
            assertEquals("Equivalent (EUR)", hp.getVoucherTable().getColumnModel().getColumn(2).getHeaderValue());
            // The equivalent scales by 57.80 / 62.35: an equivalent of 62.35 becomes 57.80.
            assertEquals(usd * 57.80 / 62.35, (Double) hp.getVoucherModel().getValueAt(0, 2), 0.0001);
            assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager()).contains("Wallet Overview"), 10));
            assertEquals(sum * 57.80, num(overviewRow(wc, "VSPUB").get(3)), 0.006);
            Properties saved = new Properties();
            // The saved preferences file is read straight from user.home/.alrinex, independent of
            // the running client.
            try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"),
              ".alrinex/" + VSPreferences.M_PrefsFile))) {
                saved.load(in);
            }
            assertEquals("EUR", saved.getProperty("ValueCurrency"));
            // A fresh VSPreferences loading the file confirms the choice survives outside the
            // client's memory.
            VSPreferences read = new VSPreferences(wc);
            read.load();
            assertEquals("EUR", read.getValueCurrency());
        } finally {
            // USD is set back in finally so later tests read values in the original currency.
            setCurrency(wc, "USD");
        }
        assertEquals("Equivalent (USD)", hp.getVoucherTable().getColumnModel().getColumn(2).getHeaderValue());
    }

    /** Logout ends the session, closes its popups and the OFS connection; then Logout and
     *  Show Tokens say there is no wallet; the pane's Connect leads to the login pane again */
    @Test
    public void logoutFromMenu() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login(M_Wallet, M_Pass);
        StandIn.click("Show Tokens");
        assertTrue(StandIn.waitFor(() -> StandIn.window("Snapshot of Tokens") != null, 10));
        StandIn.click("Logout");
        assertFalse(wc.getVscState().isLoggedIn());
        assertNull(wc.getOFSConnection());
        // Logout also closes the Show Tokens popup opened during the session.
        assertNull(StandIn.window("Snapshot of Tokens"));
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager())
          .contains("You are not connected to an OFS gateway"), 10));
        // A second Logout and a Show Tokens with no session each raise a popup rather than acting.
        StandIn.click("Logout");
        StandIn.popup("You are not logged into a wallet");
        StandIn.click("Show Tokens");
        StandIn.popup("You are not logged in to a wallet");
        StandIn.press(wc.getWalletTabManager(), "Connect");
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager()).contains("Log in to your wallet"), 40));
    }

    /** The inactivity timer logs out only an idle session, and the pane tells why */
    @Test
    public void inactivityLogout() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login(M_Wallet, M_Pass);
        VscState state = wc.getVscState();
        // Run directly instead of waiting for the timer; a fresh session must survive it.
        wc.new InactivityTimer().run();
        assertTrue(state.isLoggedIn());
        // the last activity moved back past the inactivity limit
        Field last = VscState.class.getDeclaredField("m_LastActivity");
        last.setAccessible(true);
        int minutes = wc.getUserPreferences().getInactivity();
        // Last activity is set five seconds past the limit: with 15 minutes, that is 905 seconds
        // ago.
        last.setLong(state, System.currentTimeMillis() - (minutes * 60 + 5) * 1000L);
        // isExpired takes seconds, hence minutes * 60.
        assertTrue(state.isExpired(minutes * 60));
        wc.new InactivityTimer().run();
        assertFalse(state.isLoggedIn());
        assertNull(wc.getOFSConnection());
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager())
          .contains("You were logged out after " + minutes + " minutes of inactivity"), 10));
        StandIn.press(wc.getWalletTabManager(), "Connect");
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager()).contains("Log in to your wallet"), 40));
    }

    /** Exit and window close, and the ErrorJID: a client in its own JVM, whose ErrorJID is a second
     *  XMPP session here, has a login refused, then quits by Exit from a wallet session or by closing
     *  the window with none (no logout, so only shutdown writes the spent-token file): the error
     *  reaches that JID as a chat message, the program exits 0 having written its spent-token file */
    @Test
    public void exitAndCloseSyncSpentTokensAndErrorsGoToErrorJid() throws Exception {
        // The recipient session connects to the same local port as the client's OFS connection,
        // with service name "ofs.localhost".
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1",
          StandIn.client().getOFSConnection().getPort(), "ofs.localhost");
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        cc.setRosterLoadedAtLogin(false);
        // an online recipient (initial presence sent): the stand-in's server may not deliver otherwise
        XMPPConnection rcpt = new XMPPConnection(cc);
        rcpt.connect();
        // An anonymous login gives the recipient a JID, which is written below as the child's
        // ErrorJID.
        rcpt.loginAnonymously();
        try {
            // The collector is made before the child starts, so a message arriving early is still
            // kept.
            PacketCollector chats = rcpt.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
            File props = new File("target/exit-alrinex.properties");
            try (FileWriter fw = new FileWriter(props)) {
                fw.write(new String(Files.readAllBytes(StandIn.props().toPath())) + "ErrorJID=" + rcpt.getUser() + "\n");
            }
            File spent = new File("target/home-exit/.alrinex/spentTokens.xml");
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            for (String how : new String[] { "Exit", "close" }) {
                // The file is deleted before each run, so the check below only passes if that run
                // wrote it.
                spent.delete();
                // The child runs this class's main with the same class path, its own user.home,
                // and the quit property choosing Exit or close.
                Process p = new ProcessBuilder(java, "-Duser.home=target/home-exit", "-Dquit=" + how,
                  "-cp", System.getProperty("java.class.path"), WalletTest.class.getName(), "-p", props.getPath())
                  .inheritIO().start();
                // A timeout or a nonzero code fails; main ends with 6 on its own, so 0 means the
                // program itself exited.
                assertTrue(how, p.waitFor(120, TimeUnit.SECONDS));
                assertEquals(how, 0, p.exitValue());
                assertTrue(how, new String(Files.readAllBytes(spent.toPath())).startsWith("<spentTokens>"));
                // Waits up to 10 seconds for one chat message per run, carrying the refused
                // login's error.
                Message m = (Message) chats.nextResult(10000);
                assertNotNull(how, m);
                assertTrue(m.getBody(), m.getBody().contains("Wallet login refused"));
            }
        } finally {
            // Smack's disconnect can block on the stand-in's stream end: not waited for
            Thread t = new Thread(rcpt::disconnect);
            t.setDaemon(true);
            t.start();
        }
    }

    /** the client of exitAndCloseSyncSpentTokensAndErrorsGoToErrorJid, run in its own JVM;
     *  exits 0 only through the program's Exit or window close */
    public static void main(String[] args) {
        try {
            WalletClient wc = new WalletClient();
            wc.initialize(args);
            // The menu bar and the OFS connection must both exist before the login pane can be
            // driven.
            StandIn.waitFor(() -> wc.getJMenuBar() != null && wc.getOFSConnection() != null, 40);
            // A wrong passphrase makes the refused-login error that the parent expects at the
            // ErrorJID.
            tryLogin(wc, M_Wallet, "wrong");
            StandIn.waitFor(() -> StandIn.window("wallet login failed") != null, 10);
            // The Exit path logs in properly first, so Exit leaves a live wallet session.
            if ("Exit".equals(System.getProperty("quit"))) {
                tryLogin(wc, M_Wallet, M_Pass);
                if (StandIn.waitFor(() -> wc.getVscState().isLoggedIn(), 40)) {
                    JMenuItem exit = StandIn.all(wc.getJMenuBar(), JMenuItem.class, i -> "Exit".equals(i.getText())).get(0);
                    SwingUtilities.invokeAndWait(exit::doClick);
                }
            } else {
                // The close path leaves no session open, so only shutdown can write the
                // spent-token file.
                SwingUtilities.invokeAndWait(() -> wc.dispatchEvent(new WindowEvent(wc, WindowEvent.WINDOW_CLOSING)));
            }
        } catch (Throwable t) {
            // Failures are printed and fall through to exit code 6, which the parent reports as a
            // nonzero exit.
            t.printStackTrace();
        }
        // Reached only if neither Exit nor window close ended the JVM; 6 tells that apart from the
        // program's own exit.
        System.exit(6);
    }
}
