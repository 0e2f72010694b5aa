package org.alrinex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Start, connect, disconnect, JID, through WalletClient. */
public class ConnectionTest {

    /** The window shows the three tabs and the status bar; connected at start */
    @Test
    public void startsConnectedWithTabsListsAndPrices() throws Exception {
        // connectedAtStart is asked before connected(), so it reports the state recorded right
        // after initialize and not the result of a Connect issued here.
        assertTrue(StandIn.connectedAtStart());
        WalletClient wc = StandIn.connected();
        // The first JTabbedPane found depth-first below the content pane is taken as the main tab
        // set.
        JTabbedPane tabs = StandIn.all(wc.getContentPane(), JTabbedPane.class, t -> true).get(0);
        assertEquals(3, tabs.getTabCount());
        // Tab titles carry a trailing space, so the expected strings include it.
        assertEquals("Wallet ", tabs.getTitleAt(0));
        assertEquals("Exchanges ", tabs.getTitleAt(1));
        assertEquals("Marketplaces ", tabs.getTitleAt(2));
        // The connection may still be completing, so this waits up to 20 seconds for the ready
        // text.
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getStatusBar())
          .contains("Connected to OFS gateway - Ready"), 20));
        // disco fills the exchange and market lists
        assertTrue(StandIn.waitFor(() -> !StandIn.all(wc.getExchangeTabManager(), JList.class,
          l -> l.getModel().getSize() == 1 && "SVX-1".equals(l.getModel().getElementAt(0))).isEmpty(), 20));
        // The market combo box must hold exactly two markets, in this order.
        assertTrue(StandIn.waitFor(() -> !StandIn.all(wc.getMarketplaceTabManager(), JComboBox.class,
          b -> b.getItemCount() == 2 && "SSM-1".equals(b.getItemAt(0)) && "ABC-1".equals(b.getItemAt(1)))
          .isEmpty(), 20));
        // the price request is answered and parsed
        assertTrue(StandIn.waitFor(() -> wc.getPricingModule() != null
          && Double.valueOf(62.35).equals(wc.getPricingModule().getCurrPrice("USD")), 20));
        // Help > About
        StandIn.click("About");
        // popup disposes the About window, so later window() lookups cannot find it.
        assertTrue(StandIn.popup("VSC Version Info").contains("AlriNex Client rev. 0.7.2"));
    }

    /** A -p file that does not exist ends the program with exit code 2 */
    @Test
    public void missingPropertiesFileExitsWithTwo() throws Exception {
        // Starts the running JVM's own java launcher, so the client runs in a child process whose
        // exit code can be read.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // user.home is pointed under target, so the child's home-directory lookups land there; the
        // test class path lets it load WalletClient.
        Process p = new ProcessBuilder(java, "-Duser.home=target/home",
          "-cp", System.getProperty("java.class.path"), "org.alrinex.client.WalletClient",
          "-p", "target/no-such.properties").inheritIO().start();
        // waitFor blocks until the child ends and returns its exit code.
        assertEquals(2, p.waitFor());
    }

    /** Disconnect shows the disconnected pane; Connect and the pane's button reconnect */
    @Test
    public void disconnectAndReconnect() throws Exception {
        WalletClient wc = StandIn.connected();
        StandIn.click("Disconnect");
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getStatusBar()).contains("Not connected"), 10));
        // The disconnected pane is recognised by a button bound to the client's own connect
        // action, which the later press of Connect relies on.
        assertTrue(StandIn.waitFor(() -> !StandIn.all(wc.getWalletTabManager(), javax.swing.JButton.class,
          b -> b.getAction() == wc.getConnectAction()).isEmpty(), 10));
        // A second Disconnect while disconnected must answer with a popup instead of changing
        // state.
        StandIn.click("Disconnect");
        assertTrue(StandIn.popup("already disconnected").contains("already disconnected"));
        // the disconnected pane's own Connect button
        StandIn.press(wc.getWalletTabManager(), "Connect");
        // Reconnecting gets a longer wait of 40 seconds.
        assertTrue(StandIn.waitFor(() -> wc.getOFSConnection() != null
          && StandIn.text(wc.getStatusBar()).contains("Connected to OFS gateway - Ready"), 40));
        StandIn.click("Connect");
        // Connect while connected is refused with a popup, which popup also closes.
        assertTrue(StandIn.popup("already connected").contains("already connected"));
    }

    /** After the network was lost and Smack's reconnection failed, Connect opens one new session */
    @Test
    public void connectAfterLostConnection() throws Exception {
        WalletClient wc = StandIn.connected();
        // A wallet is logged in before the loss, so the check after reconnect shows that the login
        // pane returned.
        StandIn.login("1000-0002", "bravo two");
        // The finally block brings the network back even if an assertion fails, so later tests on
        // the shared network still work.
        StandIn.network().setOnline(false);
        try {
            // a timed price fetch while the connection is down leaves no download bar in the status bar
            assertTrue(StandIn.waitFor(() -> !wc.getOFSConnection().isConnected(), 20));
            // Runs one price fetch directly on the test thread while disconnected.
            wc.getPricingModule().run();
            // The empty invokeAndWait flushes status-bar updates queued by run() before the
            // progress bar check.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(StandIn.all(wc.getStatusBar(), JProgressBar.class, x -> true).isEmpty());
            // The 60-second wait leaves time for Smack's reconnection attempts to give up.
            assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getStatusBar())
              .contains("OFS reconnection failed - Not ready"), 60));
        } finally {
            StandIn.network().setOnline(true);
        }
        // Uses the disconnected pane's button rather than the menu item.
        StandIn.press(wc.getWalletTabManager(), "Connect");
        assertTrue(StandIn.waitFor(() -> wc.getOFSConnection() != null
          && StandIn.text(wc.getStatusBar()).contains("Connected to OFS gateway - Ready"), 40));
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager()).contains("Log in"), 10));
        // one session: an exchange broadcast shows one popup
        StandIn.network().command("broadcast svx info one session");
        StandIn.popup("one session");
        // One second gives a second session time to raise a duplicate popup; none may appear.
        Thread.sleep(1000);
        assertNull(StandIn.window("one session"));
    }

    /** A gateway that answers disco with an IQ error still gets Connect to the login pane */
    @Test
    public void connectWhenDiscoAnswersError() throws Exception {
        WalletClient wc = StandIn.connected();
        StandIn.click("Disconnect");
        // The disco error is switched on only around the Connect click and reset in finally, so
        // later tests get normal disco replies.
        StandIn.network().setDiscoError(true);
        try {
            StandIn.click("Connect");
        } finally {
            StandIn.network().setDiscoError(false);
        }
        // A non-null pricing module together with the login pane shows the connect finished
        // despite the error.
        assertTrue(StandIn.waitFor(() -> wc.getPricingModule() != null
          && StandIn.text(wc.getWalletTabManager()).contains("Log in"), 20));
    }

    /** Select OFS Gateway lists every configured gateway; Manual Entry checks its fields */
    @Test
    public void gatewayMenuAndManualEntry() throws Exception {
        WalletClient wc = StandIn.connected();
        // The menu text only starts with Select OFS Gateway, so a prefix match is used.
        JMenu select = StandIn.all(wc.getJMenuBar(), JMenu.class,
          m -> m.getText().startsWith("Select OFS Gateway")).get(0);
        int port = wc.getOFSConnection().getPort();
        // Items follow the properties StandIn wrote: OFShost first, then OFShost01, then Manual
        // Entry.
        assertEquals("127.0.0.1:" + port, select.getItem(0).getText());
        assertEquals("localhost:" + port, select.getItem(1).getText());
        assertEquals("Manual Entry", select.getItem(2).getText());

        StandIn.click("Disconnect");
        // Each host, port, domain triple in bad must raise the popup text at the same index of
        // why.
        String[][] bad = { { "localhost", "5233", "" }, { "127.0.0.1", "52x", "ofs.localhost" },
                           { "127.0.0.1", "0", "ofs.localhost" } };
        String[] why = { "host or IP missing or invalid", "port number is not an integer",
                         "port number must be greater than 0" };
        for (int i = 0; i < bad.length; ++i) {
            manual(bad[i]);
            assertTrue(StandIn.popup(why[i]).contains(why[i]));
        }
        manual(new String[] { "127.0.0.1", String.valueOf(port), "ofs.localhost" });
        assertTrue(StandIn.waitFor(() -> wc.getOFSConnection() != null
          && StandIn.text(wc.getStatusBar()).contains("Connected to OFS gateway - Ready"), 40));
        // The Manual Entry window must close once the connection is made.
        assertTrue(StandIn.waitFor(() -> StandIn.window("Manual Entry of Network Gateway") == null, 5));
    }

    /** fills the Manual Entry window (host, port, domain) and presses Manual Connect */
    private static void manual(String[] hostPortDomain) throws Exception {
        StandIn.click("Manual Entry");
        Frame f = StandIn.window("Manual Entry of Network Gateway");
        assertNotNull(f);
        // The first three text fields in depth-first order are taken as host, port and domain.
        List<JTextField> fields = StandIn.all(f, JTextField.class, x -> true);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < 3; ++i) {
                fields.get(i).setText(hostPortDomain[i]);
            }
        });
        StandIn.press(f, "Manual Connect");
    }

    /** Show JID shows the bare JID, Get JID puts it on the clipboard */
    @Test
    public void showAndGetJid() throws Exception {
        WalletClient wc = StandIn.connected();
        String full = wc.getOFSConnection().getUser();
        // getUser gives the full JID with its resource; the bare JID is everything before the last
        // slash, so x@y/z gives x@y.
        String bare = full.substring(0, full.lastIndexOf('/'));
        StandIn.click("Show JID");
        String shown = StandIn.popup("Your Jabber ID");
        // The bare JID must end a line of the dialog text, and the full JID with its resource must
        // not appear.
        assertTrue(shown.contains(bare + "\n"));
        assertTrue(!shown.contains(full));
        StandIn.click("Get JID");
        StandIn.popup("copied to the clipboard");
        // The clipboard must hold exactly the bare JID.
        assertEquals(bare, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
