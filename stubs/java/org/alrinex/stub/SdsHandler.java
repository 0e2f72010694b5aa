/*
 * Stand-in for the SDS, the safe-deposit store (vsc_sds / jabber:iq:voucher-safe#vsc-sds):
 * folders addressed by index and read/write cap holding voucher files, tokens, receipts and
 * pending payments. Everything handed out is sealed to the folder owner's key.
 */
package org.alrinex.stub;

import java.util.Map;

import org.alrinex.client.EncodingUtils;
import org.alrinex.client.XMLToken;
import org.dom4j.Element;

public class SdsHandler extends StubHandler {

    public SdsHandler(Network net) {
        super("vsc_sds", "jabber:iq:voucher-safe#vsc-sds", net);
    }

    @Override
    protected String handle(String fromJid, Element req) throws StubError {
        String op = need(req, "opcode", "REP_error");
        String rep = op.equals("REQ_get_safe") ? "REP_safe" : op.equals("REQ_store_vouchers") ? "REP_vouchers_stored"
          : op.equals("REQ_list_receipts") ? "REP_receipts" : op.equals("REQ_file_receipt") ? "REP_receipt_filed"
          : op.equals("REQ_list_payments") ? "REP_payments" : op.equals("REQ_remove_payment") ? "REP_payment_removed"
          : null;
        if (rep == null) {
            throw new StubError(400, "unknown opcode " + op, "REP_error");
        }
        String cap = text(req, "readcap") != null ? text(req, "readcap") : text(req, "writecap");
        Network.Folder f = m_Net.getFolder(text(req, "folder_index"), cap);
        if (f == null) {
            throw new StubError(403, "no folder with that index and cap", rep);
        }
        if (op.equals("REQ_get_safe")) {
            StringBuilder xml = new StringBuilder("<files>");
            for (Map.Entry<String, String> e : f.m_Files.entrySet()) {
                xml.append("<file name=\"" + esc(e.getKey()) + "\">" + seal(f, e.getValue()) + "</file>");
            }
            xml.append("</files><tokens>");
            for (XMLToken t : f.m_Tokens) {
                xml.append(t.toXML());
            }
            return replyRaw(rep, xml.append("</tokens>").toString());
        }
        if (op.equals("REQ_store_vouchers")) {
            Element files = req.element("files");
            for (Element file : files == null ? new java.util.ArrayList<Element>() : files.elements("file")) {
                Network.Voucher v = m_Net.getLive(EncodingUtils.buildElement(open(f, file.getTextTrim(), rep)));
                if (v == null) {
                    throw new StubError(409, "voucher file " + file.attributeValue("name") + " is spent, unknown or altered", rep);
                }
                f.m_Files.put(file.attributeValue("name", "v" + v.m_Serial + ".xml"), v.m_Xml);
            }
            return reply(rep);
        }
        if (op.equals("REQ_file_receipt")) {
            String plain = open(f, need(req, "receipt", rep), rep);
            Element r = EncodingUtils.buildElement(plain);
            String id = r == null ? null : r.attributeValue("id");
            f.m_Records.put(id != null ? id : String.valueOf(m_Net.nextId()), plain);
            return reply(rep);
        }
        if (op.equals("REQ_remove_payment")) {
            if (f.m_Records.remove(need(req, "payment_id", rep)) == null) {
                throw new StubError(404, "no pending payment " + text(req, "payment_id"), rep);
            }
            return reply(rep);
        }
        // REQ_list_receipts / REQ_list_payments: the folder's records, each sealed
        String list = op.equals("REQ_list_receipts") ? "receipt" : "payment";
        StringBuilder xml = new StringBuilder("<" + list + "_list>");
        for (Map.Entry<String, String> e : f.m_Records.entrySet()) {
            xml.append("<" + list + " id=\"" + esc(e.getKey()) + "\">" + seal(f, e.getValue()) + "</" + list + ">");
        }
        return replyRaw(rep, xml.append("</" + list + "_list>").toString());
    }

    /** text sealed to the folder owner's key */
    private static String seal(Network.Folder f, String text) {
        return EncodingUtils.getBase64PubkeyEnc(text, f.m_Owner.m_Keys.getPublic());
    }

    /** opens an envelope sealed to the folder owner */
    private static String open(Network.Folder f, String blob, String rep) throws StubError {
        String plain = EncodingUtils.getStrFromBase64PubkeyEnc(blob, f.m_Owner.m_Keys.getPrivate());
        if (plain == null) {
            throw new StubError(400, "blob is not sealed to this safe's owner", rep);
        }
        return plain;
    }
}
