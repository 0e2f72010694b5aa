/*
 * Stand-in for the PKS, the public key server (sys_pks / jabber:iq:voucher-safe#sys-pks):
 * REQ_get_key answers the public key of a wallet, market or exchange id.
 */
package org.alrinex.stub;

import java.security.PublicKey;

import org.dom4j.Element;

public class PksHandler extends StubHandler {

    public PksHandler(Network net) {
        super("sys_pks", "jabber:iq:voucher-safe#sys-pks", net);
    }

    @Override
    protected String handle(String fromJid, Element req) throws StubError {
        if (!"REQ_get_key".equals(text(req, "opcode"))) {
            throw new StubError(400, "unknown opcode " + text(req, "opcode"), "REP_key");
        }
        PublicKey key = m_Net.getPublicKey(need(req, "id", "REP_key"));
        if (key == null) {
            throw new StubError(404, "no key for " + text(req, "id"), "REP_key");
        }
        return reply("REP_key", "key", Network.b64(key));
    }
}
