/*
 * Carries the fields of an outgoing client request (order queries, order placement and
 * cancellation, wallet transfers, series exchange, rollover and redemption) and turns them into
 * the text that is signed. Callers set the opcode and the fields that opcode needs. buildSigData
 * then writes the opcode and those fields, in a fixed order per opcode, into m_ClientBlockXML, and
 * signXML signs that text with RSA over SHA-1 and stores the Base64 result through setSignature.
 * Opcode, session, quantity and the login fields come from SVMClientBlock and share this state.
 * Setters with a fixed vocabulary log bad input and keep the old value, while the numeric setters
 * ignore non-positive values without a log.
 */
package org.alrinex.client;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.util.Base64;

// PUBLIC:
// Generate the XML f/ an outgoing message
// Digitally sign those client block data if necessary

public final class SSMClientBlock extends SVMClientBlock {
    // Outgoing fields
    public String getCategory() { 
        return m_Category;
    }
    public boolean getOwn() {
        return m_Own;
    }
    public String getSortBy() {
        return m_SortBy;
    }
    public int getLimit() {
        return m_Limit;
    }
    public int getOrderId() {
        return m_OrderId;
    }
    public String getType() {
        return m_Type;
    }
    public float getPrice() {
        return m_Price;
    }
    public Date getExpiry() {
        return m_Expiry;
    }
    public boolean getPartial() {
        return m_Partial;
    }
    public String getOrderList() {
        return m_OrderList;
    }
    @Override
    public int getTransId() {
        return m_TransId;
    }
    public String getDestSeries() {
        return m_DestSeries;
    }

    /**
     * Only ids starting with "SS-" are kept; anything else, null included, is logged and the old
     * id stays.
     */
    @Override
    public void setSeriesId(String sId) {
        if (sId != null && sId.startsWith("SS-")) {
            m_SeriesId = new String(sId);
        }
        else {
            Log.error("Unrecognized series, " + sId);
        }
    }
    public void setCategory(String cat) {
        if (cat != null && (cat.equals("bid") || cat.equals("ask"))) {
            m_Category = new String(cat);
        }
        else {
            Log.error("Illegal order category, " + cat);
        }
    }
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1" sets
     * false.
     */
    public void setOwn(String own) {
        m_Own = Boolean.parseBoolean(own.toLowerCase());
    }
    /**
     * The match is case-sensitive, so "Date" is rejected and logged and the default "date" stays.
     */
    public void setSortBy(String by) {
        if (by != null && (by.equals("date") || by.equals("size") || by.equals("price"))) {
            m_SortBy = by.toLowerCase();
        }
        else {
            Log.error("Illegal order sort criteria, " + by);
        }
    }
    /**
     * Zero or negative limits are ignored without a log, leaving the default of 10.
     */
    public void setLimit(int lim) {
        if (lim > 0) {
            m_Limit = new Integer(lim);
        }
    }
    public void setOrderId(int oId) {
        if (oId > 0) {
            m_OrderId = new Integer(oId);
        }
    }
    /**
     * Only "market" and "limit" pass; the default "" stays until one of them is set.
     */
    public void setType(String type) {
        if (type != null && (type.equals("market") || type.equals("limit"))) {
            m_Type = type.toLowerCase();
        }
        else {
            Log.error("Illegal order type, " + type);
        }
    }
    public void setPrice(float price) {
        if (price > 0) {
            m_Price = new Float(price);
        }
    }
    /**
     * Takes epoch milliseconds; 0 or less is ignored, leaving the expiry null, which buildSigData
     * writes as an empty expiry element.
     */
    public void setExpiry(long date) {
        if (date > 0) {
            m_Expiry = new Date(date);
        }
    }
    public void setPartial(String partial) {
        m_Partial = Boolean.parseBoolean(partial.toLowerCase());
    }
    public void setOrderList(String list) {
        if (list != null && !list.isEmpty()) {
            m_OrderList = new String(list);
        }
    }
    @Override
    public void setTransId(int tId) {
        if (tId > 0) {
            m_TransId = new Integer(tId);
        }
    }
    /**
     * Accepts both "SS-" and "SB-" prefixes, wider than setSeriesId, which takes only "SS-".
     */
    public void setDestSeries(String dest) {
        if (dest != null && (dest.startsWith("SS-") ||
                dest.startsWith("SB-"))) {
            m_DestSeries = new String(dest);
        }
        else {
            Log.error("Unrecognized destination series, " + dest);
        }
    }

    /**
     * Defaults give every tag a printable value; m_Expiry stays null, which buildSigData handles,
     * and m_DestSeries starts at "" from its initializer.
     */
    public SSMClientBlock() {
        super();
        m_OrderList = "";
        m_Type = "";
        m_Category = "";
        m_SortBy = "date";
        m_Own = new Boolean(false);
        m_Limit = new Integer(10);
        m_OrderId = new Integer(0);
        m_Price = new Float(0.0);
        m_Partial = new Boolean(false);
        m_TransId = new Integer(0);
    }
    
    // PROTECTED
    @Override
    protected void buildSigData() {
        // Formats amounts with exactly four decimals, a US decimal point and grouping size 0,
        // which means no separators: 1234.5 prints as 1234.5000 whatever the default locale.
        DecimalFormat df = (DecimalFormat)
                NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);
        StringBuilder sigData = new StringBuilder(1024);
        // The signature covers these exact characters, so the opcode must come first and each
        // branch must keep its tag order and formatting; swapping two appends changes the signed
        // text.
        sigData.append("<opcode>" + m_Opcode + "</opcode>");
        
        // Prepare to sign the XML
        if (m_Opcode.equalsIgnoreCase("REQ_create_acct1")) {
            sigData.append("<walletId>" + m_WalletId + "</walletId>");
            sigData.append("<PIN>" + m_PIN + "</PIN>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_create_acct2") ||
                 m_Opcode.equalsIgnoreCase("REQ_login_phase2")) {
            // Account creation step 2 and login phase 2 sign the same three fields.
            sigData.append("<acctHash>" + m_AcctHash + "</acctHash>");
            sigData.append("<JID>" + m_JID + "</JID>");
            sigData.append("<challengeReply>" + m_ChallengeReply);
            sigData.append("</challengeReply>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_login_phase1")) {
            sigData.append("<acctHash>" + m_AcctHash + "</acctHash>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_logout") ||
                 m_Opcode.equalsIgnoreCase("REQ_get_balances")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_get_open_orders")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
            sigData.append("<category>" + m_Category + "</category>");
            sigData.append("<own>" + m_Own + "</own>");
            sigData.append("<sortBy>" + m_SortBy + "</sortBy>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_get_hist_orders")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
            sigData.append("<own>" + m_Own + "</own>");
            sigData.append("<sortBy>" + m_SortBy + "</sortBy>");
            sigData.append("<limit>" + m_Limit + "</limit>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_ticker_subscribe")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_accept_order")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<orderId>" + m_OrderId + "</orderId>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_place_order")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<category>" + m_Category + "</category>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()));
            sigData.append("</quantity>");
            sigData.append("<type>" + m_Type + "</type>");
            // The float price widens to double before formatting, and the four-digit rounding
            // hides the widening error: 0.1f becomes 0.10000000149…, printed as 0.1000.
            sigData.append("<price>" + df.format(m_Price.doubleValue()) + "</price>");
            // An unset expiry still yields an empty element, so the tag list for this opcode has
            // the same shape either way.
            if (m_Expiry != null) {
                sigData.append("<expiry>" + m_Expiry.getTime() + "</expiry>");
            } else {
                sigData.append("<expiry></expiry>");
            }
            sigData.append("<partial>" + m_Partial + "</partial>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_cancel_order")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            // The order list is written verbatim; if it was never set it is "", giving an empty
            // element.
            sigData.append("<orderIds>" + m_OrderList + "</orderIds>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_wallet_xfer")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<direction>" + m_Direction + "</direction>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()));
            sigData.append("</quantity>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_confirm_xfer")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<transId>" + m_TransId + "</transId>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_series_exchange")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()));
            sigData.append("</quantity>");
            sigData.append("<destSeries>" + m_DestSeries + "</destSeries>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_rollover")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()));
            sigData.append("</quantity>");
        }
        else if (m_Opcode.equalsIgnoreCase("REQ_redeem")) {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<orderId>" + m_OrderId + "</orderId>");
        }
        else {
            Log.error(m_Opcode + " not recognized");
        }
        m_ClientBlockXML = sigData.toString();
    }
    
    /**
     * Needs buildSigData to have filled m_ClientBlockXML first; an empty one returns false. The
     * listed account, login, balance and query opcodes return true without using the key or
     * setting a signature; every other opcode is signed.
     */
    @Override
    public boolean signXML(PrivateKey privKey) {
        if (m_ClientBlockXML.isEmpty()) {
            Log.error("No client block XML to sign");
            return false;
        }
        
        // these requests go unsigned
        if (m_Opcode.equalsIgnoreCase("REQ_create_acct1") ||
                m_Opcode.equalsIgnoreCase("REQ_create_acct2") ||
                m_Opcode.equalsIgnoreCase("REQ_login_phase1") ||
                m_Opcode.equalsIgnoreCase("REQ_login_phase2") ||
                m_Opcode.equalsIgnoreCase("REQ_logout") ||
                m_Opcode.equalsIgnoreCase("REQ_get_balances") ||
                m_Opcode.equalsIgnoreCase("REQ_get_open_orders") ||
                m_Opcode.equalsIgnoreCase("REQ_get_hist_orders") ||
                m_Opcode.equalsIgnoreCase("REQ_ticker_subscribe")) {
            return true;
        }
        
        Signature vSig = null;
        byte sig[] = null;
        try {
            // The platform default charset turns the text into bytes, and the three checked
            // exceptions are only logged, leaving sig null.
            vSig = Signature.getInstance("SHA1withRSA");
            vSig.initSign(privKey);
            vSig.update(m_ClientBlockXML.getBytes());
            sig = vSig.sign();
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("No such sig algorithm", nsae);
        } catch (InvalidKeyException ike) {
            Log.error("Invalid pubkey for signature validation", ike);
        } catch (SignatureException se) {
            Log.error("Unable to validate client signature", se);
        }
        // A failed signing returns false and leaves any earlier signature untouched.
        if (sig == null) {
            return false;
        }
        // DONT_BREAK_LINES keeps the Base64 text on one line.
        setSignature(Base64.encodeBytes(sig, Base64.DONT_BREAK_LINES));
        return true;
    }
    
    // Outgoing members
    private String m_Category;
    private Boolean m_Own;
    private String m_SortBy;
    private Integer m_Limit;
    private Integer m_OrderId;
    private String m_Type;
    private Float m_Price;
    /**
     * No default is set, so null here means no expiry.
     */
    private Date m_Expiry;
    private Boolean m_Partial;
    private String m_OrderList;
    private Integer m_TransId;
    /**
     * Starts at "" so REQ_series_exchange writes an empty destSeries element when no valid
     * destination was set.
     */
    private String m_DestSeries = "";
  
}
