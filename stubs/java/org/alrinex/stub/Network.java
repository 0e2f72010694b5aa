/*
 * Stand-in for the shared state of the voucher-safe network (publisher, wallets, safes, DHT,
 * key server, markets, exchanges), read from stubs/network.xml. Every key is made at start.
 * The publisher builds and signs voucher and token texts itself, with its own asset data.
 * Handlers call it while holding its lock (StubHandler synchronizes on it).
 */
package org.alrinex.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.alrinex.client.EncodingUtils;
import org.alrinex.client.XMLToken;
import org.alrinex.client.XMLVoucher;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.util.StringUtils;

public class Network {

    /** one wallet of network.xml */
    public static final class Wallet {
        public final String m_Number;
        public final String m_Passphrase;
        public final KeyPair m_Keys;
        public final String m_SafeIndex;
        public final String m_ReceiptIndex;
        /** full JID of the OFS session that logged in last, or null */
        public String m_Jid;
        /** closed safes refuse login */
        public boolean m_Closed;

        Wallet(String number, String passphrase, KeyPair keys, String safeIndex, String receiptIndex) {
            m_Number = number;
            m_Passphrase = passphrase;
            m_Keys = keys;
            m_SafeIndex = safeIndex;
            m_ReceiptIndex = receiptIndex;
        }
    }

    /** one SDS folder: voucher files, tokens and records (payments or receipts), all plain XML */
    public static final class Folder {
        public final String m_Cap;
        public final Wallet m_Owner;
        public final LinkedHashMap<String, String> m_Files = new LinkedHashMap<String, String>();
        public final ArrayList<XMLToken> m_Tokens = new ArrayList<XMLToken>();
        public final LinkedHashMap<String, String> m_Records = new LinkedHashMap<String, String>();

        Folder(String cap, Wallet owner) {
            m_Cap = cap;
            m_Owner = owner;
        }
    }

    /** one voucher the publisher issued: its fields and its signed text */
    public static final class Voucher {
        public final String m_Serial;
        public final String m_Asset;
        public final String m_Units;
        public final double m_Quantity;
        /** the quantity in the asset's base units */
        public final double m_Base;
        public final int m_Generation;
        /** <voucher><details>..</details><signature>..</signature></voucher> as XMLVoucher writes it */
        public final String m_Xml;

        Voucher(String serial, String asset, String units, double quantity, double base, int generation, String xml) {
            m_Serial = serial;
            m_Asset = asset;
            m_Units = units;
            m_Quantity = quantity;
            m_Base = base;
            m_Generation = generation;
            m_Xml = xml;
        }

        /** the text with a file name, as in voucher lists */
        public String toXML(String fname) {
            return "<voucher filename=\"" + fname + "\">" + m_Xml.substring("<voucher>".length());
        }
    }

    /** one DHT record: an envelope to the recipient */
    public static final class Record {
        public final int m_Id;
        public final String m_Text;
        public boolean m_Marked;

        Record(int id, String text) {
            m_Id = id;
            m_Text = text;
        }
    }

    private static final SecureRandom M_Random = new SecureRandom();

    private final Element m_Config;
    private final String m_Domain;
    private final String m_Issuer;
    private final int m_Port;
    private final KeyPair m_Publisher;
    private final String m_SerialBase = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
    private long m_NextSerial = 1;
    private int m_NextRecord = 1;

    private final LinkedHashMap<String, Wallet> m_Wallets = new LinkedHashMap<String, Wallet>();
    private final HashMap<String, Folder> m_Folders = new HashMap<String, Folder>();
    /** serial -> every voucher issued and not spent */
    private final HashMap<String, Voucher> m_LiveVouchers = new HashMap<String, Voucher>();
    /** serials of every token issued and not spent */
    private final HashSet<String> m_LiveTokens = new HashSet<String>();
    /** recipient hash -> DHT records */
    private final HashMap<String, ArrayList<Record>> m_Records = new HashMap<String, ArrayList<Record>>();
    /** market and exchange id -> keys */
    private final HashMap<String, KeyPair> m_Keys = new HashMap<String, KeyPair>();

    public Network(File networkXml, int port) throws Exception {
        m_Config = new SAXReader().read(networkXml).getRootElement();
        m_Domain = m_Config.attributeValue("domain", "ofs.localhost");
        m_Issuer = m_Config.attributeValue("issuer", "VSPUB").toUpperCase();
        m_Port = port;
        m_Publisher = newKeys();
        for (Element w : m_Config.element("wallets").elements("wallet")) {
            Wallet wallet = new Wallet(w.attributeValue("number"), w.attributeValue("passphrase"),
              newKeys(), newCap(), newCap());
            m_Wallets.put(wallet.m_Number, wallet);
            m_Folders.put(wallet.m_SafeIndex, new Folder(newCap(), wallet));
            m_Folders.put(wallet.m_ReceiptIndex, new Folder(newCap(), wallet));
            for (Element v : w.elements("voucher")) {
                storeVoucher(wallet, issueVoucher(v.attributeValue("asset"), v.attributeValue("units"),
                  Double.parseDouble(v.attributeValue("quantity")),
                  Integer.parseInt(v.attributeValue("days")), 1));
            }
            for (Element t : w.elements("tokens")) {
                for (int i = Integer.parseInt(t.attributeValue("count")); i > 0; i--) {
                    getSafe(wallet).m_Tokens.add(issueToken());
                }
            }
        }
        for (Element e : getMarkets()) {
            m_Keys.put(e.attributeValue("id"), newKeys());
        }
        for (Element e : getExchanges()) {
            m_Keys.put(e.attributeValue("id"), newKeys());
        }
    }

    public static KeyPair newKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, M_Random);
        return kpg.generateKeyPair();
    }

    /** random hex string (folder indexes and caps) */
    public static String newCap() {
        byte[] b = new byte[16];
        M_Random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    /** base64 X.509 form of a public key */
    public static String b64(PublicKey key) {
        return StringUtils.encodeBase64(key.getEncoded());
    }

    public String getDomain() {
        return m_Domain;
    }

    public int getPort() {
        return m_Port;
    }

    /** host the DHT, SDS and PKS nodes of the login secrets name */
    public String getHost() {
        return m_Config.attributeValue("host", "localhost");
    }

    public KeyPair getPublisherKeys() {
        return m_Publisher;
    }

    /** the network.xml element of that name (prices, assets, ...) */
    public Element getConfig(String name) {
        return m_Config.element(name);
    }

    public List<Element> getMarkets() {
        Element m = m_Config.element("markets");
        return m == null ? new ArrayList<Element>() : m.elements("market");
    }

    public List<Element> getExchanges() {
        Element m = m_Config.element("exchanges");
        return m == null ? new ArrayList<Element>() : m.elements("exchange");
    }

    public KeyPair getMarketKeys(String id) {
        return m_Keys.get(id);
    }

    public Wallet getWallet(String number) {
        return number == null ? null : m_Wallets.get(number);
    }

    public Wallet getWalletByJid(String jid) {
        for (Wallet w : m_Wallets.values()) {
            if (jid != null && jid.equals(w.m_Jid)) {
                return w;
            }
        }
        return null;
    }

    /** public key of a wallet, market or exchange id; null if unknown */
    public PublicKey getPublicKey(String id) {
        Wallet w = getWallet(id);
        if (w != null) {
            return w.m_Keys.getPublic();
        }
        KeyPair kp = id == null ? null : m_Keys.get(id);
        return kp == null ? null : kp.getPublic();
    }

    /** folder by index when the cap matches, else null */
    public Folder getFolder(String index, String cap) {
        Folder f = index == null ? null : m_Folders.get(index);
        return (f == null || !f.m_Cap.equals(cap)) ? null : f;
    }

    public Folder getSafe(Wallet w) {
        return m_Folders.get(w.m_SafeIndex);
    }

    public Folder getReceiptFolder(Wallet w) {
        return m_Folders.get(w.m_ReceiptIndex);
    }

    /** next number for payments, receipts and DHT records */
    public int nextId() {
        return m_NextRecord++;
    }

    /** the stand-in's own asset data (network.xml): the unit of an asset, its base unit if units is null */
    private Element getUnit(String asset, String units) {
        for (Element a : m_Config.element("assets").elements("asset")) {
            String name = units != null ? units : a.attributeValue("baseUnits");
            for (Element u : a.elements("unit")) {
                if (a.attributeValue("name").equalsIgnoreCase(asset) && u.attributeValue("name").equalsIgnoreCase(name)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** base units of an asset (upper case), null if unknown */
    public String getBaseUnits(String asset) {
        Element u = getUnit(asset, null);
        return u == null ? null : u.attributeValue("name").toUpperCase();
    }

    /** base64 SHA1withRSA signature of a text with the publisher key */
    private String sign(String text) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(m_Publisher.getPrivate());
        sig.update(text.getBytes(StandardCharsets.UTF_8));
        return StringUtils.encodeBase64(sig.sign());
    }

    /**
     * Issues a voucher signed by the publisher key: quantity (rounded to 4 places) of units,
     * expiring after days (negative = already expired). It becomes live until spent.
     */
    public Voucher issueVoucher(String asset, String units, double quantity, int days, int generation)
      throws Exception {
        Element unit = getUnit(asset, units);
        if (unit == null) {
            throw new Exception("unknown units " + units + " of " + asset);
        }
        double q = Math.round(quantity * 10000.0) / 10000.0;
        String serial = m_SerialBase + "-" + (m_NextSerial++);
        SimpleDateFormat sdf = new SimpleDateFormat(XMLVoucher.M_DateFmt, Locale.US);
        String rest = "</quantity><units>" + units.toUpperCase() + "</units><asset>" + asset.toUpperCase()
          + "</asset><issuer>" + m_Issuer + "</issuer><expiry>"
          + sdf.format(new Date(System.currentTimeMillis() + days * 86400000L)) + "</expiry><generation>"
          + generation + "</generation><serial>" + serial + "</serial></details>";
        // the client checks the details with the quantity as a plain double; the text has 4 places
        String xml = "<voucher><details><quantity>" + String.format(Locale.US, "%.4f", q) + rest
          + "<signature>" + sign("<details><quantity>" + q + rest) + "</signature></voucher>";
        Voucher v = new Voucher(serial, asset.toUpperCase(), units.toUpperCase(), q,
          q / Double.parseDouble(unit.attributeValue("conversion", "1")), generation, xml);
        m_LiveVouchers.put(serial, v);
        return v;
    }

    /** re-issues a voucher's value under a new serial with a fresh expiry */
    public Voucher reissue(Voucher old, double quantity) throws Exception {
        return issueVoucher(old.m_Asset, old.m_Units, quantity, defaultDays(), old.m_Generation + 1);
    }

    /** days of validity of newly issued vouchers */
    public int defaultDays() {
        return Integer.parseInt(getSetting("voucherDays", "180"));
    }

    /** an attribute of network.xml's root element */
    public String getSetting(String name, String def) {
        return m_Config.attributeValue(name, def);
    }

    /** the live voucher a <voucher> element holds, unaltered; null if unknown, spent or altered */
    public Voucher getLive(Element v) {
        Element d = v == null ? null : v.element("details");
        Voucher live = d == null ? null : m_LiveVouchers.get(d.elementTextTrim("serial"));
        return live != null && live.m_Xml.equals(v.asXML().replaceFirst(" filename=\"[^\"]*\"", "")) ? live : null;
    }

    /** takes a voucher out of circulation and out of every safe */
    public void spendVoucher(Voucher v) {
        m_LiveVouchers.remove(v.m_Serial);
        for (Folder f : m_Folders.values()) {
            f.m_Files.values().removeIf(x -> x.contains("<serial>" + v.m_Serial + "</serial>"));
        }
    }

    /** puts a voucher into the wallet's safe under a file name made from its serial */
    public void storeVoucher(Wallet w, Voucher v) {
        getSafe(w).m_Files.put("v" + v.m_Serial + ".xml", v.m_Xml);
    }

    /** issues one token, its text signed by the publisher key */
    public XMLToken issueToken() throws GeneralSecurityException {
        String data = "<serial>" + m_SerialBase + "-T" + (m_NextSerial++) + "</serial><quantity>1</quantity>"
          + "<asset>TOKEN</asset><issuer>" + m_Issuer + "</issuer>";
        XMLToken t = XMLToken.getTokenRep(EncodingUtils.buildElement("<token>" + data + "<signature>" + sign(data)
          + "</signature></token>"));
        m_LiveTokens.add(t.getSerial());
        return t;
    }

    /** true if the token is signed by the publisher, issued and not spent */
    public boolean isLiveToken(XMLToken t) {
        return t != null && m_LiveTokens.contains(t.getSerial()) && t.validateSig(m_Publisher.getPublic());
    }

    /** checks a token (signature, issued, not spent) and spends it; false if refused */
    public boolean spendToken(XMLToken t) {
        if (!isLiveToken(t) || !m_LiveTokens.remove(t.getSerial())) {
            return false;
        }
        for (Folder f : m_Folders.values()) {
            f.m_Tokens.remove(t);
        }
        return true;
    }

    /** adds a DHT record with that id for the recipient hash */
    public void addRecord(String recipientHash, int id, String text) {
        m_Records.computeIfAbsent(recipientHash, k -> new ArrayList<Record>()).add(new Record(id, text));
    }

    public ArrayList<Record> getRecords(String recipientHash) {
        return m_Records.computeIfAbsent(recipientHash, k -> new ArrayList<Record>());
    }

    /** the wallet whose number hashes to recipientHash, or null */
    public Wallet getWalletByHash(String recipientHash) {
        for (Wallet w : m_Wallets.values()) {
            if (EncodingUtils.sha256Hex(w.m_Number).equals(recipientHash)) {
                return w;
            }
        }
        return null;
    }

    /**
     * The market's (or any) wallet pays another wallet from the vouchers in its safe, as
     * REQ_payment does but without a token. Returns the payment id.
     */
    public int pay(String fromWallet, String toWallet, double amount, String asset, String memo)
      throws StubError {
        Wallet payer = getWallet(fromWallet);
        if (payer == null) {
            throw new StubError(404, "unknown paying wallet " + fromWallet, "REP_validation");
        }
        ArrayList<Voucher> inputs = new ArrayList<Voucher>();
        double sum = 0.0;
        for (String xml : new ArrayList<String>(getSafe(payer).m_Files.values())) {
            Voucher v = getLive(EncodingUtils.buildElement(xml));
            if (sum < amount && v != null && v.m_Asset.equalsIgnoreCase(asset)) {
                inputs.add(v);
                sum += v.m_Base;
            }
        }
        ArrayList<Voucher> change = new ArrayList<Voucher>();
        return transfer(payer, toWallet, amount, asset, memo, inputs, change);
    }

    /**
     * Moves amount (base units of asset) from the input vouchers to the payee: spends the inputs,
     * issues the payee's vouchers into a DHT payment record (envelope to the payee), issues the
     * change into the payer's safe (and into change), and files the pending payment in the
     * payer's safe. Returns the payment id, shared by the record, the pending payment and the
     * receipt the payee sends back.
     */
    public int transfer(Wallet payer, String payeeNumber, double amount, String asset, String memo,
      List<Voucher> inputs, List<Voucher> change) throws StubError {
        final String op = "REP_validation";
        Wallet payee = getWallet(payeeNumber);
        if (payee == null || payee.m_Closed) {
            throw new StubError(404, "unknown payee wallet " + payeeNumber, op);
        }
        String base = getBaseUnits(asset);
        if (base == null || !(amount >= 0.00005)) {
            throw new StubError(400, "bad amount or asset: " + amount + " " + asset, op);
        }
        double sum = 0.0;
        for (Voucher v : inputs) {
            if (!v.m_Asset.equalsIgnoreCase(asset)) {
                throw new StubError(409, "voucher " + v.m_Serial + " is not " + asset, op);
            }
            sum += v.m_Base;
        }
        if (sum + 0.00005 < amount) {
            throw new StubError(402, "vouchers hold " + sum + " " + base + ", less than " + amount, op);
        }
        try {
            for (Voucher v : inputs) {
                spendVoucher(v);
            }
            Voucher paid = issueVoucher(asset, base, amount, defaultDays(), 1);
            if (sum - amount >= 0.00005) {
                Voucher rest = issueVoucher(asset, base, sum - amount, defaultDays(), 1);
                storeVoucher(payer, rest);
                change.add(rest);
            }
            int id = nextId();
            String date = new SimpleDateFormat(XMLVoucher.M_DateFmt, Locale.US).format(new Date());
            String fields = "<from>" + payer.m_Number + "</from><to>" + payee.m_Number + "</to><amount>"
              + amount + "</amount><asset>" + StubHandler.esc(asset) + "</asset><memo>" + StubHandler.esc(memo)
              + "</memo><date>" + date + "</date>";
            String record = "<payment id=\"" + id + "\">" + fields + "<voucherList>"
              + paid.toXML("v" + paid.m_Serial + ".xml") + "</voucherList></payment>";
            addRecord(EncodingUtils.sha256Hex(payee.m_Number), id,
              EncodingUtils.getBase64PubkeyEnc(record, payee.m_Keys.getPublic()));
            getSafe(payer).m_Records.put(String.valueOf(id), "<payment id=\"" + id + "\">" + fields + "</payment>");
            return id;
        } catch (StubError se) {
            throw se;
        } catch (Exception e) {
            throw new StubError(500, "payment failed: " + e, op);
        }
    }
}
