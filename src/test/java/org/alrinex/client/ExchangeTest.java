/*
 * Logs a wallet in on the shared StandIn client, selects exchange SVX-1 in the Exchanges tab and
 * connects. It then checks the exchange's home pane, a broadcast popup, and the return to the
 * exchange list after a wallet logout.
 */
package org.alrinex.client;

import static org.junit.Assert.assertTrue;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.alrinex.client.ui.svx.XTabManager;
import org.junit.Test;

/** The Exchanges tab connects to a discovered exchange and shows its broadcasts. */
public class ExchangeTest {

    @Test
    public void connectShowsHomeAndBroadcasts() throws Exception {
        WalletClient wc = StandIn.client();
        StandIn.login("1000-0001", "alpha one");
        XTabManager xtm = wc.getExchangeTabManager();
        // The first non-empty JList is the exchange list filled by disco.
        JList list = StandIn.all(xtm, JList.class, l -> l.getModel().getSize() > 0).get(0);
        SwingUtilities.invokeAndWait(() -> list.setSelectedValue("SVX-1", false));
        StandIn.press(xtm, "Connect");
        // The exchange home pane is recognised by a titled border naming the exchange ID.
        assertTrue(StandIn.waitFor(() -> !StandIn.all(xtm, javax.swing.JComponent.class,
          c -> c.getBorder() instanceof TitledBorder
            && ((TitledBorder) c.getBorder()).getTitle().contains("SVX ID: SVX-1")).isEmpty(), 20));
        StandIn.network().command("broadcast svx warning Exchange closes early");
        assertTrue(StandIn.popup("Exchange closes early").contains("Exchange closes early"));
        // wallet logout returns the tab to the exchange list
        StandIn.logout();
        // Any JList under the tab again shows the list is back.
        assertTrue(StandIn.waitFor(() -> !StandIn.all(xtm, JList.class, l -> true).isEmpty(), 20));
    }
}
