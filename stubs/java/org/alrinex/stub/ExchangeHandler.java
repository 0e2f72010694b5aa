/*
 * Stand-in for the exchange (SVX) side of the OFS gateway: answers SVGSVXIQ REQ_svx_message
 * (vsc_ofs / jabber:iq:silent-vault#vsc-ofs). The exchanges are those of network.xml; the only
 * exchange request is REQ_connect from the wallet logged in on the sending JID, answered with
 * rep_blob = b64(<opcode>REP_connect</opcode><svxId>ID</svxId>).
 */
package org.alrinex.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExchangeHandler extends StubHandler {

    private static final String M_Rep = "REP_svx_message";

    public ExchangeHandler(Network net) {
        super("vsc_ofs", "jabber:iq:silent-vault#vsc-ofs", net);
    }

    @Override
    protected String handle(String fromJid, Element request) throws StubError {
        if (!"REQ_svx_message".equals(text(request, "opcode"))) {
            throw new StubError(400, "unsupported opcode " + text(request, "opcode"), M_Rep);
        }
        String svxId = need(request, "sv_exchange", M_Rep);
        boolean known = false;
        for (Element exchange : m_Net.getExchanges()) {
            known |= svxId.equals(exchange.attributeValue("id"));
        }
        if (!known) {
            throw new StubError(404, "unknown exchange " + svxId, M_Rep);
        }
        Element msg;
        try {
            msg = DocumentHelper.parseText("<msg>" + new String(Base64.getDecoder().decode(
              need(request, "msg_blob", M_Rep)), StandardCharsets.UTF_8) + "</msg>").getRootElement();
        } catch (StubError se) {
            throw se;
        } catch (Exception e) {
            throw new StubError(400, "msg_blob did not parse", M_Rep);
        }
        if (!"REQ_connect".equals(text(msg, "opcode"))) {
            throw new StubError(400, "unsupported exchange opcode " + text(msg, "opcode"), M_Rep);
        }
        Network.Wallet w = m_Net.getWalletByJid(fromJid);
        if (w == null || !w.m_Number.equals(text(msg, "walletId"))) {
            throw new StubError(403, "wallet " + text(msg, "walletId") + " is not logged in here", M_Rep);
        }
        String rep = "<opcode>REP_connect</opcode>" + field("svxId", svxId);
        return reply(M_Rep, "rep_blob",
          Base64.getEncoder().encodeToString(rep.getBytes(StandardCharsets.UTF_8)));
    }
}
