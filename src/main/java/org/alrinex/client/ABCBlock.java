/*
 * Holds the ABC market's five signed reply kinds and converts each between the market's XML and
 * typed fields. parseBlock takes an <svmBlock> document and passes errors and any other opcode to
 * SVMBlock. For the five kinds it fills the balance and stats values, or appends tranche, policy
 * and order objects to the lists the getters expose. getXML rebuilds the text for the same opcode
 * from those fields, in a fixed element order and number format, so the output depends only on the
 * fields and not on how the reply spelled its numbers. M_Opcodes decides which class handles each
 * direction.
 */
package org.alrinex.client;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * ABCBlock extends SVMBlock with the ABC market's replies: REP_balances, REP_tranches, REP_stats,
 * REP_acct_config (the account's discount policies) and REP_orders (its IB orders).  They are all
 * signed by the market over getXML(); the generic replies are SVMBlock's.
 */
public final class ABCBlock extends SVMBlock {
    /**
     * The opcodes this class handles itself; parseBlock and getXML defer to SVMBlock for any
     * opcode not in this list, including a null one.
     */
    private static final List<String> M_Opcodes = Arrays.asList("REP_balances", "REP_tranches",
            "REP_stats", "REP_acct_config", "REP_orders");

    private double m_AccountBTC;
    private double m_AvailSBC;
    private double m_AccountIB;
    private int m_BettorId;
    private int m_BettorCount;
    private byte m_TossRate;
    private long m_NextToss;
    private int m_TossSeconds;
    private double m_IBRatio;
    /**
     * These lists are filled only by parseBlock, which appends to them; nothing here clears them,
     * so a second REP_tranches parse adds its tranches after the first ones.
     */
    private ArrayList<ABCTranche> m_Tranches = new ArrayList<>();
    private ArrayList<DiscountPolicy> m_Policies = new ArrayList<>();
    private ArrayList<IBOrder> m_Orders = new ArrayList<>();

    public ABCBlock(boolean isErr) {
        super(isErr);
    }

    public ABCBlock() {
        this(false);
    }

    public double getAccountBTC() {
        return m_AccountBTC;
    }
    public double getAvailSBC() {
        return m_AvailSBC;
    }
    public double getAccountIB() {
        return m_AccountIB;
    }
    public int getBettorId() {
        return m_BettorId;
    }
    public int getBettorCount() {
        return m_BettorCount;
    }
    public byte getTossRate() {
        return m_TossRate;
    }
    /** Time of the next toss, epoch milliseconds. */
    public long getNextToss() {
        return m_NextToss;
    }
    /** Seconds left until the next toss. */
    public int getTossSeconds() {
        return m_TossSeconds;
    }
    public double getIBRatio() {
        return m_IBRatio;
    }
    /**
     * Returns the live list rather than a copy, so a caller's changes show up in getXML.
     */
    public ArrayList<ABCTranche> getTranches() {
        return m_Tranches;
    }
    public ArrayList<DiscountPolicy> getPolicies() {
        return m_Policies;
    }
    public ArrayList<IBOrder> getOrders() {
        return m_Orders;
    }

    public void setBalances(double btc, double availSBC, double ib, int bettorId) {
        m_AccountBTC = btc;
        m_AvailSBC = availSBC;
        m_AccountIB = ib;
        m_BettorId = bettorId;
    }
    public void setStats(int bettors, byte tossRate, long nextToss, int tossSeconds, double ibRatio) {
        m_BettorCount = bettors;
        m_TossRate = tossRate;
        m_NextToss = nextToss;
        m_TossSeconds = tossSeconds;
        m_IBRatio = ibRatio;
    }

    @Override
    public boolean parseBlock(String svmBlock) {
        // Only text that starts exactly with <svmBlock> is parsed here; leading whitespace or an
        // XML declaration gives null, and the block then falls through to SVMBlock.
        Element abcElt = (svmBlock == null || !svmBlock.startsWith("<svmBlock>")) ? null
                : EncodingUtils.buildElement(svmBlock);
        // errors and the generic replies are parsed as SVM blocks
        if (abcElt == null || m_IsError || abcElt.element("errcode") != null
                || !M_Opcodes.contains(abcElt.elementTextTrim("opcode"))) {
            return super.parseBlock(svmBlock);
        }
        // elementTextTrim gives null for a missing element, but the contains check above already
        // sent that case to SVMBlock, so the opcode here is one of the five.
        String opcode = abcElt.elementTextTrim("opcode");
        setOpcode(opcode);
        setSignature(abcElt.elementTextTrim("signature"));
        // A reply with an empty signature is rejected before any payload field is read, leaving
        // the balances, stats and lists untouched.
        if (getSignature().isEmpty()) {
            Log.error("Missing signature for " + opcode);
            return false;
        }
        try {
            if (opcode.equals("REP_balances")) {
                // Doubles use the untrimmed text because Double.parseDouble skips surrounding
                // whitespace itself, while Integer.parseInt does not. A missing element gives
                // null, which parseDouble rejects with NullPointerException and parseInt with
                // NumberFormatException; the catch below handles both.
                setBalances(Double.parseDouble(abcElt.elementText("btc")), Double.parseDouble(abcElt.elementText("availSBC")),
                        Double.parseDouble(abcElt.elementText("ib")), Integer.parseInt(abcElt.elementTextTrim("bettorId")));
            } else if (opcode.equals("REP_stats")) {
                // tossRate must fit a byte: "127" parses, but "128" throws NumberFormatException
                // and the whole reply is rejected.
                setStats(Integer.parseInt(abcElt.elementTextTrim("bettors")), Byte.parseByte(abcElt.elementTextTrim("tossRate")),
                        Long.parseLong(abcElt.elementTextTrim("nextToss")), Integer.parseInt(abcElt.elementTextTrim("tossSeconds")),
                        Double.parseDouble(abcElt.elementText("ibRatio")));
            } else if (opcode.equals("REP_tranches")) {
                for (Element tElt : abcElt.elements("tranche")) {
                    ABCTranche tra = new ABCTranche();
                    tra.setTrancheId(Integer.parseInt(tElt.attributeValue("id")));
                    tra.setBTCStart(Double.parseDouble(tElt.elementText("btcStart")));
                    tra.setBTCChipBalance(Double.parseDouble(tElt.elementText("btc")));
                    tra.setIBBalance(Double.parseDouble(tElt.elementText("ib")));
                    // Boolean.parseBoolean never throws: only "true", in any case, gives true, so
                    // a missing or misspelled flag reads as false.
                    tra.setActive(Boolean.parseBoolean(tElt.elementTextTrim("active")));
                    tra.setIteration(Byte.parseByte(tElt.elementTextTrim("iteration")));
                    tra.setBetIncrement(Double.parseDouble(tElt.elementText("increment")));
                    tra.setLossCount(Byte.parseByte(tElt.elementTextTrim("losses")));
                    tra.setOrderId(Integer.parseInt(tElt.elementTextTrim("orderId")));
                    tra.setSubsidized(Boolean.parseBoolean(tElt.elementTextTrim("subsidized")));
                    // If a later tranche fails to parse, the earlier ones stay in the list even
                    // though parseBlock returns false.
                    m_Tranches.add(tra);
                }
            } else if (opcode.equals("REP_acct_config")) {
                for (Element pElt : abcElt.elements("policy")) {
                    // The element's text is the policy specification; a null from genPolicy aborts
                    // the reply, but policies added before it remain.
                    DiscountPolicy pol = DiscountPolicy.genPolicy(Short.parseShort(pElt.attributeValue("id")),
                            pElt.attributeValue("type"), pElt.attributeValue("name"), pElt.getText());
                    if (pol == null) {
                        Log.error("Bad discount policy in " + opcode);
                        return false;
                    }
                    m_Policies.add(pol);
                }
            } else {
                // This branch is reached only for REP_orders, since the check at the top admits
                // just the five listed opcodes.
                for (Element oElt : abcElt.elements("order")) {
                    IBOrder ord = new IBOrder();
                    ord.setOrderId(Integer.parseInt(oElt.attributeValue("id")));
                    ord.setTrancheId(Integer.parseInt(oElt.attributeValue("tranche")));
                    ord.setOrderType(oElt.attributeValue("type"));
                    ord.setEntryToss(Integer.parseInt(oElt.attributeValue("toss")));
                    ord.setAge(Byte.parseByte(oElt.attributeValue("age")));
                    // The order carries a bare policy holding only its id, which is all getXML
                    // needs to write the policy attribute back.
                    DiscountPolicy pol = new DiscountPolicy();
                    pol.setPolicyId(Short.parseShort(oElt.attributeValue("policy")));
                    ord.setPolicy(pol);
                    ord.setQuantity(Double.parseDouble(oElt.getText()));
                    m_Orders.add(ord);
                }
            }
        } catch (NumberFormatException | NullPointerException e) {
            Log.error("Bad or missing value in " + opcode, e);
            return false;
        }
        return true;
    }

    @Override
    public String getXML() {
        // Same split as parseBlock: error blocks and opcodes outside M_Opcodes are written by
        // SVMBlock.
        if (m_IsError || !M_Opcodes.contains(m_Opcode)) {
            return super.getXML();
        }
        // The US locale, exactly four decimals and a grouping size of 0 fix the number text,
        // whatever the default locale. For example, 1234.5 is written as 1234.5000, with a dot and
        // no thousands separator.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);
        StringBuilder xml = new StringBuilder(2048);
        // Only the opcode and payload elements are written; no svmBlock wrapper or signature
        // element is added here.
        xml.append("<opcode>" + m_Opcode + "</opcode>");
        if (m_Opcode.equals("REP_balances")) {
            xml.append("<btc>" + df.format(m_AccountBTC) + "</btc>");
            xml.append("<availSBC>" + df.format(m_AvailSBC) + "</availSBC>");
            xml.append("<ib>" + df.format(m_AccountIB) + "</ib>");
            xml.append("<bettorId>" + m_BettorId + "</bettorId>");
        } else if (m_Opcode.equals("REP_stats")) {
            xml.append("<bettors>" + m_BettorCount + "</bettors>");
            xml.append("<tossRate>" + m_TossRate + "</tossRate>");
            xml.append("<nextToss>" + m_NextToss + "</nextToss>");
            xml.append("<tossSeconds>" + m_TossSeconds + "</tossSeconds>");
            xml.append("<ibRatio>" + df.format(m_IBRatio) + "</ibRatio>");
        } else if (m_Opcode.equals("REP_tranches")) {
            for (ABCTranche tra : m_Tranches) {
                xml.append("<tranche id=\"" + tra.getTrancheId() + "\">");
                xml.append("<btcStart>" + df.format(tra.getBTCStart()) + "</btcStart>");
                xml.append("<btc>" + df.format(tra.getBTCChipBalance()) + "</btc>");
                xml.append("<ib>" + df.format(tra.getIBBalance()) + "</ib>");
                // Booleans are written as true or false, which parseBlock reads back with
                // Boolean.parseBoolean.
                xml.append("<active>" + tra.isActive() + "</active>");
                xml.append("<iteration>" + tra.getIteration() + "</iteration>");
                xml.append("<increment>" + df.format(tra.getBetIncrement()) + "</increment>");
                xml.append("<losses>" + tra.getLossCount() + "</losses>");
                xml.append("<orderId>" + tra.getOrderId() + "</orderId>");
                xml.append("<subsidized>" + tra.isSubsidized() + "</subsidized>");
                xml.append("</tranche>");
            }
        } else if (m_Opcode.equals("REP_acct_config")) {
            for (DiscountPolicy pol : m_Policies) {
                // The name and specification pass through ABCClientBlock.esc so that &, <, > and
                // quotes typed by the user cannot break the element; the id and type are written
                // as they are.
                xml.append("<policy id=\"" + pol.getPolicyId() + "\" type=\"" + pol.getType() + "\" name=\""
                        + ABCClientBlock.esc(pol.getName()) + "\">" + ABCClientBlock.esc(pol.getSpecification()) + "</policy>");
            }
        } else {
            for (IBOrder ord : m_Orders) {
                // Each order needs a non-null policy here; orders built by parseBlock always have
                // one attached.
                xml.append("<order id=\"" + ord.getOrderId() + "\" tranche=\"" + ord.getTrancheId() + "\" type=\""
                        + ord.getOrderType() + "\" toss=\"" + ord.getEntryToss() + "\" age=\"" + ord.getAge()
                        + "\" policy=\"" + ord.getPolicy().getPolicyId() + "\">" + df.format(ord.getQuantity()) + "</order>");
            }
        }
        // The 2048 given to the StringBuilder is only an initial capacity, so longer lists of
        // tranches or orders still fit.
        return xml.toString();
    }
}
