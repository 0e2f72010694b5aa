package org.alrinex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.alrinex.client.ui.wallet.HomePane;
import org.alrinex.client.ui.wallet.WTabManager;
import org.junit.Test;

/** A payment between two wallets, received by the payee's Refresh, its receipt filed by the
 *  payer's Refresh; refused payments; a web payment request popup. */
public class PaymentTest {

    /** the gold total of the logged in wallet, in grams */
    private static double total() {
        double sum = 0.0;
        for (XMLVoucher v : hp().getVoucherModel().getVoucherList().keySet()) {
            sum += v.getAsset().equalsIgnoreCase("gold") ? v.baseUnitValue() : 0.0;
        }
        return sum;
    }

    private static WTabManager tm() {
        try {
            return StandIn.client().getWalletTabManager();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static HomePane hp() {
        return tm().getHomePane();
    }

    /** the rows of the table shown on the wallet tab, cells joined by '|' */
    private static String rows() {
        StringBuilder sb = new StringBuilder();
        for (JTable t : StandIn.all(tm(), JTable.class, t -> t.isShowing())) {
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) {
                    sb.append(t.getValueAt(r, c)).append('|');
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /** true once a shown table row holds all the strings */
    private static boolean row(String... holds) {
        for (String r : rows().split("\n")) {
            boolean all = true;
            for (String h : holds) {
                all &= r.toLowerCase().contains(h.toLowerCase());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Payment on the overview, the fields typed, one live gold voucher of at least min ticked, Pay */
    private static void pay(String payee, String amount, String memo, double min) throws Exception {
        StandIn.press(tm(), "Payment");
        assertTrue(StandIn.waitFor(() -> StandIn.text(tm()).contains("Make a Payment"), 10));
        List<JTextField> f = StandIn.all(tm(), JTextField.class, x -> x.isEditable() && x.isShowing());
        assertEquals(3, f.size());
        SwingUtilities.invokeAndWait(() -> {
            f.get(0).setText(payee);
            f.get(1).setText(amount);
            f.get(2).setText(memo);
            ArrayList<XMLVoucher> one = new ArrayList<XMLVoucher>();
            for (XMLVoucher v : hp().getVoucherModel().getVoucherList().keySet()) {
                if (one.isEmpty() && !v.isExpired() && v.getAsset().equalsIgnoreCase("gold")
                  && v.baseUnitValue() >= min) {
                    one.add(v);
                }
            }
            hp().getVoucherModel().commitVouchers(one);
        });
        StandIn.press(tm(), "Pay");
    }

    /** a button of the shown pane, then the overview again */
    private static void home() throws Exception {
        StandIn.press(tm(), "Back to Overview");
        assertTrue(StandIn.waitFor(() -> StandIn.text(tm()).contains("Wallet Overview"), 10));
    }

    @Test
    public void payReceiveAndFileReceipt() throws Exception {
        String memo = "Payment test " + System.nanoTime();
        StandIn.login("1000-0001", "alpha one");
        double payer = total();
        pay("1000-0002", "2.5", memo, 2.5);
        StandIn.popup("Payment sent");
        assertTrue(StandIn.waitFor(() -> Math.abs(total() - (payer - 2.5)) < 1e-4, 10));
        home();
        StandIn.press(tm(), "Receipts");
        assertTrue(StandIn.waitFor(() -> row("pending", "1000-0002", "2.5", memo), 10));

        // the payee's Refresh stores the vouchers and sends the receipt
        StandIn.login("1000-0002", "bravo two");
        double payee = total();
        StandIn.press(tm(), "Refresh");
        assertTrue(StandIn.waitFor(() -> StandIn.text(tm()).contains("Incoming Items")
          && row("payment", "2.5 gold from 1000-0001, " + memo, "receipt sent"), 20));
        assertTrue(total() >= payee + 2.5 - 1e-4);
        home();

        // the payer's Refresh files the receipt and removes the pending payment
        StandIn.login("1000-0001", "alpha one");
        StandIn.press(tm(), "Receipts");
        assertTrue(StandIn.waitFor(() -> row("pending", memo), 10));
        home();
        StandIn.press(tm(), "Refresh");
        assertTrue(StandIn.waitFor(() -> row("receipt", "to 1000-0002, " + memo, "filed"), 20));
        home();
        StandIn.press(tm(), "Receipts");
        assertTrue(StandIn.waitFor(() -> row("receipt", "1000-0001", "1000-0002", memo), 10));
        assertFalse(row("pending", memo));
        // gone at the SDS too
        for (String blob : tm().getHousekeepingPane().queryPayments(true).getPayment_list().values()) {
            assertFalse(EncodingUtils.getStrFromBase64PubkeyEnc(blob,
              StandIn.client().getLoginSecrets().getPrivKey()).contains(memo));
        }
        home();
    }

    @Test
    public void paymentsRefused() throws Exception {
        StandIn.login("1000-0001", "alpha one");
        double before = total();
        int count = hp().getVoucherModel().getVoucherList().size();
        // more than the balance: refused before anything is sent
        pay("1000-0002", String.valueOf(before + 1), "too much", 0.0);
        assertTrue(StandIn.popup("Wallet Error").contains("up to the vouchers' total"));
        home();
        // an unknown payee: the OFS refuses, the vouchers stay
        pay("9999-0000", "1", "nobody", 1.0);
        assertTrue(StandIn.popup("Wallet Error").contains("unknown payee wallet 9999-0000"));
        assertTrue(StandIn.waitFor(() -> hp().getVoucherModel().getCommittedVouchers().isEmpty(), 10));
        assertEquals(before, total(), 1e-9);
        assertEquals(count, hp().getVoucherModel().getVoucherList().size());
        home();
    }

    /** A web_vsc payment request to the JID that Get JID gives shows the request until logout */
    @Test
    public void webPaymentRequestPopup() throws Exception {
        StandIn.login("1000-0001", "alpha one");
        StandIn.click("Get JID");
        StandIn.popup("copied to the clipboard");
        String jid = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        StandIn.network().command("webpay " + jid + " 1000-0002 7.25 gold Order 42 of shop");
        assertTrue(StandIn.waitFor(() -> StandIn.window("Web Payment Request") != null, 20));
        String shown = StandIn.text(StandIn.window("Web Payment Request"));
        assertTrue(shown.contains("Payee: 1000-0002"));
        assertTrue(shown.contains("Amount: 7.25 gold"));
        assertTrue(shown.contains("Memo: Order 42 of shop"));
        StandIn.logout();
        assertTrue(StandIn.waitFor(() -> StandIn.window("Web Payment Request") == null, 10));
    }
}
