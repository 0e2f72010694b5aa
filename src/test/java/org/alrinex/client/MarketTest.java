package org.alrinex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.alrinex.client.ui.svm.MTabManager;
import org.alrinex.client.ui.svm.abc.AHomePane;
import org.alrinex.client.ui.svm.abc.ATabManager;
import org.alrinex.client.ui.wallet.HomePane;
import org.alrinex.stub.Network;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** Market account creation and login (challenge, signed replies, plugin loaded),
 *  the SSM and ABC screens, market broadcasts and logout. */
public class MarketTest {

    /** picks the market, types the PIN and presses Create account or Log in */
    private MTabManager enter(String market, String pin, String button) throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login("1000-0002", "bravo two");
        MTabManager tm = wc.getMarketplaceTabManager();
        SwingUtilities.invokeAndWait(() -> {
            StandIn.all(tm, JComboBox.class, b -> true).get(0).setSelectedItem(market);
            StandIn.all(tm, JPasswordField.class, f -> true).get(0).setText(pin);
        });
        StandIn.press(tm, button);
        return tm;
    }

    /** sets the text fields of the shown market pane, in screen order */
    private void type(String... texts) throws Exception {
        MTabManager tm = StandIn.client().getMarketplaceTabManager();
        List<JTextField> f = StandIn.all(tm, JTextField.class, x -> x.isEditable());
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < texts.length; i++) {
                f.get(i).setText(texts[i]);
            }
        });
    }

    @Test
    public void ssmLoginBroadcastLogout() throws Exception {
        WalletClient wc = StandIn.client();
        MTabManager tm = enter("SSM-1", "2468", "Create account");
        assertTrue(StandIn.waitFor(() -> wc.getSVMPlugin() instanceof SSMPlugin
          && StandIn.text(tm).contains("Session: "), 20));
        StandIn.network().command("broadcast svm warning Market halts at noon");
        assertTrue(StandIn.popup("Market halts at noon").contains("Warning"));
        StandIn.press(tm, "Log out");
        assertTrue(StandIn.waitFor(() -> StandIn.text(tm).contains("Create account"), 20));
        assertEquals(SVMPlugin.class, wc.getSVMPlugin().getClass());
        enter("SSM-1", "1111", "Log in");
        assertTrue(StandIn.popup("Market Error").contains("no such account"));
        enter("SSM-1", "2468", "Log in");
        assertTrue(StandIn.waitFor(() -> StandIn.text(tm).contains("Session: "), 20));
        // a wallet logout also logs out of the market
        StandIn.logout();
        assertTrue(StandIn.waitFor(() -> StandIn.text(tm).contains("Create account"), 20));
    }

    /** a market reply that does not verify with the market's key is refused: no session, the user is told */
    @Test
    public void replyNotSignedByMarketRefused() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login("1000-0002", "bravo two");
        XMPPConnection conn = wc.getOFSConnection();
        PublicKey other = Network.newKeys().getPublic();
        int[] sent = { 0 };
        // once the phase-2 request is sealed and sent, the client holds another key for the market
        PacketInterceptor swap = p -> {
            if (p instanceof SVGSVMIQ && ++sent[0] == 2) {
                wc.getLoginSecrets().setSVMKey(other);
            }
        };
        conn.addPacketInterceptor(swap, null);
        try {
            MTabManager tm = enter("SSM-1", "8642", "Create account");
            assertTrue(StandIn.popup("market reply signature check failed").contains("REP_acct_created"));
            assertFalse(StandIn.text(tm).contains("Session: "));
            assertEquals(SVMPlugin.class, wc.getSVMPlugin().getClass());
        } finally {
            conn.removePacketInterceptor(swap);
        }
    }

    @Test
    public void abcScreens() throws Exception {
        WalletClient wc = StandIn.client();
        enter("ABC-1", "1357", "Create account");
        assertTrue(StandIn.waitFor(() -> wc.getMarketplaceTabManager() instanceof ATabManager
          && StandIn.text(wc.getMarketplaceTabManager()).contains("ABC Holdings"), 20));
        ATabManager atm = (ATabManager) wc.getMarketplaceTabManager();
        AHomePane ahp = (AHomePane) atm.getHomePane();
        // stats came with login: the countdown runs
        assertTrue(ahp.getCountdown().getString().startsWith("Seconds until next toss"));
        StandIn.press(atm, "Config");
        type("fast", "50:3::25:2");
        StandIn.press(atm, "Add policy");
        assertTrue(StandIn.waitFor(() -> atm.getConfigPane().getSalePolicies().size() == 1, 20));
        // transfer in: pay the market's wallet on the wallet's payment pane, then confirm
        StandIn.press(atm, "Transfers");
        type("3");
        StandIn.press(atm, "Request transfer");
        HomePane hp = wc.getWalletTabManager().getHomePane();
        assertTrue(StandIn.waitFor(() -> StandIn.text(wc.getWalletTabManager()).contains("2000-0001"), 20));
        SwingUtilities.invokeAndWait(() -> {
            ArrayList<XMLVoucher> big = new ArrayList<XMLVoucher>();
            for (XMLVoucher v : hp.getVoucherModel().getVoucherList().keySet()) {
                if (big.isEmpty() && v.baseUnitValue() >= 3) {
                    big.add(v);
                }
            }
            hp.getVoucherModel().commitVouchers(big);
        });
        StandIn.press(wc.getWalletTabManager(), "Pay");
        StandIn.popup("Payment sent");
        StandIn.press(atm, "Confirm");
        assertTrue(StandIn.waitFor(() -> StandIn.text(atm).contains("confirmed, balance 3.0000"), 20));
        // play: a tranche staked with 2
        StandIn.press(atm, "Play");
        type("2");
        StandIn.press(atm, "Start");
        assertTrue(StandIn.waitFor(() -> ahp.getTrancheModel().getRowCount() == 1, 20));
        // market: a sell order for it under the policy
        StandIn.press(atm, "Market");
        type("1.5");
        StandIn.press(atm, "Place order");
        assertTrue(StandIn.waitFor(() -> !StandIn.all(atm, JTable.class, t -> t.getRowCount() == 1
          && "fast".equals(t.getValueAt(0, 6))).isEmpty(), 20));
        // the countdown ran out; Stats Refresh restarts it from the market's reply: the next toss
        // shown is as far ahead as the seconds counted down to it
        SwingUtilities.invokeAndWait(() -> ahp.getCountdown().setValue(1));
        assertTrue(StandIn.waitFor(() -> ahp.getCountdown().getString().startsWith("Toss "), 5));
        StandIn.press(atm, "Stats");
        StandIn.press(atm, "Refresh");
        assertTrue(StandIn.waitFor(() -> ahp.getCountdown().getString().startsWith("Seconds until next toss"), 20));
        SimpleDateFormat toss = new SimpleDateFormat("yyDDDHHmm");
        toss.setTimeZone(TimeZone.getTimeZone("UTC"));
        long at = toss.parse(StandIn.text(atm).split("Next toss: \n")[1].split("\n")[0]).getTime();
        assertEquals(at, System.currentTimeMillis() + ahp.getCountdown().getValue() * 1000L, 3000);
        StandIn.press(atm, "Holdings");
        StandIn.press(atm, "Log out");
        assertTrue(StandIn.waitFor(() -> wc.getMarketplaceTabManager().getClass() == MTabManager.class
          && StandIn.text(wc.getMarketplaceTabManager()).contains("Create account"), 20));
        StandIn.logout();
    }
}
