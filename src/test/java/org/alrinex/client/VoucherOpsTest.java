package org.alrinex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.alrinex.client.ui.VoucherTableModel;
import org.alrinex.client.ui.wallet.WTabManager;
import org.alrinex.stub.Network;
import org.jivesoftware.smack.Connection;
import org.junit.Test;

/** Voucher operations, prices, tokens, close safe and tutorials through the wallet's menus. */
public class VoucherOpsTest {

    private static final double M_Eps = 0.00001;

    // the wallet just before the last operation was sent
    private static Set<XMLVoucher> s_Before;
    private static int s_Tokens;
    private static double s_Total;

    /** Validate, Split 4 + rest, Merge the parts back; each replaces vouchers and spends one token */
    @Test
    public void validateSplitMergeReplaceVouchers() throws Exception {
        StandIn.login("1000-0002", "bravo two");
        ensureTokens("1000-0002", "bravo two", 3);
        XMLVoucher v = largest();
        runOp("Validate", Arrays.asList(v), null, "Validate");
        List<XMLVoucher> made = replaced(Arrays.asList(v), 1);
        assertEquals(v.getQuantity(), made.get(0).getQuantity(), M_Eps);
        assertFalse(made.get(0).getExpiration().before(v.getExpiration()));

        v = made.get(0);
        runOp("Split", Arrays.asList(v), "4:" + round(v.getQuantity() - 4), "Split");
        made = replaced(Arrays.asList(v), 2);
        assertEquals(4.0, Math.min(made.get(0).getQuantity(), made.get(1).getQuantity()), M_Eps);

        runOp("Merge", made, null, "Merge");
        assertEquals(v.getQuantity(), replaced(made, 1).get(0).getQuantity(), M_Eps);
        // the overview row counts the new vouchers
        home();
        assertTrue(StandIn.waitFor(() -> StandIn.text(tm()).contains("VSPUB\n" + vouchers().size() + "\n"), 10));
    }

    /** Rules: a split adding up to more than the voucher (OFS), a one-part split and a one-voucher merge are refused */
    @Test
    public void badSplitsAndMergesAreRefused() throws Exception {
        StandIn.login("1000-0002", "bravo two");
        ensureTokens("1000-0002", "bravo two", 1);
        Set<XMLVoucher> before = vouchers();
        int tokens = tokens();
        XMLVoucher v = largest();
        runOp("Split", Arrays.asList(v), "4:" + round(v.getQuantity()), "Split");
        assertTrue(StandIn.popup("Wallet Error").contains("add up to more than"));
        runOp("Split", Arrays.asList(v), round(v.getQuantity()), "Split");
        assertTrue(StandIn.popup("Wallet Error").contains("a number is missing or invalid"));
        runOp("Merge", Arrays.asList(v), null, "Merge");
        assertTrue(StandIn.popup("Wallet Error").contains("pick at least two vouchers"));
        assertEquals(before, vouchers());
        assertEquals(tokens, tokens());
        home();
    }

    /** Expired Vouchers ticks the expired ones; Revalidate replaces them, total unchanged */
    @Test
    public void expiredVouchersAreRevalidated() throws Exception {
        StandIn.login("1000-0001", "alpha one");
        if (expired().isEmpty()) {
            // another test revalidated the demo's expired voucher: give the safe a new one
            Network n = StandIn.network().getNetwork();
            synchronized (n) {
                n.storeVoucher(n.getWallet("1000-0001"), n.issueVoucher("gold", "g", 0.5, -2, 1));
            }
            relogin("1000-0001", "alpha one");
        }
        List<XMLVoucher> expired = expired();
        double total = total();
        int count = vouchers().size();
        StandIn.press(tm(), "Show Vouchers");
        assertTrue(StandIn.waitFor(() -> StandIn.window("VSPUB Vouchers") != null, 10));
        runOp("Expired Vouchers", new ArrayList<XMLVoucher>(), null, null);
        // the Show Vouchers popup is closed, as the other voucher operations close it
        assertNull(StandIn.window("VSPUB Vouchers"));
        assertEquals(new HashSet<XMLVoucher>(expired), new HashSet<XMLVoucher>(model().getCommittedVouchers()));
        StandIn.press(tm(), "Revalidate");
        assertTrue("still expired: " + expired(), StandIn.waitFor(() -> expired().isEmpty()
          && vouchers().size() == count, 20));
        assertEquals(total, total(), M_Eps);
        home();
    }

    /** Show Prices lists every currency AssetPriceCache holds, with its name and price */
    @Test
    public void showPricesListsCurrencies() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login("1000-0002", "bravo two");
        StandIn.click("Show Prices");
        AssetPriceCache apc = wc.getPricingModule();
        List<JTable> t = StandIn.all(tm(), JTable.class, x -> "Code".equals(x.getColumnName(0)));
        assertEquals(1, t.size());
        assertEquals(apc.getSupportedCurrencies().size(), t.get(0).getRowCount());
        for (int r = 0; r < t.get(0).getRowCount(); r++) {
            String code = (String) t.get(0).getValueAt(r, 0);
            assertEquals(apc.getCurrencyName(code), t.get(0).getValueAt(r, 1));
            assertEquals(apc.getCurrPrice(code), Double.parseDouble((String) t.get(0).getValueAt(r, 2)), 0.005);
        }
        assertTrue(apc.getSupportedCurrencies().contains("USD"));
        // a timed fetch (run off the Swing thread, as the timer runs it) leaves no packet collector behind
        Method collectors = Connection.class.getDeclaredMethod("getPacketCollectors");
        collectors.setAccessible(true);
        int before = ((Collection<?>) collectors.invoke(wc.getOFSConnection())).size();
        apc.run();
        assertEquals(before, ((Collection<?>) collectors.invoke(wc.getOFSConnection())).size());
        home();
    }

    /** Buy Tokens pays 0.01 g a token from a ticked voucher; the tokens arrive */
    @Test
    public void buyTokensRaisesTokensAndLowersTotal() throws Exception {
        StandIn.login("1000-0002", "bravo two");
        int tokens = tokens();
        double total = total();
        runOp("Buy Tokens", Arrays.asList(largest()), "3", "Buy");
        assertTrue(StandIn.waitFor(() -> tokens() == tokens + 3, 20));
        assertTrue(StandIn.waitFor(() -> Math.abs(total() - (total - 0.03)) < M_Eps, 10));
        home();
    }

    /** Close Safe logs out, and the closed wallet's login is refused */
    @Test
    public void closeSafeLogsOutForGood() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login("1000-0003", "charlie three");
        StandIn.click("Close Safe");
        StandIn.press(tm(), "Close Safe");
        assertTrue(StandIn.waitFor(() -> !wc.getVscState().isLoggedIn(), 20));
        StandIn.popup("Your safe has been closed");
        List<JTextComponent> fields = StandIn.all(tm(), JTextComponent.class, x -> true);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText("1000-0003");
            fields.get(1).setText("charlie three");
        });
        StandIn.press(tm(), "Log in");
        assertTrue(StandIn.popup("Wallet Error").contains("this safe is closed"));
        assertFalse(wc.getVscState().isLoggedIn());
    }

    /** Help > Tutorials shows the tutorials address when there is no browser */
    @Test
    public void tutorialsShowsPopup() throws Exception {
        StandIn.client();
        StandIn.click("Tutorials");
        assertTrue(StandIn.popup("Wallet Tutorials").contains("paste the following URL"));
    }

    // opens an Advanced menu operation, ticks the vouchers, fills its field and presses send (if given)
    private static void runOp(String menu, List<XMLVoucher> tick, String field, String send) throws Exception {
        StandIn.click(menu);
        VoucherTableModel vtm = model();
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < vtm.getRowCount(); r++) {
                if (tick.contains(vtm.getVoucherAt(r))) {
                    vtm.setValueAt(Boolean.TRUE, r, 0);
                }
            }
            if (field != null) {
                StandIn.all(tm(), JTextField.class, JTextField::isShowing).get(0).setText(field);
            }
        });
        s_Before = vouchers();
        s_Tokens = tokens();
        s_Total = total();
        if (send != null) {
            StandIn.press(tm(), send);
        }
    }

    // waits until the vouchers given are gone and n new ones are in; the total is unchanged, one token spent
    private static List<XMLVoucher> replaced(List<XMLVoucher> gone, int n) throws Exception {
        assertTrue("not replaced: " + gone, StandIn.waitFor(() -> vouchers().size() == s_Before.size() - gone.size() + n
          && Collections.disjoint(vouchers(), gone), 20));
        List<XMLVoucher> made = new ArrayList<XMLVoucher>(vouchers());
        made.removeAll(s_Before);
        assertEquals(n, made.size());
        assertEquals(s_Total, total(), M_Eps);
        assertEquals(s_Tokens - 1, tokens());
        return made;
    }

    private static WTabManager tm() {
        try {
            return StandIn.client().getWalletTabManager();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static VoucherTableModel model() {
        return tm().getHomePane().getVoucherModel();
    }

    private static Set<XMLVoucher> vouchers() {
        return new HashSet<XMLVoucher>(model().getVoucherList().keySet());
    }

    private static List<XMLVoucher> expired() {
        List<XMLVoucher> ex = new ArrayList<XMLVoucher>();
        for (XMLVoucher v : vouchers()) {
            if (v.isExpired()) {
                ex.add(v);
            }
        }
        return ex;
    }

    // the biggest live voucher counted in grams
    private static XMLVoucher largest() {
        XMLVoucher big = null;
        for (XMLVoucher v : vouchers()) {
            if (!v.isExpired() && v.getUnits().equals("G") && (big == null || v.getQuantity() > big.getQuantity())) {
                big = v;
            }
        }
        return big;
    }

    private static double total() {
        double sum = 0.0;
        for (XMLVoucher v : vouchers()) {
            sum += v.baseUnitValue();
        }
        return sum;
    }

    private static int tokens() {
        return tm().getHomePane().getTokenModel().getAvailableCount("VSPUB");
    }

    private static String round(double q) {
        return String.valueOf(Math.round(q * 10000.0) / 10000.0);
    }

    // tops the wallet's safe up with tokens if other tests spent them, then reloads it
    private static void ensureTokens(String number, String pass, int need) throws Exception {
        if (tokens() < need) {
            Network n = StandIn.network().getNetwork();
            synchronized (n) {
                for (int i = 0; i < need; i++) {
                    n.getSafe(n.getWallet(number)).m_Tokens.add(n.issueToken());
                }
            }
            relogin(number, pass);
        }
    }

    private static void relogin(String number, String pass) throws Exception {
        StandIn.logout();
        StandIn.login(number, pass);
        assertTrue(StandIn.waitFor(() -> tm().getLoginInitState() == false, 20));
    }

    private static void home() throws Exception {
        SwingUtilities.invokeAndWait(tm()::goHome);
    }
}
