/*
 * Stand-in for the market (SVM) side of the OFS gateway: answers SVGSVMIQ REQ_ssm_message
 * (vsc_ofs / jabber:iq:silent-market#vsc-ofs) for the markets of network.xml. The msg_blob is a
 * client block sealed to the market key; the reply block (SVMBlock / ABCBlock XML, signed with the
 * market key) goes back sealed to the sender's wallet key. It keeps accounts by acctHash, login
 * challenges and sessions for every market, and for an ABC market (pluginClass ABCPlugin) a plain
 * account state: balance, tranches, orders and policies as the client sets them, stats from
 * network.xml (tossRate, bettors, ibRatio) and the clock. No game is played.
 */
package org.alrinex.stub;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.alrinex.client.ABCBlock;
import org.alrinex.client.ABCTranche;
import org.alrinex.client.DiscountPolicy;
import org.alrinex.client.EncodingUtils;
import org.alrinex.client.IBOrder;
import org.alrinex.client.SVMBlock;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

public class MarketHandler extends StubHandler {

    private static final String M_NS = "jabber:iq:silent-market#vsc-ofs";
    private static final String M_REP = "REP_ssm_message";

    /** one market account */
    private static final class Account {
        String m_Market;
        String m_WalletId;
        int m_BettorId;
        double m_Balance;
        ArrayList<ABCTranche> m_Tranches = new ArrayList<ABCTranche>();
        ArrayList<IBOrder> m_Orders = new ArrayList<IBOrder>();
        ArrayList<DiscountPolicy> m_Policies = new ArrayList<DiscountPolicy>();
    }

    /** one open wallet transfer */
    private static final class Xfer {
        Account m_Acct;
        boolean m_In;
        double m_Amount;
        String m_Asset;
    }

    /** market id + "/" + acctHash -> account */
    private final HashMap<String, Account> m_Accounts = new HashMap<String, Account>();
    /** market id + "/" + acctHash -> challenge, and the wallet number it was made for */
    private final HashMap<String, String[]> m_Challenges = new HashMap<String, String[]>();
    private final HashMap<String, Account> m_Sessions = new HashMap<String, Account>();
    private final HashMap<Integer, Xfer> m_Xfers = new HashMap<Integer, Xfer>();
    private int m_NextId = 1;

    public MarketHandler(Network net) {
        super("vsc_ofs", M_NS, net);
    }

    @Override
    protected String handle(String fromJid, Element request) throws StubError {
        if (!"REQ_ssm_message".equals(text(request, "opcode"))) {
            throw new StubError(1, "unsupported opcode " + text(request, "opcode"), M_REP);
        }
        String svmId = need(request, "sv_market", M_REP);
        Element market = null;
        for (Element m : m_Net.getMarkets()) {
            market = svmId.equals(m.attributeValue("id")) ? m : market;
        }
        Network.Wallet wallet = m_Net.getWalletByJid(fromJid);
        if (market == null || wallet == null) {
            throw new StubError(2, market == null ? "unknown market " + svmId : "wallet not logged in", M_REP);
        }
        String xml = EncodingUtils.getStrFromBase64PubkeyEnc(need(request, "msg_blob", M_REP),
          m_Net.getMarketKeys(svmId).getPrivate());
        Element blk = xml == null ? null : EncodingUtils.buildElement("<svmBlock>" + xml + "</svmBlock>");
        if (blk == null) {
            throw new StubError(3, "msg_blob did not open or parse", M_REP);
        }
        // a signed request must verify with the wallet key
        int sigAt = xml.indexOf("<signature>");
        if (sigAt >= 0 && !verify(xml.substring(0, sigAt), blk.elementTextTrim("signature"), wallet.m_Keys.getPublic())) {
            throw new StubError(4, "client signature check failed", M_REP);
        }
        ABCBlock rep = new ABCBlock();
        String op = need(blk, "opcode", M_REP);
        try {
            serve(market, wallet, fromJid, op, blk, rep);
        } catch (StubError se) {
            // the plain error block rides along in rep_blob
            SVMBlock err = new SVMBlock(true);
            err.setOpcode("REP_" + op.substring(op.indexOf('_') + 1));
            err.setErrCode(se.getCode());
            err.setErrMsg(se.getMessage());
            throw new StubError(se.getCode(), se.getMessage(), M_REP, field("rep_blob", err.getXML()));
        }
        String body = rep.getXML();
        String sigData = op.equals("REQ_create_acct1") || op.equals("REQ_login_phase1") || op.equals("REQ_logout")
          ? "" : "<signature>" + sign(body, m_Net.getMarketKeys(svmId).getPrivate()) + "</signature>";
        return reply(M_REP, "rep_blob", EncodingUtils.getBase64PubkeyEnc(body + sigData, wallet.m_Keys.getPublic()));
    }

    /** does one client request, filling the reply block */
    private void serve(Element market, Network.Wallet wallet, String jid, String op, Element blk, ABCBlock rep)
      throws StubError {
        String mId = market.attributeValue("id");
        if (op.equals("REQ_create_acct1") || op.equals("REQ_login_phase1")) {
            boolean create = op.equals("REQ_create_acct1");
            String hash = create ? EncodingUtils.sha256Hex(need(blk, "walletId", op) + ":" + need(blk, "PIN", op))
              : need(blk, "acctHash", op);
            if (create && !wallet.m_Number.equals(blk.elementTextTrim("walletId"))) {
                throw new StubError(10, "wallet id is not the sender's", op);
            }
            if (create == m_Accounts.containsKey(mId + "/" + hash)) {
                throw new StubError(11, create ? "account exists, log in" : "no such account (wrong PIN?)", op);
            }
            String chal = Network.newCap();
            m_Challenges.put(mId + "/" + hash, new String[] { chal, wallet.m_Number });
            rep.setOpcode(create ? "REP_create_acct1" : "REP_login_phase1");
            rep.setChallenge(EncodingUtils.getBase64PubkeyEnc(chal, wallet.m_Keys.getPublic()));
            rep.setPluginClass(market.attributeValue("pluginClass"));
            rep.setPluginVersion("1");
            return;
        }
        if (op.equals("REQ_create_acct2") || op.equals("REQ_login_phase2")) {
            String key = mId + "/" + need(blk, "acctHash", op);
            String[] chal = m_Challenges.remove(key);
            if (chal == null || !chal[0].equals(blk.elementTextTrim("challengeReply"))
              || !chal[1].equals(wallet.m_Number) || !jid.equals(blk.elementTextTrim("JID"))) {
                throw new StubError(12, "challenge reply refused", op);
            }
            Account acct = m_Accounts.get(key);
            if (acct == null) {
                acct = new Account();
                acct.m_Market = mId;
                acct.m_WalletId = wallet.m_Number;
                acct.m_BettorId = m_NextId++;
                m_Accounts.put(key, acct);
            }
            String sess = Network.newCap();
            m_Sessions.put(sess, acct);
            rep.setOpcode(op.equals("REQ_create_acct2") ? "REP_acct_created" : "REP_logged_in");
            rep.setSessionId(sess);
            return;
        }
        Account acct = m_Sessions.get(need(blk, "sessionId", op));
        if (acct == null || !acct.m_Market.equals(mId) || !acct.m_WalletId.equals(wallet.m_Number)) {
            throw new StubError(13, "no such session", op);
        }
        if (op.equals("REQ_logout")) {
            m_Sessions.remove(blk.elementTextTrim("sessionId"));
            rep.setOpcode("REP_logged_out");
        } else if (op.equals("REQ_wallet_xfer")) {
            Xfer x = new Xfer();
            x.m_Acct = acct;
            x.m_In = "in".equals(blk.elementTextTrim("direction"));
            x.m_Amount = num(blk, "quantity", op);
            x.m_Asset = need(blk, "seriesId", op);
            if (!x.m_Asset.equalsIgnoreCase(market.attributeValue("asset", "gold"))) {
                throw new StubError(14, "this market takes " + market.attributeValue("asset", "gold"), op);
            }
            int tId = m_NextId++;
            if (!x.m_In) {
                if (x.m_Amount > acct.m_Balance) {
                    throw new StubError(15, "balance too low", op);
                }
                acct.m_Balance -= x.m_Amount;
                m_Net.pay(market.attributeValue("wallet"), acct.m_WalletId, x.m_Amount, x.m_Asset, "ABC transfer " + tId);
            }
            m_Xfers.put(tId, x);
            rep.setOpcode("REP_wallet_xfer");
            rep.setTransId(tId);
            rep.setWalletId(market.attributeValue("wallet"));
        } else if (op.equals("REQ_confirm_xfer")) {
            int tId = (int) num(blk, "transId", op);
            Xfer x = m_Xfers.get(tId);
            if (x == null || x.m_Acct != acct) {
                throw new StubError(16, "no such transfer", op);
            }
            if (x.m_In) {
                if (!paid(market.attributeValue("wallet"), tId, x.m_Amount)) {
                    throw new StubError(17, "payment for transfer " + tId + " not received yet", op);
                }
                acct.m_Balance += x.m_Amount;
            }
            m_Xfers.remove(tId);
            rep.setOpcode("REP_xfer_confirmed");
            rep.setTransId(tId);
            rep.setNewBal(acct.m_Balance);
        } else {
            serveAbc(market, acct, op, blk, rep);
        }
    }

    /** the ABC requests */
    private void serveAbc(Element market, Account acct, String op, Element blk, ABCBlock rep) throws StubError {
        if (!market.attributeValue("pluginClass", "").endsWith("ABCPlugin")) {
            throw new StubError(20, "unsupported request " + op, op);
        }
        if (op.equals("REQ_start_tranche")) {
            double stake = num(blk, "quantity", op);
            if (stake <= 0 || stake > acct.m_Balance) {
                throw new StubError(21, "stake above balance", op);
            }
            acct.m_Balance -= stake;
            ABCTranche tra = new ABCTranche();
            tra.setTrancheId(m_NextId++);
            tra.setBTCStart(stake);
            tra.setBTCChipBalance(stake);
            tra.setActive(true);
            tra.setBetIncrement(stake / 100.0);
            acct.m_Tranches.add(tra);
            op = "REQ_tranches";
        } else if (op.equals("REQ_stop_tranche")) {
            ABCTranche tra = tranche(acct, (int) num(blk, "trancheId", op), op);
            acct.m_Balance += tra.getBTCChipBalance() + tra.getIBBalance() * ibRatio(market);
            acct.m_Tranches.remove(tra);
            acct.m_Orders.removeIf(o -> o.getTrancheId() == tra.getTrancheId());
            op = "REQ_tranches";
        } else if (op.equals("REQ_place_order")) {
            ABCTranche tra = tranche(acct, (int) num(blk, "trancheId", op), op);
            IBOrder ord = new IBOrder();
            ord.setOrderId(m_NextId++);
            ord.setTrancheId(tra.getTrancheId());
            ord.setOrderType(blk.elementTextTrim("type"));
            ord.setQuantity(num(blk, "quantity", op));
            ord.setEntryToss((int) (System.currentTimeMillis() / 1000 / interval(market)));
            for (DiscountPolicy pol : acct.m_Policies) {
                ord.setPolicy(pol.getPolicyId() == (short) num(blk, "policyId", op) ? pol : null);
            }
            if (ord.getPolicy() == null) {
                throw new StubError(22, "no such policy", op);
            }
            tra.setOrderId(ord.getOrderId());
            acct.m_Orders.add(ord);
            op = "REQ_orders";
        } else if (op.equals("REQ_acct_config") && !blk.elements("policy").isEmpty()) {
            acct.m_Policies.clear();
            for (Element p : blk.elements("policy")) {
                DiscountPolicy pol = DiscountPolicy.genPolicy(Short.parseShort(p.attributeValue("id")),
                  p.attributeValue("type"), p.attributeValue("name"), p.getText());
                if (pol == null) {
                    throw new StubError(23, "bad policy " + p.attributeValue("name"), op);
                }
                acct.m_Policies.add(pol);
            }
        }
        long now = System.currentTimeMillis() / 1000;
        if (op.equals("REQ_balances")) {
            double chips = 0, ib = 0;
            for (ABCTranche t : acct.m_Tranches) {
                chips += t.getBTCChipBalance();
                ib += t.getIBBalance();
            }
            rep.setOpcode("REP_balances");
            rep.setBalances(acct.m_Balance + chips, acct.m_Balance, ib, acct.m_BettorId);
        } else if (op.equals("REQ_tranches")) {
            rep.setOpcode("REP_tranches");
            rep.getTranches().addAll(acct.m_Tranches);
        } else if (op.equals("REQ_orders")) {
            rep.setOpcode("REP_orders");
            for (IBOrder o : acct.m_Orders) {
                o.setAge((byte) Math.min(127, now / interval(market) - o.getEntryToss()));
            }
            rep.getOrders().addAll(acct.m_Orders);
        } else if (op.equals("REQ_acct_config")) {
            rep.setOpcode("REP_acct_config");
            rep.getPolicies().addAll(acct.m_Policies);
        } else if (op.equals("REQ_stats")) {
            int bettors = Integer.parseInt(market.attributeValue("bettors", "0"));
            for (Account a : m_Accounts.values()) {
                bettors += (a.m_Market.equals(acct.m_Market) && !a.m_Tranches.isEmpty()) ? 1 : 0;
            }
            long left = interval(market) - now % interval(market);
            rep.setOpcode("REP_stats");
            rep.setStats(bettors, Byte.parseByte(market.attributeValue("tossRate", "4")), (now + left) * 1000,
              (int) left, ibRatio(market));
        } else {
            throw new StubError(20, "unsupported request " + op, op);
        }
    }

    /** seconds between tosses */
    private static long interval(Element market) {
        return 3600 / Integer.parseInt(market.attributeValue("tossRate", "4"));
    }

    private static double ibRatio(Element market) {
        return Double.parseDouble(market.attributeValue("ibRatio", "0.35"));
    }

    private static ABCTranche tranche(Account acct, int id, String op) throws StubError {
        for (ABCTranche t : acct.m_Tranches) {
            if (t.getTrancheId() == id) {
                return t;
            }
        }
        throw new StubError(24, "no such tranche " + id, op);
    }

    private static double num(Element blk, String name, String op) throws StubError {
        try {
            return Double.parseDouble(need(blk, name, op));
        } catch (NumberFormatException nfe) {
            throw new StubError(400, "bad " + name, op);
        }
    }

    /** true if the market's wallet has a DHT payment of at least amount for the transfer */
    private boolean paid(String marketWallet, int tId, double amount) {
        Network.Wallet w = m_Net.getWallet(marketWallet);
        Iterator<Network.Record> it = m_Net.getRecords(EncodingUtils.sha256Hex(marketWallet)).iterator();
        while (w != null && it.hasNext()) {
            String rec = EncodingUtils.getStrFromBase64PubkeyEnc(it.next().m_Text, w.m_Keys.getPrivate());
            Element pay = rec == null ? null : EncodingUtils.buildElement(rec);
            if (pay != null && pay.getName().equals("payment") && ("ABC transfer " + tId).equals(pay.elementTextTrim("memo"))
              && Double.parseDouble(pay.elementTextTrim("amount")) >= amount - 0.00005) {
                return true;
            }
        }
        return false;
    }

    private static String sign(String data, PrivateKey key) throws StubError {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(key);
            sig.update(data.getBytes());
            return StringUtils.encodeBase64(sig.sign());
        } catch (Exception e) {
            throw new StubError(500, "cannot sign: " + e, M_REP);
        }
    }

    private static boolean verify(String data, String sigB64, PublicKey key) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes());
            return sig.verify(StringUtils.decodeBase64(sigB64));
        } catch (Exception e) {
            return false;
        }
    }
}
