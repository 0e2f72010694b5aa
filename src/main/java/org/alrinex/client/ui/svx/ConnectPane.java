/*
 * Lists the exchange ids found by discovery and connects the logged-in wallet to the one picked.
 * recordSVXList copies a new id list and refreshes the list on the Swing thread. Connect starts a
 * worker thread that runs sendConnect, which sends the wrapped request, blocks for the matching
 * reply and checks it. When it returns, the button and cursor are restored on the Swing thread.
 * Only a reply that passes every check stores the exchange id and queues the tab manager's move to
 * its home pane.
 */
package org.alrinex.client.ui.svx;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.alrinex.client.EncodingUtils;
import org.alrinex.client.Log;
import org.alrinex.client.SVGSVXIQ;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.VscState;
import org.alrinex.client.WalletClient;

/**
 * The Exchanges tab's state 5. It lists the exchange (SVX) ids found by disco and connects the
 * logged-in wallet to the one picked: REQ_svx_message carrying REQ_connect goes out on the OFS
 * connection, and an accepting REP_connect records the SVX id and moves the tab to its home pane.
 */
public final class ConnectPane extends JPanel
{
    private WalletClient m_Plugin;
    private XTabManager m_TabManager;
    /**
     * Replaced whole by recordSVXList on the Swing thread and read by prepDisplay, so only that
     * thread touches it.
     */
    private ArrayList<String> m_SVXList;
    private JList<String> m_SVXChooser;
    private JButton m_ConnectButton;
    private JLabel m_UserInstructs;


    public ConnectPane(WalletClient plugin, XTabManager mgr)
    {
        super(new BorderLayout(10, 10));
        m_Plugin = plugin;
        m_TabManager = mgr;
        m_SVXList = new ArrayList<String>();
        setBorder(BorderFactory.createTitledBorder("Silent Vault Exchanges "));

        m_UserInstructs = new JLabel();
        m_UserInstructs.setFont(new Font("SansSerif", Font.PLAIN, 12));
        add(m_UserInstructs, BorderLayout.NORTH);

        m_SVXChooser = new JList<String>();
        // Single selection, so getSelectedValue names exactly the exchange to connect to.
        m_SVXChooser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(m_SVXChooser), BorderLayout.CENTER);

        m_ConnectButton = new JButton("Connect");
        m_ConnectButton.setFont(new Font("SansSerif", Font.BOLD, 12));
        m_ConnectButton.setToolTipText("Connect to the selected exchange");
        m_ConnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Read on the Swing thread and held as final, so the worker uses the id selected
                // at the time of the click.
                final String svxId = m_SVXChooser.getSelectedValue();
                if (svxId == null)
                {
                    m_TabManager.showError("no exchange selected", "pick an exchange from the list first");
                    return;
                }
                // the reply wait must not freeze the window
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Turned off so a second connect cannot start while a reply is awaited; it is
                // turned back on after sendConnect returns, on every path shown.
                m_ConnectButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendConnect(svxId);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // A null cursor makes the pane use its parent's cursor again,
                                // ending the wait cursor.
                                setCursor(null);
                                m_ConnectButton.setEnabled(true);
                            }
                        });
                    }
                }, "SVX connect").start();
            }
        });
        JPanel buttonPane = new JPanel();
        buttonPane.add(m_ConnectButton);
        add(buttonPane, BorderLayout.SOUTH);
    }


   /** Fills the list and instructions from the recorded exchange ids.
     */
    public void prepDisplay()
    {
        // Snapshot of the current ids; a later recordSVXList replaces the list rather than
        // changing this array.
        m_SVXChooser.setListData(m_SVXList.toArray(new String[0]));
        // A lone exchange is preselected so the user can press Connect at once.
        if (m_SVXList.size() == 1)
        {
            m_SVXChooser.setSelectedIndex(0);
        }
        if (m_SVXList.isEmpty())
        {
            m_UserInstructs.setText(" No exchanges found; connect to an OFS gateway to look for them.");
        }
        else
        {
            m_UserInstructs.setText(" Log in to your wallet, pick an exchange and press Connect.");
        }
        revalidate();
        repaint();
    }


   /** Records the exchange ids found by disco (called from WalletClient.doDisco on any thread).
     */
    public void recordSVXList(ArrayList<String> svxIds)
    {
        // Copied on the calling thread so later changes to the caller's list do not reach the
        // pane.
        final ArrayList<String> ids = new ArrayList<String>(svxIds);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                m_SVXList = ids;
                prepDisplay();
            }
        });
    }


   /** Sends REQ_connect to the exchange and waits for its reply; on success records the SVX id
     * and queues the home pane, else shows the error.  Runs off the Swing thread.
     */
    private void sendConnect(String svxId)
    {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        // Both checks come before any message is built, so a missing connection or login sends
        // nothing.
        if (conn == null || !conn.isConnected())
        {
            m_TabManager.showError("cannot connect to exchange " + svxId, "no OFS gateway connection",
                "connect to OFS first");
            return;
        }
        VscState state = m_Plugin.getVscState();
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        if (!state.isLoggedIn())
        {
            m_TabManager.showError("cannot connect to exchange " + svxId, "not logged in",
                "log in to your wallet first");
            return;
        }

        // The inner request names the wallet by its VS number; its UTF-8 bytes are base64-encoded
        // into the blob of an outer SET IQ.
        String request = "<opcode>REQ_connect</opcode><walletId>" + secrets.getVSnumber() + "</walletId>";
        SVGSVXIQ svxMsg = new SVGSVXIQ();
        svxMsg.setType(IQ.Type.SET);
        svxMsg.setTo(conn.getServiceName());
        svxMsg.setOpcode("REQ_svx_message");
        svxMsg.setSVXId(svxId);
        svxMsg.setMsgBlob(StringUtils.encodeBase64(request.getBytes(StandardCharsets.UTF_8)));
        // The next OFS id makes the packet id distinct for each request, so the collector below
        // picks out only this reply.
        String packetId = "svx_" + state.getNextOFSid();
        svxMsg.setPacketID(packetId);

        // The collector is created before sending so a fast reply is not missed.
        PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(packetId));
        conn.sendPacket(svxMsg);
        state.setLastActivity(svxMsg);
        // Blocks for up to the plugin's timeout and gives null on timeout; the collector is
        // cancelled right after, whatever came back.
        IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();

        if (reply == null)
        {
            Log.error("Timeout on REQ_connect to SVX " + svxId);
            m_TabManager.showError("cannot connect to exchange " + svxId, "no reply from the exchange",
                "try again later");
            return;
        }
        // A reply of another IQ class is logged as XML and refused.
        if (!(reply instanceof SVGSVXIQ))
        {
            Log.error("Unexpected reply to REQ_connect: " + reply.toXML());
            m_TabManager.showError("cannot connect to exchange " + svxId, "unexpected reply");
            return;
        }
        SVGSVXIQ svxReply = (SVGSVXIQ) reply;
        // An error reply is refused, showing the exchange's message and code.
        if (svxReply.getType() == IQ.Type.ERROR)
        {
            Log.error("SVX " + svxId + " refused connect: " + svxReply.getErrMsg());
            m_TabManager.showError("exchange " + svxId + " refused the connection",
                svxReply.getErrMsg() + " (code " + svxReply.getErrCode() + ")");
            return;
        }

        // rep_blob is base64 of <opcode>REP_connect</opcode><svxId>..</svxId>
        Element repElt = null;
        // An empty blob leaves repElt null, which the check below reports as a parse failure.
        if (!svxReply.getRepBlob().isEmpty())
        {
            String repXml = new String(StringUtils.decodeBase64(svxReply.getRepBlob()), StandardCharsets.UTF_8);
            // The decoded blob holds sibling elements, so it is wrapped in one root element before
            // it is parsed.
            repElt = EncodingUtils.buildElement("<svxReply>" + repXml + "</svxReply>");
        }
        // The reply must carry the REP_connect opcode and echo the same exchange id that was asked
        // for.
        if (repElt == null || !"REP_connect".equals(repElt.elementTextTrim("opcode"))
            || !svxId.equals(repElt.elementTextTrim("svxId")))
        {
            Log.error("Bad REP_connect reply blob from SVX " + svxId);
            m_TabManager.showError("cannot connect to exchange " + svxId, "reply did not parse");
            return;
        }

        // Stored in the login secrets, from which the svx WorkPane reads its header.
        secrets.setSVXId(svxId);
        // Runs off the Swing thread, so makeTransition hands the queued move to the Swing thread.
        m_TabManager.queueTransition(XTabManager.M_GO_HOME);
        m_TabManager.makeTransition();
    }
}
