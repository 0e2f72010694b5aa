package org.alrinex.client;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.alrinex.client.ui.svx.XTabManager;

/**
 * SVXListener receives the exchange (SVX) messages the OFS passes on (WalletClient installs it
 * with the silent-vault message filter) and shows system broadcasts on the Exchanges tab.
 */
public final class SVXListener implements PacketListener
{
    private WalletClient m_Plugin;


    public SVXListener(WalletClient plugin)
    {
        m_Plugin = plugin;
    }


    @Override
    public void processPacket(Packet packet)
    {
        PacketExtension pExt = packet.getExtension("vsc_ofs", "jabber:message:silent-vault#vsc-ofs");
        if (!(pExt instanceof SVGSVXMessage))
        {
            Log.error("Message from SVX without valid extension");
            return;
        }

        SVGSVXMessage broadCst = (SVGSVXMessage) pExt;
        if (!broadCst.getOpcode().equalsIgnoreCase("NFY_sys_broadcast"))
        {
            Log.error("Weird opcode on SVX Message packet extension, " + broadCst.getOpcode());
            return;
        }

        // as in SSMListener: info and warning by name, any other level as an error
        XTabManager exchangeTabManager = m_Plugin.getExchangeTabManager();
        String level = broadCst.getLevel();
        if (level.equals("info"))
            exchangeTabManager.showInfo(broadCst.getText());
        else if (level.equals("warning"))
            exchangeTabManager.showWarning(broadCst.getText());
        else
            exchangeTabManager.showError(broadCst.getText());
    }
}
