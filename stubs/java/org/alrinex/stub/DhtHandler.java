/*
 * Stand-in for the DHT (vsc_dht / jabber:iq:voucher-safe#vsc-dht): records (envelopes to the
 * recipient: payments from the OFS, receipts stored by payees) kept by recipient hash; reading
 * and marking need the secret hash (hash of the recipient's receipt cap), storing costs a token.
 */
package org.alrinex.stub;

import org.alrinex.client.EncodingUtils;
import org.alrinex.client.XMLToken;
import org.dom4j.Element;

public class DhtHandler extends StubHandler {

    public DhtHandler(Network net) {
        super("vsc_dht", "jabber:iq:voucher-safe#vsc-dht", net);
    }

    @Override
    protected String handle(String fromJid, Element req) throws StubError {
        String op = need(req, "opcode", "REP_error");
        String rep = op.equals("REQ_get_records") ? "REP_records" : op.equals("REQ_store_receipt")
          ? "REP_receipt_stored" : op.equals("REQ_mark_records") ? "REP_records_marked" : null;
        if (rep == null) {
            throw new StubError(400, "unknown opcode " + op, "REP_error");
        }
        String hash = need(req, "recipient_hash", rep);
        Network.Wallet w = m_Net.getWalletByHash(hash);
        if (w == null) {
            throw new StubError(404, "no such recipient", rep);
        }
        if (op.equals("REQ_store_receipt")) {
            String blob = need(req, "receipt_blob", rep);
            if (!m_Net.spendToken(XMLToken.getTokenRep(req.element("token")))) {
                throw new StubError(402, "token refused (unknown, spent or badly signed)", rep);
            }
            m_Net.addRecord(hash, m_Net.nextId(), blob);
            return reply(rep);
        }
        if (!EncodingUtils.sha256Hex(m_Net.getReceiptFolder(w).m_Cap).equals(text(req, "secret_hash"))) {
            throw new StubError(403, "secret hash does not match", rep);
        }
        if (op.equals("REQ_mark_records")) {
            Element marks = req.element("mark_list");
            for (Element id : marks == null ? new java.util.ArrayList<Element>() : marks.elements("id")) {
                for (Network.Record r : m_Net.getRecords(hash)) {
                    if (String.valueOf(r.m_Id).equals(id.getTextTrim())) {
                        r.m_Marked = true;
                    }
                }
            }
            return reply(rep);
        }
        StringBuilder xml = new StringBuilder("<record_list>");
        for (Network.Record r : m_Net.getRecords(hash)) {
            if (!r.m_Marked) {
                xml.append("<record id=\"" + r.m_Id + "\">" + esc(r.m_Text) + "</record>");
            }
        }
        return replyRaw(rep, xml.append("</record_list>").toString());
    }
}
