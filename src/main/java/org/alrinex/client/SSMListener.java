package org.alrinex.client;

import java.security.PublicKey;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.alrinex.client.ui.svm.MTabManager;

/**
 * SSMListener handles Market-specific packets from the SSM. It shows system broadcasts on the GUI,
 * decrypts and parses IQ replies, and does a signature check on those replies that require one.
 * 
 */
public final class SSMListener extends SVMListener implements PacketListener, Runnable {

	/**
	 * The plugin is held as m_Plugin by the superclass and supplies the market tab manager and the
	 * login secrets used below.
	 */
	public SSMListener(WalletClient plugin){
		super(plugin);
	}
	
	@Override
	public void processPacket(Packet packet) {
		SVGSVMIQ		ssmMsg;
		SSMBlock		ssmReply;
		PublicKey		ssmKey;
		MTabManager		marketTabManager = m_Plugin.getMarketplaceTabManager();
		String			opcode;
		String			reply;
		String			repBlob;
		String			decBlob;
		VsSecrets		secrets;
	
		// Messages carry only system broadcasts and ticker events; anything else is logged and
		// dropped.
		if (packet instanceof Message)
		{
			PacketExtension pExt = packet.getExtension("vsc_ofs", "jabber:message:silent-market#vsc-ofs");
			
			if (pExt == null || !(pExt instanceof SVGSVMMessage))
			{
				Log.error("Message from SSM without valid extension");
				return;
			}

			SVGSVMMessage broadCst = (SVGSVMMessage)pExt;
			opcode = broadCst.getOpcode();

			if (opcode.equalsIgnoreCase("NFY_sys_broadcast"))
			{
				String	level = broadCst.getLevel();

				// Levels match case-sensitively, so any level other than exactly "info" or
				// "warning" is shown as an error.
				if (level.equals("info"))
					marketTabManager.showInfo(broadCst.getText());
				else if (level.equals("warning"))
					marketTabManager.showWarning(broadCst.getText());
//TODO: how to handle broadcasts that are sent to everyone????
				else
					marketTabManager.showError(broadCst.getText());
			}
			// ticker events need no handling here
			else if (!opcode.equalsIgnoreCase("NFY_ticker_event"))
			{
				Log.error("Weird opcode on Message packet extension, " + opcode);
				return;
			}
		}
		else if (packet instanceof IQ)
		{
			if (!(packet instanceof SVGSVMIQ))
			{
				Log.error("Unexpected IQ packet, " + packet.toXML());
				return;
			}
			
			ssmMsg = (SVGSVMIQ)packet;
			repBlob = ssmMsg.getRepBlob();

			// An empty reply blob is rejected before any decryption is attempted.
			if (repBlob.isEmpty())
			{
				Log.error("Empty SSM reply blob, cannot process");
				return;
			}
		
			ssmReply = null;
			reply = null;
			opcode = null;

			secrets = m_Plugin.getLoginSecrets();
			// A null result means the blob could not be decrypted with the login private key.
			decBlob = EncodingUtils.getStrFromBase64PubkeyEnc(repBlob, secrets.getPrivKey());

			if (decBlob == null)
			{
				// Only an ERROR-type IQ may carry an unencrypted blob; any other reply that fails
				// to decrypt is dropped.
				if (ssmMsg.getType() != IQ.Type.ERROR)
				{
					Log.error("Unable to decrypt SSM reply");
					return;
				}
				
				ssmReply = new SSMBlock(true);
				// The plain error blob gets the same <svmBlock> root as a decrypted one, so one
				// parser serves both paths.
				reply = "<svmBlock>" + repBlob + "</svmBlock>";

				if (!ssmReply.parseBlock(reply))
				{
					Log.error("Unable to parse SSM error reply block");
					// If the error block itself won't parse, the user still sees the errmsg and
					// errcode taken from the IQ.
					marketTabManager.showError(ssmMsg.getErrMsg(), "code " + ssmMsg.getErrCode());
					return;
				}
				
				opcode = ssmReply.getOpcode();
			}
			else
			{
				ssmReply = new SSMBlock(false);
				reply = "<svmBlock>" + decBlob + "</svmBlock>";

				if (!ssmReply.parseBlock(reply))
				{
					Log.error("Unable to parse SSM reply block");
					marketTabManager.showError("SSM encrypted reply message did not parse");
					return;
				}

				opcode = ssmReply.getOpcode();
			}

			// error replies and these opcodes are not signature checked
			if (!ssmReply.isError()
					&& !opcode.equalsIgnoreCase("REP_create_acct1")
					&& !opcode.equalsIgnoreCase("REP_login_phase1")
					&& !opcode.equalsIgnoreCase("REP_logged_out")
					&& !opcode.equalsIgnoreCase("REP_hist_orders")
					&& !opcode.equalsIgnoreCase("REP_ticker_subscription"))
			{
				ssmKey = secrets.getSVMKey();
//TODO: if this SSM key validates, we need to set up a secure subject-id, so the user knows which agent (Market, in this case) is the SSM talking
				if (ssmKey == null)
				{
					Log.error("No SSM pubkey available for sig check");
					return;
				}

				if (!ssmReply.sigVerify(ssmKey))
				{
					Log.error("SSM signature check failed on " + opcode);
					return;
				}
			}
			Log.debug("Valid SSM reply seen, opcode " + opcode);
		}
		else
		{
			Log.error("Unexpected (Presence?) packet: " + packet.toXML());
		}

		return;
	}
}
