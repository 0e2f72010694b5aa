package org.alrinex.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/** This class listens for payment requests that websites send to the wallet's JID
 * (web_vsc message extension) and shows each one in a popup naming the payee, amount,
 * asset and memo, so the user can make the payment from the wallet tab.
 */
public final class WebListener implements PacketListener
{// WebListener class

    private WalletClient m_Plugin;

    public WebListener(WalletClient plugin)
    {// constructor
        m_Plugin = plugin;
        return;
    }// constructor



    @Override
    public void processPacket(Packet packet)
    {// processPacket
        if (!(packet instanceof Message))
            return;
        Object ext = packet.getExtension("web_vsc", "jabber:message:voucher-safe#web-vsc");
        if (!(ext instanceof DefaultPacketExtension))
        {// not ours
            Log.error("web_vsc message without its extension from "+packet.getFrom());
            return;
        }// not ours
        DefaultPacketExtension req = (DefaultPacketExtension)ext;
        if (!"REQ_payment".equals(req.getValue("opcode")))
        {// unknown request
            Log.error("Unsupported web_vsc opcode "+req.getValue("opcode")+" from "+packet.getFrom());
            return;
        }// unknown request
        final String text = "<html><b>Payment request</b> from "+esc(packet.getFrom())
                +"<br/><br/>Payee: "+esc(req.getValue("payee"))
                +"<br/>Amount: "+esc(req.getValue("amount"))+" "+esc(req.getValue("asset"))
                +"<br/>Memo: "+esc(req.getValue("memo"))
                +"<br/><br/>Use Payment on the Wallet tab to pay it.</html>";
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {// show popup
                final JFrame popup = new JFrame("Web Payment Request");
                popup.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                JLabel lab = new JLabel(text);
                lab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                popup.add(lab, BorderLayout.CENTER);
                JButton ok = new JButton("OK");
                ok.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {// close popup
                        popup.dispose();
                    }// close popup
                });
                popup.add(ok, BorderLayout.SOUTH);
                popup.pack();
                popup.setLocationRelativeTo(null);
                popup.setVisible(true);
                m_Plugin.registerPopup(popup);
            }// show popup
        });
        return;
    }// processPacket



    // null-safe XML escape for the label's HTML
    private static String esc(String val)
    {// esc
        return (val == null) ? "" : StringUtils.escapeForXML(val);
    }// esc

}// WebListener class
