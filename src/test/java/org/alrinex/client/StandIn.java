package org.alrinex.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.alrinex.stub.StubNetwork;

/**
 * Test helper: one stand-in network (in-process, free port) and one WalletClient started
 * against it with -p, as stubs/start does, shared by every test of the run.
 */
public final class StandIn {

    private static StubNetwork s_Network;
    private static WalletClient s_Client;
    private static File s_Props;
    /** whether the client came up connected (connect at start) */
    private static boolean s_ConnectedAtStart;

    private StandIn() { }

    /** the running client, started on first use (connect at start is the default) */
    public static synchronized WalletClient client() throws Exception {
        if (s_Client == null) {
            int port;
            try (ServerSocket ss = new ServerSocket(0)) {
                port = ss.getLocalPort();
            }
            s_Network = StubNetwork.start(port, new File("stubs/network.xml"),
              new File("target/keystore.jks"));
            s_Props = new File("target/test-alrinex.properties");
            try (FileWriter fw = new FileWriter(s_Props)) {
                fw.write("OFShost=127.0.0.1\nOFSport=" + port + "\nOFSxmpp=ofs.localhost\n"
                  + "OFShost01=localhost\nOFSport01=" + port + "\nOFSxmpp01=ofs.localhost\n");
            }
            s_Client = new WalletClient();
            s_Client.initialize(new String[] { "-p", s_Props.getPath() });
            s_ConnectedAtStart = s_Client.getOFSConnection() != null;
            waitFor(() -> s_Client.getJMenuBar() != null && s_Client.isVisible(), 20);
        }
        return s_Client;
    }

    public static boolean connectedAtStart() throws Exception {
        client();
        return s_ConnectedAtStart;
    }

    /** connects through Connection > Connect when not connected */
    public static WalletClient connected() throws Exception {
        WalletClient wc = client();
        if (wc.getOFSConnection() == null) {
            click("Connect");
            waitFor(() -> wc.getOFSConnection() != null, 40);
        }
        return wc;
    }

    public static StubNetwork network() throws Exception {
        client();
        return s_Network;
    }

    public static File props() throws Exception {
        client();
        return s_Props;
    }

    /** waits up to secs seconds for cond, flushing the Swing queue in between */
    public static boolean waitFor(BooleanSupplier cond, int secs) throws Exception {
        long end = System.currentTimeMillis() + secs * 1000L;
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> { });
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return cond.getAsBoolean();
    }

    /** the text of the status bar */
    public static String status() throws Exception {
        return text(client().getStatusBar());
    }

    /** all label, button and text component texts below comp, one per line */
    public static String text(Component comp) {
        StringBuilder sb = new StringBuilder();
        for (Component c : all(comp, Component.class, x -> true)) {
            String t = null;
            if (c instanceof JLabel) {
                t = ((JLabel) c).getText();
            } else if (c instanceof AbstractButton) {
                t = ((AbstractButton) c).getText();
            } else if (c instanceof JTextComponent) {
                t = ((JTextComponent) c).getText();
            }
            if (t != null) {
                sb.append(t).append('\n');
            }
        }
        return sb.toString();
    }

    /** every component of a type below root (root included) that passes the test */
    @SuppressWarnings("unchecked")
    public static <T> List<T> all(Component root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root) && test.test((T) root)) {
            found.add((T) root);
        }
        if (root instanceof JMenu) {
            for (Component c : ((JMenu) root).getMenuComponents()) {
                found.addAll(all(c, type, test));
            }
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                found.addAll(all(c, type, test));
            }
        }
        return found;
    }

    /** the menu item with that text, in any menu of the client */
    public static JMenuItem menuItem(String label) throws Exception {
        JMenuBar bar = client().getJMenuBar();
        List<JMenuItem> items = all(bar, JMenuItem.class, i -> label.equals(i.getText()));
        if (items.isEmpty()) {
            throw new AssertionError("no menu item " + label);
        }
        return items.get(0);
    }

    /** clicks a menu item on the Swing thread */
    public static void click(String label) throws Exception {
        JMenuItem item = menuItem(label);
        SwingUtilities.invokeAndWait(item::doClick);
    }

    /** clicks the first button with that text below root (waiting for it), on the Swing thread */
    public static void press(Component root, String label) throws Exception {
        waitFor(() -> !all(root, AbstractButton.class, x -> label.equals(x.getText())).isEmpty(), 20);
        List<AbstractButton> b = all(root, AbstractButton.class, x -> label.equals(x.getText()));
        if (b.isEmpty()) {
            throw new AssertionError("no button " + label + " in " + text(root));
        }
        SwingUtilities.invokeAndWait(b.get(0)::doClick);
    }

    /** a visible window whose text holds the string, or null */
    public static Frame window(String holds) {
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f != s_Client && (f.getTitle().contains(holds)
              || text(f).contains(holds))) {
                return f;
            }
        }
        return null;
    }

    /** waits for a window holding the string, disposes it and returns its text */
    public static String popup(String holds) throws Exception {
        waitFor(() -> window(holds) != null, 20);
        Frame f = window(holds);
        if (f == null) {
            throw new AssertionError("no window with " + holds);
        }
        String t = f.getTitle() + "\n" + text(f);
        SwingUtilities.invokeAndWait(f::dispose);
        return t;
    }

    /** logs the client in to a wallet through the login pane (logs out any other wallet first) */
    public static void login(String number, String passphrase) throws Exception {
        WalletClient wc = client();
        if (wc.getVscState().isLoggedIn()) {
            if (number.equals(wc.getLoginSecrets().getVSnumber())) {
                return;
            }
            logout();
        }
        connected();
        waitFor(() -> !all(wc.getWalletTabManager(), JTextComponent.class, x -> true).isEmpty(), 20);
        List<JTextComponent> fields = all(wc.getWalletTabManager(), JTextComponent.class, x -> true);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(number);
            fields.get(1).setText(passphrase);
        });
        press(wc.getWalletTabManager(), "Log in");
        if (!waitFor(() -> wc.getVscState().isLoggedIn() && wc.getWalletTabManager().getHomePane() != null
          && wc.getWalletTabManager().getHomePane().getVoucherModel().getVoucherList().size() > 0, 40)) {
            throw new AssertionError("login of " + number + " failed");
        }
    }

    /** Logout from the menu, when logged in */
    public static void logout() throws Exception {
        WalletClient wc = client();
        if (wc.getVscState().isLoggedIn()) {
            click("Logout");
            waitFor(() -> !wc.getVscState().isLoggedIn(), 20);
        }
    }
}
