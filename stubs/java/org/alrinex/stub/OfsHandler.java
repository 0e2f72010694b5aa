/*
 * Stand-in for the OFS gateway's wallet operations (vsc_ofs / jabber:iq:voucher-safe#vsc-ofs):
 * prices, wallet login, voucher validate / split / merge, payments, token purchase and closing
 * the safe. Results are written into the wallet's safe; spent vouchers and tokens leave it.
 */
package org.alrinex.stub;

import java.util.ArrayList;
import java.util.List;

import org.alrinex.client.EncodingUtils;
import org.alrinex.client.XMLToken;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

public class OfsHandler extends StubHandler {

    public OfsHandler(Network net) {
        super("vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs", net);
    }

    @Override
    protected String handle(String fromJid, Element req) throws StubError {
        String op = need(req, "opcode", "REP_error");
        if (op.equals("REQ_lookup_prices")) {
            StringBuilder prices = new StringBuilder("<GoldPrice>");
            for (Element p : m_Net.getConfig("prices").elements()) {
                prices.append(p.asXML());
            }
            return reply("REP_price_data", "price_data", b64(prices.append("</GoldPrice>").toString()));
        }
        if (op.equals("REQ_login")) {
            return login(fromJid, req);
        }
        Network.Wallet w = m_Net.getWalletByJid(fromJid);
        if (w == null) {
            throw new StubError(401, "wallet not logged in",
              op.equals("REQ_close_safe") ? "REP_safe_closed" : "REP_validation");
        }
        if (op.equals("REQ_close_safe")) {
            w.m_Closed = true;
            w.m_Jid = null;
            return reply("REP_safe_closed");
        }
        final String rep = "REP_validation";
        List<Network.Voucher> inputs = readVouchers(need(req, "voucher_list", rep));
        ArrayList<Network.Voucher> made = new ArrayList<Network.Voucher>();
        XMLToken token = null;
        if (!op.equals("REQ_buy_tokens")) {
            token = XMLToken.getTokenRep(req.element("token"));
            if (!m_Net.isLiveToken(token)) {
                throw new StubError(402, "token refused (unknown, spent or badly signed)", rep);
            }
        }
        try {
            if (op.equals("REQ_validate")) {
                for (Network.Voucher v : inputs) {
                    m_Net.spendVoucher(v);
                    made.add(m_Net.reissue(v, v.m_Quantity));
                }
            } else if (op.equals("REQ_split")) {
                split(inputs, need(req, "amounts", rep), made);
            } else if (op.equals("REQ_merge")) {
                merge(inputs, made);
            } else if (op.equals("REQ_payment")) {
                double amount = Double.parseDouble(need(req, "amount", rep));
                m_Net.transfer(w, need(req, "payee", rep), amount, need(req, "asset", rep),
                  text(req, "memo"), inputs, made);
            } else if (op.equals("REQ_buy_tokens")) {
                buyTokens(w, inputs, Integer.parseInt(need(req, "count", rep)), made);
            } else {
                throw new StubError(400, "unknown opcode " + op, rep);
            }
        } catch (NumberFormatException nfe) {
            throw new StubError(400, "bad number: " + nfe.getMessage(), rep);
        } catch (StubError se) {
            throw se;
        } catch (Exception e) {
            throw new StubError(500, op + " failed: " + e, rep);
        }
        if (token != null) {
            m_Net.spendToken(token);
        }
        StringBuilder val = new StringBuilder("<validation><voucherList>");
        for (Network.Voucher v : made) {
            if (!op.equals("REQ_payment") && !op.equals("REQ_buy_tokens")) {
                m_Net.storeVoucher(w, v);
            }
            val.append(v.toXML("v" + v.m_Serial + ".xml"));
        }
        val.append("</voucherList></validation>");
        return reply(rep, "validation", EncodingUtils.getBase64PubkeyEnc(val.toString(), w.m_Keys.getPublic()),
          "sync_pending", "false");
    }

    /** REQ_login: checks number and passphrase, binds the session, returns the secrets */
    private String login(String fromJid, Element req) throws StubError {
        Network.Wallet w = m_Net.getWallet(text(req, "vs_number"));
        if (w == null || !w.m_Passphrase.equals(req.elementText("passphrase"))) {
            throw new StubError(401, "wrong wallet number or passphrase", "REP_login");
        }
        if (w.m_Closed) {
            throw new StubError(403, "this safe is closed", "REP_login");
        }
        w.m_Jid = fromJid;
        String node = "<node host=\"" + m_Net.getHost() + "\" port=\"" + m_Net.getPort() + "\"/>";
        String dom = " domain=\"" + m_Net.getDomain() + "\">";
        String secrets = "<secrets>" + field("vsNumber", w.m_Number)
          + field("privKey", StringUtils.encodeBase64(w.m_Keys.getPrivate().getEncoded()))
          + field("pubKey", Network.b64(w.m_Keys.getPublic()))
          + field("vpKey", Network.b64(m_Net.getPublisherKeys().getPublic()))
          + field("safeIndex", w.m_SafeIndex) + field("safeCap", m_Net.getSafe(w).m_Cap)
          + field("receiptIndex", w.m_ReceiptIndex) + field("receiptCap", m_Net.getReceiptFolder(w).m_Cap)
          + "<dht" + dom + node + "</dht><sds" + dom + node + "</sds><pks" + dom + node + "</pks>"
          + m_Net.getConfig("assets").asXML() + "</secrets>";
        return reply("REP_login", "secrets", b64(secrets));
    }

    /** REQ_split: one voucher into parts a:b:.. of its units; any remainder is one more part */
    private void split(List<Network.Voucher> inputs, String amounts, List<Network.Voucher> made) throws Exception {
        if (inputs.size() != 1) {
            throw new StubError(400, "split takes exactly one voucher", "REP_validation");
        }
        Network.Voucher v = inputs.get(0);
        double sum = 0.0;
        ArrayList<Double> parts = new ArrayList<Double>();
        for (String a : amounts.split(":")) {
            double q = Double.parseDouble(a.trim());
            if (!(q >= 0.00005)) {
                throw new StubError(400, "split amounts must be 0.0001 or more", "REP_validation");
            }
            parts.add(q);
            sum += q;
        }
        if (sum > v.m_Quantity + 0.00005) {
            throw new StubError(402, "split amounts add up to more than " + v.m_Quantity, "REP_validation");
        }
        if (v.m_Quantity - sum >= 0.00005) {
            parts.add(v.m_Quantity - sum);
        }
        m_Net.spendVoucher(v);
        for (double q : parts) {
            made.add(m_Net.reissue(v, q));
        }
    }

    /** REQ_merge: vouchers of one asset into one voucher (their units if shared, else base units) */
    private void merge(List<Network.Voucher> inputs, List<Network.Voucher> made) throws Exception {
        if (inputs.size() < 2) {
            throw new StubError(400, "merge takes two or more vouchers", "REP_validation");
        }
        Network.Voucher first = inputs.get(0);
        boolean sameUnits = true;
        double quantity = 0.0;
        double base = 0.0;
        for (Network.Voucher v : inputs) {
            if (!v.m_Asset.equals(first.m_Asset)) {
                throw new StubError(400, "cannot merge different assets", "REP_validation");
            }
            sameUnits &= v.m_Units.equals(first.m_Units);
            quantity += v.m_Quantity;
            base += v.m_Base;
        }
        for (Network.Voucher v : inputs) {
            m_Net.spendVoucher(v);
        }
        made.add(sameUnits ? m_Net.reissue(first, quantity)
          : m_Net.issueVoucher(first.m_Asset, m_Net.getBaseUnits(first.m_Asset), base, m_Net.defaultDays(), 1));
    }

    /** REQ_buy_tokens: count tokens at tokenPrice base units each into the safe, change back */
    private void buyTokens(Network.Wallet w, List<Network.Voucher> inputs, int count, List<Network.Voucher> made)
      throws Exception {
        double price = count * Double.parseDouble(m_Net.getSetting("tokenPrice", "0.01"));
        if (count <= 0 || inputs.isEmpty()) {
            throw new StubError(400, "a token count and vouchers are needed", "REP_validation");
        }
        Network.Voucher first = inputs.get(0);
        String baseUnits = m_Net.getBaseUnits(first.m_Asset);
        double base = 0.0;
        for (Network.Voucher v : inputs) {
            if (!v.m_Asset.equals(first.m_Asset)) {
                throw new StubError(400, "pay for tokens with one asset", "REP_validation");
            }
            base += v.m_Base;
        }
        if (base + 0.00005 < price) {
            throw new StubError(402, count + " tokens cost " + price + " " + baseUnits
              + ", the vouchers hold " + base, "REP_validation");
        }
        for (Network.Voucher v : inputs) {
            m_Net.spendVoucher(v);
        }
        if (base - price >= 0.00005) {
            Network.Voucher change = m_Net.issueVoucher(first.m_Asset, baseUnits, base - price,
              m_Net.defaultDays(), 1);
            m_Net.storeVoucher(w, change);
            made.add(change);
        }
        for (int i = 0; i < count; i++) {
            m_Net.getSafe(w).m_Tokens.add(m_Net.issueToken());
        }
    }

    /** the live vouchers of a voucher_list: b64(<voucherList><voucher filename=..>..</voucher>..</voucherList>) */
    private List<Network.Voucher> readVouchers(String b64List) throws StubError {
        ArrayList<Network.Voucher> list = new ArrayList<Network.Voucher>();
        Element vl = EncodingUtils.buildElement(new String(StringUtils.decodeBase64(b64List),
          java.nio.charset.StandardCharsets.UTF_8));
        if (vl == null) {
            throw new StubError(400, "voucher_list is not a voucher list", "REP_validation");
        }
        for (Element v : vl.elements("voucher")) {
            Network.Voucher live = m_Net.getLive(v);
            if (live == null) {
                throw new StubError(409, "a voucher is spent, unknown or altered", "REP_validation");
            }
            if (list.contains(live)) {
                throw new StubError(400, "voucher " + live.m_Serial + " given twice", "REP_validation");
            }
            list.add(live);
        }
        if (list.isEmpty()) {
            throw new StubError(400, "no vouchers given", "REP_validation");
        }
        return list;
    }

    /** base64 of the UTF-8 bytes of a text */
    static String b64(String text) {
        return StringUtils.encodeBase64(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
