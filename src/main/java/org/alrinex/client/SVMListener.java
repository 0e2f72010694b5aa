package org.alrinex.client;

import java.security.PublicKey;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.alrinex.client.ui.svm.MTabManager;
import org.alrinex.client.ui.svm.WorkPane;

/**
 * SVMListener talks to the market on the OFS connection.  A request is the client block XML of
 * the installed plugin's client block, sealed to the market key (VsSecrets.getSVMKey) and sent as
 * an SVGSVMIQ REQ_ssm_message; the reply blob is opened with the wallet key, parsed with the
 * plugin's reply block class, signature-checked and dispatched.  WalletClient also installs it
 * for the market's Message broadcasts.  Market plugins extend it (processReply for their own
 * opcodes).
 *
 */
public class SVMListener implements PacketListener, Runnable {

	/** The client (the market plugins name it m_Plugin too). */
	protected WalletClient	m_Plugin;

	public SVMListener(WalletClient plugin){
		m_Plugin = plugin;
	}

	/**
	 * Sends the request and waits WalletClient.getTimeout() for the reply, which is processed
	 * before this returns.  False (error shown) when nothing could be sent or no reply came.
	 */
	public boolean sendRequest(SVMClientBlock request){
		SVGSVMIQ	svmMsg = buildRequest(request);

		if (svmMsg == null)
			return false;
		XMPPConnection	conn = m_Plugin.getOFSConnection();
		PacketCollector	coll = conn.createPacketCollector(new PacketIDFilter(svmMsg.getPacketID()));
		conn.sendPacket(svmMsg);
		m_Plugin.getVscState().setLastActivity(svmMsg);
		Packet	reply = coll.nextResult(m_Plugin.getTimeout());
		coll.cancel();
		if (reply == null)
		{
			Log.error("No market reply to " + request.getOpcode());
			m_Plugin.getMarketplaceTabManager().showError("no reply from the market", "request " + request.getOpcode() + " timed out");
			return false;
		}
		processPacket(reply);
		return true;
	}

	/**
	 * Sends the request; its reply is processed when it arrives.  False (error shown) when
	 * nothing could be sent.
	 */
	public boolean sendAsyncRequest(SVMClientBlock request){
		SVGSVMIQ	svmMsg = buildRequest(request);

		if (svmMsg == null)
			return false;
		final XMPPConnection	conn = m_Plugin.getOFSConnection();
		// a listener of its own: the broadcast filter this listener is installed with must stay
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				conn.removePacketListener(this);
				SVMListener.this.processPacket(packet);
			}
		}, new PacketIDFilter(svmMsg.getPacketID()));
		conn.sendPacket(svmMsg);
		m_Plugin.getVscState().setLastActivity(svmMsg);
		return true;
	}

	/**
	 * The SVGSVMIQ carrying the client block sealed to the market key, or null (error shown).
	 */
	private SVGSVMIQ buildRequest(SVMClientBlock request){
		XMPPConnection	conn = m_Plugin.getOFSConnection();
		VsSecrets		secrets = m_Plugin.getLoginSecrets();
		MTabManager		tm = m_Plugin.getMarketplaceTabManager();

		if (conn == null || !conn.isConnected())
		{
			Log.error("No OFS connection for market request " + request.getOpcode());
			tm.showError("cannot reach the market", "no OFS gateway connection", "connect to OFS first");
			return null;
		}
		if (secrets.getSVMKey() == null || secrets.getSVMId().isEmpty())
		{
			Log.error("No market chosen for " + request.getOpcode());
			tm.showError("no market chosen", "pick a market first");
			return null;
		}
		String	xml = request.getXML(secrets.getPrivKey());
		String	blob = (xml == null) ? null : EncodingUtils.getBase64PubkeyEnc(xml, secrets.getSVMKey());
		if (blob == null)
		{
			Log.error("Cannot sign or seal market request " + request.getOpcode());
			tm.showError("cannot prepare the market request", request.getOpcode());
			return null;
		}
		SVGSVMIQ	svmMsg = new SVGSVMIQ();
		svmMsg.setType(IQ.Type.SET);
		svmMsg.setTo(conn.getServiceName());
		svmMsg.setPacketID("SVM_" + m_Plugin.getVscState().getNextOFSid());
		svmMsg.setOpcode("REQ_ssm_message");
		svmMsg.setSVMId(secrets.getSVMId());
		svmMsg.setMsgBlob(blob);
		return svmMsg;
	}

	@Override
	public void processPacket(Packet packet) {
		MTabManager		tm = m_Plugin.getMarketplaceTabManager();

		if (packet instanceof Message)
		{
			PacketExtension pExt = packet.getExtension("vsc_ofs", "jabber:message:silent-market#vsc-ofs");

			if (!(pExt instanceof SVGSVMMessage))
			{
				Log.error("Message from SVM without valid extension");
				return;
			}
			SVGSVMMessage broadCst = (SVGSVMMessage)pExt;
			if (broadCst.getOpcode().equalsIgnoreCase("NFY_sys_broadcast"))
			{
				// as in SSMListener: info and warning by name, any other level as an error
				if (broadCst.getLevel().equals("info"))
					tm.showInfo(broadCst.getText());
				else if (broadCst.getLevel().equals("warning"))
					tm.showWarning(broadCst.getText());
				else
					tm.showError(broadCst.getText());
			}
			else if (!broadCst.getOpcode().equalsIgnoreCase("NFY_ticker_event"))
				Log.error("Weird opcode on Message packet extension, " + broadCst.getOpcode());
			return;
		}
		if (!(packet instanceof SVGSVMIQ))
		{
			Log.error("Unexpected packet from SVM: " + packet.toXML());
			return;
		}
		SVGSVMIQ	svmMsg = (SVGSVMIQ)packet;
		VsSecrets	secrets = m_Plugin.getLoginSecrets();
		m_Plugin.getVscState().setLastActivity(svmMsg);
		if (svmMsg.getRepBlob().isEmpty())
		{
			Log.error("Empty SVM reply blob, code " + svmMsg.getErrCode() + ", " + svmMsg.getErrMsg());
			tm.showError("market error", svmMsg.getErrMsg());
			return;
		}
		// only an error IQ carries its block in the clear
		boolean	isErr = (svmMsg.getType() == IQ.Type.ERROR);
		String	block = isErr ? svmMsg.getRepBlob() : EncodingUtils.getStrFromBase64PubkeyEnc(svmMsg.getRepBlob(), secrets.getPrivKey());
		if (block == null)
		{
			Log.error("Unable to decrypt SVM reply");
			tm.showError("market reply could not be opened");
			return;
		}
		final SVMBlock	reply = m_Plugin.getSVMPlugin().newReplyBlock(isErr);
		if (reply == null || !reply.parseBlock("<svmBlock>" + block + "</svmBlock>"))
		{
			Log.error("Unable to parse SVM reply block");
			tm.showError("market reply did not parse", svmMsg.getErrMsg());
			return;
		}
		String	opcode = reply.getOpcode();
		if (!reply.isError() && !opcode.equalsIgnoreCase("REP_create_acct1")
				&& !opcode.equalsIgnoreCase("REP_login_phase1") && !opcode.equalsIgnoreCase("REP_logged_out"))
		{
			PublicKey	svmKey = secrets.getSVMKey();

			if (svmKey == null || !reply.sigVerify(svmKey))
			{
				Log.error("SVM signature check failed on " + opcode);
				tm.showError("market reply signature check failed", opcode);
				return;
			}
		}
		// replies may come on the connection's thread; the panes are Swing
		if (SwingUtilities.isEventDispatchThread())
			processReply(reply);
		else
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					processReply(reply);
				}
			});
	}

	/**
	 * Dispatches a parsed, checked reply: errors are shown, the login phases go to the
	 * LoginPane, transfers to the tab manager's escrow handler.
	 */
	protected void processReply(SVMBlock reply) {
		MTabManager		tm = m_Plugin.getMarketplaceTabManager();
		String			opcode = reply.getOpcode();

		if (reply.isError())
		{
			Log.error("Market error " + reply.getErrCode() + " on " + opcode + ", " + reply.getErrMsg());
			tm.showError("market error on " + opcode, reply.getErrMsg() + " (code " + reply.getErrCode() + ")");
		}
		else if (opcode.equalsIgnoreCase("REP_create_acct1") || opcode.equalsIgnoreCase("REP_login_phase1"))
			tm.getLoginPane().answerChallenge(reply);
		else if (opcode.equalsIgnoreCase("REP_acct_created") || opcode.equalsIgnoreCase("REP_logged_in"))
			tm.getLoginPane().completeLogin(reply);
		else if (opcode.equalsIgnoreCase("REP_wallet_xfer") || opcode.equalsIgnoreCase("REP_xfer_confirmed"))
		{
			WorkPane	escrow = tm.getEscrowHandler();

			if (escrow == null)
				tm.showError("transfer reply with no transfer pending", opcode);
			else
				escrow.recordReply(reply);
		}
		else if (!opcode.equalsIgnoreCase("REP_logged_out"))
			Log.error("Unhandled SVM reply " + opcode);
	}

	/** Runs the market tab's queued transitions (for callers off the Swing thread). */
	@Override
	public void run() {
		m_Plugin.getMarketplaceTabManager().makeTransition();
	}
}
