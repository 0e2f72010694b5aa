/*
 * Holds the fields of one reply transaction and converts it between its XML text and these fields.
 * parseBlock checks the <svmBlock> prefix and reads the opcode and error elements. It then picks a
 * branch by opcode, copies that reply's required elements into the fields through the setters, and
 * returns false at the first missing one. getXML walks the same opcodes to write the stored fields
 * back as child elements, with numbers printed to a fixed count of decimals. The nested record
 * classes hold repeated entries, which the add methods gather into lists, so parsing a second
 * reply into the same instance adds to lists that are already filled.
 */
package org.alrinex.client;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;

/**
 * SSMBlock extends SVMBlock in order to contain all elements involved in
 * a Silent Security Mkt reply transaction.
 * 
 * <br><br>
 * A block can be parsed from its XML form or serialized to XML from an
 * instantiation.
 */

public final class SSMBlock extends SVMBlock {
    /**
     * One dated lot of a series holding, as carried in <quanta> elements. This is an inner
     * (non-static) class, so code outside SSMBlock needs an enclosing instance to create one, as
     * in block.new Quanta().
     */
    public class Quanta {
        public int m_Id;
        public double m_Quantity;
        /**
         * Both dates travel as milliseconds since the epoch: parseBlock reads them with
         * Long.parseLong and getXML writes getTime(), so the value round-trips exactly.
         */
        public Date m_Established;
        public Date m_Maturity;
    }
    
    /**
     * One <balance> entry: the series Id from its attribute, its quanta lots in document order,
     * and four per-series figures that getXML prints with two decimals.
     */
    public class SeriesBalance {
        public String m_SeriesId;
        /**
         * The 100 is only the starting capacity; the list grows past it as quanta are added.
         */
        public ArrayList<Quanta> m_BalanceQuanta = new ArrayList<>(100);
        public float m_GrowthRate;
        public float m_Cost;
        public float m_TopUp;
        public float m_Reserve;
    }
    
    /**
     * One <order> entry of an REP_open_orders reply, keyed by its orderId attribute.
     */
    public class OpenOrder {
        public int m_OrderId;
        public double m_Quantity;
        public float m_Price;
        public String m_Type;
        public boolean m_Partial;
        /**
         * Optional on input: it stays null when the <market> element is absent, and getXML then
         * leaves the element out.
         */
        public String m_Market;
    }
    
    /**
     * One <order> entry of an REP_hist_orders reply, keyed by its sequence attribute rather than
     * an order Id.
     */
    public class HistOrder {
        public int m_Sequence;
        public double m_Quantity;
        public float m_Price;
        public Date m_Cleared;
        /**
         * Kept as the trimmed element text, with no splitting into separate Ids.
         */
        public String m_OrderIds;
        public String m_Market;
    }
    
    /**
     * Filled by addBalance during REP_balances parsing and read back by getXML for that opcode.
     */
    private ArrayList<SeriesBalance> m_Balances = new ArrayList<>(7);
    /**
     * Single lot reported by order, transfer, exchange and rollover replies; it stays null until
     * setQuanta accepts one.
     */
    private Quanta m_Quanta;
    /**
     * Filled by addOpenOrder while parsing REP_open_orders.
     */
    private ArrayList<OpenOrder> m_OpenOrders = new ArrayList<>(100);
    /**
     * Filled by addHistOrder while parsing REP_hist_orders.
     */
    private ArrayList<HistOrder> m_HistOrders = new ArrayList<>(1000);
    /**
     * Zero until setOrderId receives a positive value.
     */
    private int m_OrderId;
    /**
     * Zero until setQuantity receives a positive value.
     */
    private double m_Quantity;
    private float m_Price;
    /**
     * Stays zero unless a non-negative value is set; zero itself is accepted.
     */
    private float m_Fees;
    /**
     * Null until setTimestamp is given a date; the order branches of getXML call getTime on it.
     */
    private Date m_Timestamp;
    /**
     * Set only from non-negative input, so a negative S0Bal in a reply leaves the earlier value in
     * place.
     */
    private double m_S0Bal;
    /**
     * Private and assigned only in the constructor and setOrderIds, so it is never null.
     */
    private String m_OrderIds;
    /**
     * Same rule as m_OrderIds: starts empty and is replaced only by a non-empty string.
     */
    private String m_FilledOrderIds;
    /**
     * Like m_Storage, a double here, while SeriesBalance keeps its own top-up as a float.
     */
    private double m_TopUp;
    private double m_Storage;

    /**
     * Class constructor.
     * 
     * @param isErr whether the block is an error reply
     */
    public SSMBlock (boolean isErr) {
        // The error flag goes to the superclass; parseBlock and getXML read it back as m_IsError
        // to decide whether only error elements apply.
        super(isErr);
        
        // Starting both Id strings empty keeps getXML from writing the text null, because the
        // setters never replace them with null or an empty value.
        m_FilledOrderIds = "";
        m_OrderIds = "";
    }
    
    /**
     * Class constructor.
     */
    public SSMBlock () {
        // A block built without arguments is a normal, non-error reply.
        this(false);
    }
    
    /**
     * Returns a list of SeriesBalance objects, one for each series the
     * account owns.
     * 
     * @return list of SeriesBalance
     */
    public ArrayList<SeriesBalance> getBalances () {
        // Returns the internal list itself, so changes a caller makes to it show up in this block
        // and in getXML output.
        return m_Balances;
    }
    
    /**
     * Returns a list of OpenOrders objects for an account.
     * 
     * @return list of OpenOrders
     */
    public ArrayList<OpenOrder> getOpenOrders () {
        // Like getBalances, this hands out the live internal list rather than a copy.
        return m_OpenOrders;
    }
    
    /**
     * Returns the quanta reported in the reply, if any.
     * 
     * @return Quanta
     */
    public Quanta getQuanta () {
        // Null when the reply carried no quanta or setQuanta rejected the one it did carry.
        return m_Quanta;
    }
    
    /**
     * Returns a list history orders for an account.
     * 
     * @return list of HistOrder
     */
    public ArrayList<HistOrder> getHistOrders () {
        // Live internal list; entries appear in the order the <order> elements were parsed.
        return m_HistOrders;
    }
    
    /**
     * Returns the order Id of an accepted order.
     * 
     * @return order Id
     */
    public int getOrderId () {
        // Returns zero if no positive order Id has been set.
        return m_OrderId;
    }
    
    /**
     * Returns the quantity of an accepted order.
     * 
     * @return quantity
     */
    public double getQuantity () {
        // Zero unless a positive quantity was set.
        return m_Quantity;
    }
    
    /**
     * Returns the price of an accepted order.
     * 
     * @return price
     */
    public float getPrice() {
        return m_Price;
    }

    /**
     * Returns the fees incurred in the course of an order or balance transaction.
     * 
     * @return fees
     */
    public float getFees() {
        // Fees may legitimately be zero, so zero does not mean the value was never set.
        return m_Fees;
    }

    /**
     * Returns the timestamp reported by the processor.
     * 
     * @return date timestamp from processor
     */
    public Date getTimestamp() {
        // May be null for opcodes whose replies carry no timestamp.
        return m_Timestamp;
    }

    /**
     * Returns the series-0 balance reported by the processor.
     * 
     * @return series-0 balance
     */
    public double getS0Bal() {
        // Zero until a non-negative balance is set.
        return m_S0Bal;
    }

    /**
     * Returns the order Ids reported for a placed or canceled order.
     * 
     * @return order Ids
     */
    public String getOrderIds() {
        // Never null; an empty string means no Ids were reported.
        return m_OrderIds;
    }

    /**
     * Returns the order Ids that were filled by a placed order.
     * 
     * @return filled order Ids
     */
    public String getFilledOrderIds() {
        // Never null; empty when no filled Ids were reported.
        return m_FilledOrderIds;
    }

    /**
     * Returns the top-up charge.
     * 
     * @return top-up
     */
    public double getTopUp() {
        return m_TopUp;
    }

    /**
     * Returns the storage charge.
     * 
     * @return storage charge
     */
    public double getStorage() {
        return m_Storage;
    }

    /**
     * This is a utility function to accumulate a running total of series
     * balances for an account as it is being updated in this data object.
     * 
     * @param bal series balance object
     */
    public void addBalance (SeriesBalance bal) {
        // A null argument is silently skipped. Entries are appended without a duplicate check, so
        // adding the same series twice lists it twice.
        if (bal != null) {
            m_Balances.add(bal);
        }
    }

    /**
     * This is a utility function to accumulate a running total of open
     * orders for an account as it is being updated in this data object.
     * 
     * @param ord open order object
     */
    public void addOpenOrder (OpenOrder ord) {
        // Null is ignored; otherwise the order is appended, so orders keep the order in which they
        // were added.
        if (ord != null) {
            m_OpenOrders.add(ord);
        }
    }
    
    /**
     * Sets the quanta, logging an error if it is uninitialized.
     * 
     * @param quant quanta object
     */
    public void setQuanta (Quanta quant) {
        // The lot is accepted only with a non-zero Id and a strictly positive quantity. For
        // example, Id 7 with quantity 0 is rejected. Dates are not checked, although getXML calls
        // getTime on both.
        if (quant != null && quant.m_Id != 0 && quant.m_Quantity > 0.0D) {
            m_Quanta = quant;
        } else {
            // On rejection only a log entry is made; m_Quanta keeps its previous value, and
            // callers such as parseBlock carry on and still report success.
            Log.error("Unintialized balance quanta");
        }
    }

    /**
     * This utility accumulates a history for display.
     * 
     * @param hist history object
     */
    public void addHistOrder (HistOrder hist) {
        // Null is skipped; every other entry is appended in call order.
        if (hist != null) {
            m_HistOrders.add(hist);
        }
    }

    /**
     * See m_OrderId.
     * 
     * @param oId Id of the new order
     */
    public void setOrderId (int oId) {
        // Zero or negative Ids are ignored, so for input 0 the field keeps whatever it held
        // before, initially 0.
        if (oId > 0) {
            m_OrderId = oId;
        }
    }

    /**
     * See m_Quantity.
     * 
     * @param amt order quantity
     */
    public void setQuantity (double amt) {
        // Only a strictly positive amount replaces the current quantity; zero or negative input
        // changes nothing.
        if (amt > 0.0D) {
            m_Quantity = amt;
        }
    }

    /**
     * Sets the series Id.
     * 
     * @param sId name of series involved in transaction
     */
    @Override
    public void setSeriesId (String sId) {
        // Overrides the superclass setter so that only Ids starting with the exact, case-sensitive
        // prefix SS- are stored. SS-1 is accepted, while ss-1 or a blank value is ignored and
        // leaves m_SeriesId unchanged.
        if (sId != null && sId.startsWith("SS-")) {
            // Stores a distinct String object holding the same characters as the argument.
            m_SeriesId = new String(sId);
        }
    }

    /**
     * See m_Price.
     * 
     * @param price order price
     */
    public void setPrice(float price) {
        // A price must be strictly positive to be stored; 0 or a negative value is dropped without
        // a log entry.
        if (price > 0) {
            m_Price = price;
        }
    }

    /**
     * See m_Fees.
     * 
     * @param fees for the order
     */
    public void setFees(float fees) {
        // Unlike price, a fee of exactly zero is accepted; only negative values are ignored.
        if (fees >= 0) {
            m_Fees = fees;
        }
    }

    /**
     * See m_Timestamp.
     * 
     * @param tstamp timestamp from the processor
     */
    public void setTimestamp(Date tstamp) {
        // Null is ignored, leaving any earlier timestamp in place.
        if (tstamp != null) {
            m_Timestamp = tstamp;
        }
    }

    /**
     * See m_S0Bal.
     * 
     * @param bal series-0 balance
     */
    public void setS0Bal(double bal) {
        // Zero is a valid balance; negative input is ignored without a log entry.
        if (bal >= 0) {
            m_S0Bal = bal;
        }
    }

    /**
     * See m_OrderIds.
     * 
     * @param orders order Ids
     */
    public void setOrderIds(String orders) {
        // Null or empty input is ignored, so the field keeps its earlier non-empty value or the
        // constructor's empty string.
        if (orders != null && !orders.isEmpty()) {
            m_OrderIds = new String(orders);
        }
    }

    /**
     * See m_FilledOrderIds.
     * 
     * @param orders filled order Ids
     */
    public void setFilledOrderIds(String orders) {
        // Same filter as setOrderIds: an empty <filledOrderIds/> element leaves the field empty.
        if (orders != null && !orders.isEmpty()) {
            m_FilledOrderIds = new String(orders);
        }
    }

    /**
     * See getTopUp.
     * 
     * @param top the top-up charge
     */
    public void setTopUp(double top) {
        // Zero or positive charges are stored; negative ones are dropped.
        if (top >= 0) {
            m_TopUp = top;
        }
    }

    /**
     * See m_Storage.
     * 
     * @param storage the order storage charge
     */
    public void setStorage(double storage) {
        // Negative charges are ignored, so a negative value read from a reply leaves the previous
        // storage charge.
        if (storage >= 0) {
            m_Storage = storage;
        }
    }
    
    /**
     * This utility routine takes the input of a string of XML and parses
     * it into elements that are fed into this data object for easy access.
     * 
     * @param svmBlock encoded XML transaction with embedded cargo
     * @return true for successful parse
     */
    @Override
    public boolean parseBlock (String svmBlock) {
        // The prefix test is literal, so leading whitespace or an XML declaration before
        // <svmBlock> makes the parse fail.
        if (svmBlock == null || ! svmBlock.startsWith("<svmBlock>")) {
            Log.error("Missing or improper SSM block, cannot parse");
            return false;
        }
        
        // A null element means EncodingUtils could not turn the text into an element, which ends
        // the parse.
        Element ssmElt = EncodingUtils.buildElement(svmBlock);
        if (ssmElt == null) {
            Log.error("<svmBlock/> parse failure");
            return false;
        }

        // Every reply needs an opcode, because it selects which elements are required below.
        Element opElt = ssmElt.element("opcode");
        if (opElt == null) {
            Log.error("Missing svmBlock opcode");
            return false;
        }

        // The trimmed text is both stored and matched, and the branches below compare it without
        // regard to case.
        String opcode = opElt.getTextTrim();
        setOpcode(opcode);

        // Integer.parseInt throws NumberFormatException on non-numeric text, so a malformed
        // errcode ends the call with an exception rather than a false result.
        Element eCodeElt = ssmElt.element("errcode");
        if (eCodeElt != null) {
            // A normal reply may still carry an errcode; it is stored, and the absence check
            // applies only to error replies.
            setErrCode(Integer.parseInt(eCodeElt.getText()));
        } else if (m_IsError) {
            Log.error("Missing errcode for error " + opcode);
            return false;
        }

        // An error reply needs both errcode and errmsg; a normal reply takes either one only if
        // present.
        Element eMsgElt = ssmElt.element("errmsg");
        if (eMsgElt != null) {
            setErrMsg(eMsgElt.getTextTrim());
        } else if (m_IsError) {
            Log.error("Missing errmsg for error " + opcode);
            return false;
        }

        // An error reply stops after the error fields, with no opcode-specific elements or
        // signature needed.
        if (m_IsError) {
            return true;
        }

        // Both phase-one replies carry a challenge and a plugin class name, and neither needs a
        // signature.
        if (opcode.equalsIgnoreCase("REP_create_acct1") ||
            opcode.equalsIgnoreCase("REP_login_phase1")) {
            Element chalElt = ssmElt.element("challenge");
            if (chalElt == null) {
                Log.error("Missing challenge for " + opcode);
                return false;
            }
            setChallenge(chalElt.getTextTrim());

            Element plugElt = ssmElt.element("pluginClass");
            if (plugElt == null) {
                Log.error("Missing pluginClass for " + opcode);
                return false;
            }
            setPluginClass(plugElt.getTextTrim());
            // Returns before the final unrecognized-opcode branch, as every successful branch
            // does.
            return true;
        } else if (opcode.equalsIgnoreCase("REP_acct_created") ||
                   opcode.equalsIgnoreCase("REP_logged_in")) {
            // Account-created and logged-in replies need a session Id and a signature.
            Element sessElt = ssmElt.element("sessionId");
            if (sessElt == null) {
                Log.error("Missing sessionId for " + opcode);
                return false;
            }
            setSessionId(sessElt.getTextTrim());
            
            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_logged_out") ||
                   opcode.equalsIgnoreCase("REP_ticker_subscription")){
            // These two replies carry nothing beyond the opcode, not even a signature, so they
            // succeed at once.
            return true;
        } else if (opcode.equalsIgnoreCase("REP_balances")) {
            // Zero <balance> elements is allowed: the loop body is skipped and only the signature
            // check remains.
            Iterator balIt = ssmElt.elementIterator("balance");
            while (balIt.hasNext()) {
                Element balElt = (Element)balIt.next();
                SeriesBalance serBal = new SeriesBalance();
                
                // The seriesId is an attribute on <balance>, not a child element, and is stored
                // without the SS- check that setSeriesId applies.
                String sId = balElt.attributeValue("seriesId");
                if (sId == null || sId.isEmpty()) {
                    Log.error("Missing balance seriesId");
                    return false;
                }
                serBal.m_SeriesId = sId;
                
                // A balance with no <quanta> children is allowed and ends up with an empty quanta
                // list.
                Iterator quantIt = balElt.elementIterator("quanta");
                while (quantIt.hasNext()) {
                    Element quantElt = (Element)quantIt.next();
                    Quanta quant = new Quanta();
                    
                    String qId = quantElt.attributeValue("id");
                    if (qId == null || qId.isEmpty()) {
                        Log.error("Missing quanta Id");
                        return false;
                    }
                    // The Id must parse as a decimal int; text such as 12a throws
                    // NumberFormatException out of parseBlock.
                    quant.m_Id = Integer.parseInt(qId);
                    
                    Element quanElt = quantElt.element("quantity");
                    if (quanElt == null) {
                        Log.error("Missing quantity, quant Id " + quant.m_Id);
                        return false;
                    }
                    // Quanta read here are written straight into the record, so the non-zero Id
                    // and positive quantity rules of setQuanta do not apply to balance lots.
                    quant.m_Quantity = Double.parseDouble(quanElt.getText());
                    
                    Element estElt = quantElt.element("established");
                    if (estElt == null) {
                        Log.error("Missing estab date, quant Id " + quant.m_Id);
                        return false;
                    }
                    // The text is taken as milliseconds since the epoch, with no date-format
                    // parsing.
                    quant.m_Established = new Date(Long.parseLong(estElt.getText()));
                    
                    Element matElt = quantElt.element("maturity");
                    if (matElt == null) {
                        Log.error("Missing maturity date, quant Id " + quant.m_Id);
                        return false;
                    }
                    quant.m_Maturity = new Date(Long.parseLong(matElt.getText()));

                    // Lots keep the order of their elements within the balance.
                    serBal.m_BalanceQuanta.add(quant);
                }
                
                // The four per-series figures are read only after all quanta, and each is
                // required.
                Element growElt = balElt.element("growthRate");
                if (growElt == null) {
                    Log.error("Missing growthRate, series " + sId);
                    return false;
                }
                serBal.m_GrowthRate = Float.parseFloat(growElt.getText());
                
                Element costElt = balElt.element("cost");
                if (costElt == null) {
                    Log.error("Missing cost, series " + sId);
                    return false;
                }
                serBal.m_Cost = Float.parseFloat(costElt.getText());
                
                Element topElt = balElt.element("topUp");
                if (topElt == null) {
                    Log.error("Missing topUp, series " + sId);
                    return false;
                }
                serBal.m_TopUp = Float.parseFloat(topElt.getText());
                
                Element resElt = balElt.element("reserve");
                if (resElt == null) {
                    Log.error("Missing reserve, series " + sId);
                    return false;
                }
                serBal.m_Reserve = Float.parseFloat(resElt.getText());
                
                // Any earlier failure returns before this point, but balances added on previous
                // iterations stay in m_Balances.
                addBalance(serBal);
            }
            
            // The signature is checked only after every balance is read, so a reply without one
            // returns false with all its balances already stored.
            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_open_orders")) {
            // Each <order> child becomes an OpenOrder; none at all is a valid, empty result.
            Iterator ordIt = ssmElt.elementIterator("order");
            while (ordIt.hasNext()) {
                Element ordElt = (Element)ordIt.next();
                OpenOrder opOrd = new OpenOrder();
                
                // The order Id is an attribute, while quantity, price, type and partial are child
                // elements.
                String oId = ordElt.attributeValue("orderId");
                if (oId == null || oId.isEmpty()) {
                    Log.error("Missing order orderId");
                    return false;
                }
                opOrd.m_OrderId = Integer.parseInt(oId);
                
                Element quanElt = ordElt.element("quantity");
                if (quanElt == null) {
                    Log.error("Missing quantity for orderId " + oId);
                    return false;
                }
                opOrd.m_Quantity = Double.parseDouble(quanElt.getText());
                
                Element priceElt = ordElt.element("price");
                if (priceElt == null) {
                    Log.error("Missing price for orderId " + oId);
                    return false;
                }
                opOrd.m_Price = Float.parseFloat(priceElt.getText());

                Element typElt = ordElt.element("type");
                if (typElt == null) {
                    Log.error("Missing type for orderId " + oId);
                    return false;
                }
                opOrd.m_Type = typElt.getTextTrim();

                Element partElt = ordElt.element("partial");
                if (partElt == null) {
                    Log.error("Missing partial for orderId " + oId);
                    return false;
                }
                // Boolean.parseBoolean yields true only for the text true in any letter case; yes,
                // 1 or anything else becomes false.
                opOrd.m_Partial = Boolean.parseBoolean(partElt.getTextTrim());

                // Market is the one optional field of an open order, left null when absent.
                Element mktElt = ordElt.element("market");
                if (mktElt != null) {
                    opOrd.m_Market = mktElt.getTextTrim();
                }

                // Orders go into the list one by one, so a failure partway leaves the earlier ones
                // in place.
                addOpenOrder(opOrd);
            }
            
            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_hist_orders")) {
            // History orders use the same <order> tag as open orders but a different attribute and
            // set of children.
            Iterator ordIt = ssmElt.elementIterator("order");
            while (ordIt.hasNext()) {
                Element ordElt = (Element)ordIt.next();
                HistOrder histOrd = new HistOrder();
                
                // The sequence attribute is the key here; the log messages below label it as an
                // orderId.
                String sId = ordElt.attributeValue("sequence");
                if (sId == null || sId.isEmpty()) {
                    Log.error("Missing order sequenceId");
                    return false;
                }
                histOrd.m_Sequence = Integer.parseInt(sId);
                
                Element quanElt = ordElt.element("quantity");
                if (quanElt == null) {
                    Log.error("Missing quantity for orderId " + sId);
                    return false;
                }
                histOrd.m_Quantity = Double.parseDouble(quanElt.getText());
                
                Element priceElt = ordElt.element("price");
                if (priceElt == null) {
                    Log.error("Missing price for orderId " + sId);
                    return false;
                }
                histOrd.m_Price = Float.parseFloat(priceElt.getText());

                Element clearElt = ordElt.element("cleared");
                if (clearElt == null) {
                    Log.error("Missing cleared for orderId " + sId);
                    return false;
                }
                // Clearing time is epoch milliseconds, converted straight into a Date.
                histOrd.m_Cleared = new Date(Long.parseLong(clearElt.getText()));

                Element ordsElt = ordElt.element("orderIds");
                if (ordsElt == null) {
                    Log.error("Missing orderIds for orderId " + sId);
                    return false;
                }
                histOrd.m_OrderIds = ordsElt.getTextTrim();

                // Unlike open orders, a history order without <market> fails the whole parse.
                Element mktElt = ordElt.element("market");
                if (mktElt == null) {
                    Log.error("Missing market for orderId " + sId);
                    return false;
                }
                histOrd.m_Market = mktElt.getTextTrim();

                addHistOrder(histOrd);
            }
            
            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_order_accepted")) {
            // Scalar fields are set one by one as each element is found, so a later missing
            // element returns false with the earlier values already stored.
            Element oIdElt = ssmElt.element("orderId");
            if (oIdElt == null) {
                Log.error("Missing orderId for " + opcode);
                return false;
            }
            // setOrderId drops values below 1, so an <orderId> of 0 parses without error yet
            // leaves m_OrderId unchanged.
            setOrderId(Integer.parseInt(oIdElt.getText()));

            Element quanElt = ssmElt.element("quantity");
            if (quanElt == null) {
                Log.error("Missing quantity for " + opcode);
                return false;
            }
            setQuantity(Double.parseDouble(quanElt.getText()));

            Element sIdElt = ssmElt.element("seriesId");
            if (sIdElt == null) {
                Log.error("Missing seriesId for " + opcode);
                return false;
            }
            // The element must be present, but setSeriesId keeps the value only if it begins with
            // SS-.
            setSeriesId(sIdElt.getTextTrim());

            Element priceElt = ssmElt.element("price");
            if (priceElt == null) {
                Log.error("Missing price for " + opcode);
                return false;
            }
            // A zero or negative price passes this check and is then discarded by setPrice.
            setPrice(Float.parseFloat(priceElt.getText()));

            Element feeElt = ssmElt.element("fees");
            if (feeElt == null) {
                Log.error("Missing fees for " + opcode);
                return false;
            }
            // Zero fees are kept; negative fees are dropped by setFees.
            setFees(Float.parseFloat(feeElt.getText()));

            Element topElt = ssmElt.element("topUp");
            if (topElt == null) {
                Log.error("Missing topUp for " + opcode);
                return false;
            }
            setTopUp(Double.parseDouble(topElt.getText()));

            Element storElt = ssmElt.element("storage");
            if (storElt == null) {
                Log.error("Missing storage for " + opcode);
                return false;
            }
            setStorage(Double.parseDouble(storElt.getText()));

            Element settleElt = ssmElt.element("timestamp");
            if (settleElt == null) {
                Log.error("Missing timestamp for " + opcode);
                return false;
            }
            // Epoch milliseconds become the timestamp that getXML later writes back with getTime.
            setTimestamp(new Date(Long.parseLong(settleElt.getText())));
            
            // For this opcode the quanta is optional, unlike the exchange and rollover replies.
            Element quantElt = ssmElt.element("quanta");
            if (quantElt != null) {
                Quanta quant = new Quanta();

                String qId = quantElt.attributeValue("id");
                if (qId == null || qId.isEmpty()) {
                    Log.error("Missing quanta Id");
                    return false;
                }
                quant.m_Id = Integer.parseInt(qId);

                Element qElt = quantElt.element("quantity");
                if (qElt == null) {
                    Log.error("Missing quantity, quant Id " + quant.m_Id);
                    return false;
                }
                quant.m_Quantity = Double.parseDouble(qElt.getText());

                Element estElt = quantElt.element("established");
                if (estElt == null) {
                    Log.error("Missing estab date, quant Id " + quant.m_Id);
                    return false;
                }
                quant.m_Established = new Date(Long.parseLong(estElt.getText()));

                Element matElt = quantElt.element("maturity");
                if (matElt == null) {
                    Log.error("Missing maturity date, quant Id " + quant.m_Id);
                    return false;
                }
                quant.m_Maturity = new Date(Long.parseLong(matElt.getText()));

                // If setQuanta rejects the lot, for example an id of 0, parsing continues and
                // m_Quanta keeps its prior value.
                setQuanta(quant);
            }
            
            Element balElt = ssmElt.element("newBal");
            if (balElt == null) {
                Log.error("Missing newBal for " + opcode);
                return false;
            }
            // newBal is held by the superclass through setNewBal; getXML reads it back as
            // m_NewBal.
            setNewBal(Double.parseDouble(balElt.getText()));

            Element s0Elt = ssmElt.element("S0Bal");
            if (s0Elt == null) {
                Log.error("Missing S0Bal for " + opcode);
                return false;
            }
            // A negative S0Bal passes here but is ignored by setS0Bal.
            setS0Bal(Double.parseDouble(s0Elt.getText()));

            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_order_placed")) {
            // A placed-order reply carries Id lists, charges and a timestamp, but no single order
            // Id or price.
            Element ordsElt = ssmElt.element("orderIds");
            if (ordsElt == null) {
                Log.error("Missing orderIds for " + opcode);
                return false;
            }
            // An empty <orderIds/> passes the presence check, and setOrderIds then leaves the
            // field as the empty string.
            setOrderIds(ordsElt.getTextTrim());

            Element fillElt = ssmElt.element("filledOrderIds");
            if (fillElt == null) {
                Log.error("Missing filledOrderIds for " + opcode);
                return false;
            }
            // Filled Ids are likewise kept as one trimmed string.
            setFilledOrderIds(fillElt.getTextTrim());

            Element settleElt = ssmElt.element("timestamp");
            if (settleElt == null) {
                Log.error("Missing timestamp for " + opcode);
                return false;
            }
            setTimestamp(new Date(Long.parseLong(settleElt.getText())));

            Element feeElt = ssmElt.element("fees");
            if (feeElt == null) {
                Log.error("Missing fees for " + opcode);
                return false;
            }
            setFees(Float.parseFloat(feeElt.getText()));

            Element topElt = ssmElt.element("topUp");
            if (topElt == null) {
                Log.error("Missing topUp for " + opcode);
                return false;
            }
            setTopUp(Double.parseDouble(topElt.getText()));

            Element storElt = ssmElt.element("storage");
            if (storElt == null) {
                Log.error("Missing storage for " + opcode);
                return false;
            }
            setStorage(Double.parseDouble(storElt.getText()));

            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_order_canceled")) {
            // A cancellation reply carries only the affected order Ids and a signature.
            Element ordsElt = ssmElt.element("orderIds");
            if (ordsElt == null) {
                Log.error("Missing orderIds for " + opcode);
                return false;
            }
            setOrderIds(ordsElt.getTextTrim());

            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_wallet_xfer")) {
            // A wallet transfer reply needs a transaction Id and a wallet Id.
            Element tIdElt = ssmElt.element("transId");
            if (tIdElt == null) {
                Log.error("Missing transId for " + opcode);
                return false;
            }
            // The transaction Id must be an int; overflow or non-digits throw
            // NumberFormatException.
            setTransId(Integer.parseInt(tIdElt.getText()));
            
            Element walletElt = ssmElt.element("walletId");
            if (walletElt == null) {
                Log.error("Missing walletId for " + opcode);
                return false;
            }
            setWalletId(walletElt.getTextTrim());
            
            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_xfer_confirmed")) {
            // Confirmation repeats the transaction Id and adds the resulting balance.
            Element tIdElt = ssmElt.element("transId");
            if (tIdElt == null) {
                Log.error("Missing transId for " + opcode);
                return false;
            }
            setTransId(Integer.parseInt(tIdElt.getText()));
            
            Element balElt = ssmElt.element("newBal");
            if (balElt == null) {
                Log.error("Missing newBal for " + opcode);
                return false;
            }
            setNewBal(Double.parseDouble(balElt.getText()));
            
            // The quanta is optional here and is parsed with the same steps as in the
            // order-accepted branch.
            Element quantElt = ssmElt.element("quanta");
            if (quantElt != null) {
                Quanta quant = new Quanta();

                String qId = quantElt.attributeValue("id");
                if (qId == null || qId.isEmpty()) {
                    Log.error("Missing quanta Id");
                    return false;
                }
                quant.m_Id = Integer.parseInt(qId);

                Element quanElt = quantElt.element("quantity");
                if (quanElt == null) {
                    Log.error("Missing quantity, quant Id " + quant.m_Id);
                    return false;
                }
                quant.m_Quantity = Double.parseDouble(quanElt.getText());

                Element estElt = quantElt.element("established");
                if (estElt == null) {
                    Log.error("Missing estab date, quant Id " + quant.m_Id);
                    return false;
                }
                quant.m_Established = new Date(Long.parseLong(estElt.getText()));

                Element matElt = quantElt.element("maturity");
                if (matElt == null) {
                    Log.error("Missing maturity date, quant Id " + quant.m_Id);
                    return false;
                }
                quant.m_Maturity = new Date(Long.parseLong(matElt.getText()));

                setQuanta(quant);
            }
            
            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_series_exchanged")) {
            // A series exchange must report fees, a quanta and the new balance.
            Element feeElt = ssmElt.element("fees");
            if (feeElt == null) {
                Log.error("Missing fees for " + opcode);
                return false;
            }
            setFees(Float.parseFloat(feeElt.getText()));
            
            // Here a missing <quanta> element fails the parse, while a present one that setQuanta
            // rejects still lets the parse succeed.
            Element quantElt = ssmElt.element("quanta");
            if (quantElt == null) {
                Log.error("Missing quanta for " + opcode);
                return false;
            }
            Quanta quant = new Quanta();

            String qId = quantElt.attributeValue("id");
            if (qId == null || qId.isEmpty()) {
                Log.error("Missing quanta Id");
                return false;
            }
            quant.m_Id = Integer.parseInt(qId);

            Element quanElt = quantElt.element("quantity");
            if (quanElt == null) {
                Log.error("Missing quantity, quant Id " + quant.m_Id);
                return false;
            }
            quant.m_Quantity = Double.parseDouble(quanElt.getText());

            Element estElt = quantElt.element("established");
            if (estElt == null) {
                Log.error("Missing estab date, quant Id " + quant.m_Id);
                return false;
            }
            quant.m_Established = new Date(Long.parseLong(estElt.getText()));

            Element matElt = quantElt.element("maturity");
            if (matElt == null) {
                Log.error("Missing maturity date, quant Id " + quant.m_Id);
                return false;
            }
            quant.m_Maturity = new Date(Long.parseLong(matElt.getText()));

            // Rejection by setQuanta only logs, so the method can still return true with m_Quanta
            // null.
            setQuanta(quant);

            Element balElt = ssmElt.element("newBal");
            if (balElt == null) {
                Log.error("Missing newBal for " + opcode);
                return false;
            }
            setNewBal(Double.parseDouble(balElt.getText()));
            
            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_rolled_over")) {
            // A rollover reply needs a quanta plus the top-up, storage, new balance and S0
            // balance.
            Element quantElt = ssmElt.element("quanta");
            if (quantElt == null) {
                Log.error("Missing quanta for " + opcode);
                return false;
            }
            Quanta quant = new Quanta();

            String qId = quantElt.attributeValue("id");
            if (qId == null || qId.isEmpty()) {
                Log.error("Missing quanta Id");
                return false;
            }
            quant.m_Id = Integer.parseInt(qId);

            Element quanElt = quantElt.element("quantity");
            if (quanElt == null) {
                Log.error("Missing quantity, quant Id " + quant.m_Id);
                return false;
            }
            quant.m_Quantity = Double.parseDouble(quanElt.getText());

            Element estElt = quantElt.element("established");
            if (estElt == null) {
                Log.error("Missing estab date, quant Id " + quant.m_Id);
                return false;
            }
            quant.m_Established = new Date(Long.parseLong(estElt.getText()));

            Element matElt = quantElt.element("maturity");
            if (matElt == null) {
                Log.error("Missing maturity date, quant Id " + quant.m_Id);
                return false;
            }
            quant.m_Maturity = new Date(Long.parseLong(matElt.getText()));

            // As in the exchange branch, a rejected quanta is logged while parsing goes on.
            setQuanta(quant);

            Element topElt = ssmElt.element("topUp");
            if (topElt == null) {
                Log.error("Missing topUp for " + opcode);
                return false;
            }
            setTopUp(Double.parseDouble(topElt.getText()));

            Element storElt = ssmElt.element("storage");
            if (storElt == null) {
                Log.error("Missing storage for " + opcode);
                return false;
            }
            setStorage(Double.parseDouble(storElt.getText()));

            Element balElt = ssmElt.element("newBal");
            if (balElt == null) {
                Log.error("Missing newBal for " + opcode);
                return false;
            }
            setNewBal(Double.parseDouble(balElt.getText()));

            Element s0Elt = ssmElt.element("S0Bal");
            if (s0Elt == null) {
                Log.error("Missing S0Bal for " + opcode);
                return false;
            }
            setS0Bal(Double.parseDouble(s0Elt.getText()));

            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else if (opcode.equalsIgnoreCase("REP_redeemed")) {
            // A redemption reply carries the same charges and balances as a rollover, without a
            // quanta.
            Element topElt = ssmElt.element("topUp");
            if (topElt == null) {
                Log.error("Missing topUp for " + opcode);
                return false;
            }
            setTopUp(Double.parseDouble(topElt.getText()));

            Element storElt = ssmElt.element("storage");
            if (storElt == null) {
                Log.error("Missing storage for " + opcode);
                return false;
            }
            setStorage(Double.parseDouble(storElt.getText()));

            Element balElt = ssmElt.element("newBal");
            if (balElt == null) {
                Log.error("Missing newBal for " + opcode);
                return false;
            }
            setNewBal(Double.parseDouble(balElt.getText()));

            Element s0Elt = ssmElt.element("S0Bal");
            if (s0Elt == null) {
                Log.error("Missing S0Bal for " + opcode);
                return false;
            }
            setS0Bal(Double.parseDouble(s0Elt.getText()));

            Element sigElt = ssmElt.element("signature");
            if (sigElt == null) {
                Log.error("Missing signature for " + opcode);
                return false;
            }
            setSignature(sigElt.getTextTrim());
            return true;
        } else {
            // An opcode matching no branch makes the parse fail, even after error fields have been
            // set.
            Log.error("Unrecognized reply opcode, " + opcode);
            return false;
        }
    }
    
    /**
     * This function formats an XML string representing the svmBlock
     * reply.
     * 
     * @return XML string for the reply packet
     */
    @Override
    public String getXML() {
        // The builder starts with room for 2048 characters and grows as needed.
        StringBuilder xml = new StringBuilder(2048);
        
        // The output is a run of sibling elements beginning with <opcode>, with no enclosing root
        // element.
        xml.append("<opcode>" + m_Opcode + "</opcode>");
        // An error block writes only the opcode, error code and message, whatever other fields
        // hold.
        if (m_IsError) {
            xml.append("<errcode>" + m_ErrCode + "</errcode>");
            xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");
            return xml.toString();
        }
        
        // Locale.US fixes the decimal separator as a period, whatever the default locale.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        // With a grouping size of 0 no digit separators are inserted, so 1234.5 prints as
        // 1234.5000 rather than 1,234.5000.
        df.setGroupingSize(0);
        
        // Opcodes are compared case-sensitively in getXML.
        if (m_Opcode.equals("REP_create_acct1") ||
            m_Opcode.equals("REP_login_phase1")) {
            // An empty challenge is only logged, and the element is still written, empty.
            if (m_Challenge.isEmpty()) {
                Log.error("Missing challenge for " + m_Opcode);
            }
            xml.append("<challenge>" + m_Challenge + "</challenge>");
            
            if (m_PluginClass.isEmpty()) {
                Log.error("Missing pluginClass for " + m_Opcode);
            }
            xml.append("<pluginClass>" + m_PluginClass + "</pluginClass>");
        } else if (m_Opcode.equals("REP_acct_created") ||
                   m_Opcode.equals("REP_logged_in")) {
            if (m_SessionId.isEmpty()) {
                Log.error("Missing sessionId for " + m_Opcode);
            }
            // Only the session Id is written for these two replies.
            xml.append("<sessionId>" + m_SessionId + "</sessionId>");
        } else if (m_Opcode.equals("REP_logged_out") ||
                   m_Opcode.equals("REP_ticker_subscription")){
            // These replies carry no further elements.
        } else if (m_Opcode.equals("REP_balances")) {
            // An empty balance list is logged, and the reply then carries no <balance> elements.
            if (m_Balances.isEmpty()) {
                Log.error("No balances to report for " + m_Opcode); 
            }
            for (SeriesBalance sBal:m_Balances) {
                // The series Id is copied into the attribute exactly as stored, with no escaping.
                xml.append("<balance seriesId=\"" + sBal.m_SeriesId + "\">");
                
                // quantities use four decimals, rates and charges two
                df.setMaximumFractionDigits(4);
                // The precision is reset for each balance because the previous balance ended at
                // two digits, so without this step later quantities would get two decimals.
                df.setMinimumFractionDigits(4);
                for (Quanta quant:sBal.m_BalanceQuanta) {
                    xml.append("<quanta id=\"" + quant.m_Id + "\">");

                    xml.append("<quantity>" + df.format(quant.m_Quantity));
                    xml.append("</quantity>");
                    
                    // Both dates must be non-null, since getTime is called on each.
                    xml.append("<established>" + quant.m_Established.getTime());
                    xml.append("</established>");
                    
                    xml.append("<maturity>" + quant.m_Maturity.getTime());
                    xml.append("</maturity>");

                    xml.append("</quanta>");
                }

                // Switching to two digits means a growth rate of 2.5 prints as 2.50 and 0.126
                // prints as 0.13.
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                xml.append("<growthRate>" + df.format(sBal.m_GrowthRate));
                xml.append("</growthRate>");

                // Cost, top-up and reserve share the two-digit setting applied just above.
                xml.append("<cost>" + df.format(sBal.m_Cost) +"</cost>");
                xml.append("<topUp>" + df.format(sBal.m_TopUp) +"</topUp>");
                xml.append("<reserve>" + df.format(sBal.m_Reserve) +"</reserve>");
                xml.append("</balance>");
            }
        } else if (m_Opcode.equals("REP_open_orders")) {
            for (OpenOrder oOrd:m_OpenOrders) {
                // Open-order quantities and prices use the four-digit default, so a price of 12.1
                // prints as 12.1000.
                xml.append("<order orderId=\"" + oOrd.m_OrderId + "\">");

                xml.append("<quantity>" + df.format(oOrd.m_Quantity));
                xml.append("</quantity>");

                xml.append("<price>" + df.format(oOrd.m_Price) +"</price>");
                xml.append("<type>" + oOrd.m_Type +"</type>");
                // Boolean.toString writes true or false, which the parse branch reads back with
                // Boolean.parseBoolean.
                xml.append("<partial>" + Boolean.toString(oOrd.m_Partial));
                xml.append("</partial>");
                
                // A null or empty market leaves out the element entirely, matching its optional
                // status in parseBlock.
                if (oOrd.m_Market != null && ! oOrd.m_Market.isEmpty()) {
                    xml.append("<market>" +oOrd.m_Market +"</market>");
                }
                
                xml.append("</order>");
            }
        } else if (m_Opcode.equals("REP_hist_orders")) {
            for (HistOrder hOrd:m_HistOrders) {
                // History orders are written under the sequence attribute, matching the attribute
                // name parseBlock expects.
                xml.append("<order sequence=\"" + hOrd.m_Sequence + "\">");

                xml.append("<quantity>" + df.format(hOrd.m_Quantity));
                xml.append("</quantity>");

                xml.append("<price>" + df.format(hOrd.m_Price) +"</price>");

                // m_Cleared must be non-null here, since getTime is called on it.
                xml.append("<cleared>" + hOrd.m_Cleared.getTime() +"</cleared>");
                xml.append("<orderIds>" + hOrd.m_OrderIds +"</orderIds>");
                xml.append("<market>" + hOrd.m_Market +"</market>");
                xml.append("</order>");
            }
        } else if (m_Opcode.equals("REP_order_accepted")) {
            // Each numeric field uses four decimals: a quantity of 3 is written as 3.0000.
            xml.append("<orderId>" + m_OrderId + "</orderId>");
            xml.append("<quantity>" + df.format(m_Quantity) +"</quantity>");
            xml.append("<seriesId>" + m_SeriesId +"</seriesId>");
            xml.append("<price>" + df.format(m_Price) +"</price>");
            xml.append("<fees>" + df.format(m_Fees) +"</fees>");
            xml.append("<topUp>" + df.format(m_TopUp) +"</topUp>");
            xml.append("<storage>" + df.format(m_Storage) +"</storage>");
            // Needs m_Timestamp to have been set first, as parseBlock does for this opcode.
            xml.append("<timestamp>" + m_Timestamp.getTime() +"</timestamp>");
            
            // The quanta block appears only when one was accepted, mirroring the optional element
            // on input.
            if (m_Quanta != null) {
                xml.append("<quanta id=\"" + m_Quanta.m_Id + "\">");

                xml.append("<quantity>" + df.format(m_Quanta.m_Quantity));
                xml.append("</quantity>");

                xml.append("<established>" + m_Quanta.m_Established.getTime());
                xml.append("</established>");

                xml.append("<maturity>" + m_Quanta.m_Maturity.getTime());
                xml.append("</maturity>");

                xml.append("</quanta>");
            }
            
            // m_NewBal and m_S0Bal come last, after the optional quanta, in the same order
            // parseBlock reads them.
            xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");
            xml.append("<S0Bal>" + df.format(m_S0Bal) + "</S0Bal>");
        } else if (m_Opcode.equals("REP_order_placed")) {
            // The Id strings are written as stored; an empty value yields an empty element.
            xml.append("<orderIds>" + m_OrderIds +"</orderIds>");
            xml.append("<filledOrderIds>" + m_FilledOrderIds +"</filledOrderIds>");
            xml.append("<timestamp>" + m_Timestamp.getTime() +"</timestamp>");
            xml.append("<fees>" + df.format(m_Fees) +"</fees>");
            xml.append("<topUp>" + df.format(m_TopUp) +"</topUp>");
            xml.append("<storage>" + df.format(m_Storage) +"</storage>");
        } else if (m_Opcode.equals("REP_order_canceled")) {
            xml.append("<orderIds>" + m_OrderIds +"</orderIds>");
        } else if (m_Opcode.equals("REP_wallet_xfer")) {
            // Transaction and wallet Ids are written without number formatting.
            xml.append("<transId>" + m_TransId + "</transId>");
            xml.append("<walletId>" + m_WalletId + "</walletId>");
        } else if (m_Opcode.equals("REP_xfer_confirmed")) {
            xml.append("<transId>" + m_TransId + "</transId>");
            xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");

            // For a confirmed transfer the quanta is optional, so its absence is not logged.
            if (m_Quanta != null) {
                xml.append("<quanta id=\"" + m_Quanta.m_Id + "\">");

                xml.append("<quantity>" + df.format(m_Quanta.m_Quantity));
                xml.append("</quantity>");

                xml.append("<established>" + m_Quanta.m_Established.getTime());
                xml.append("</established>");

                xml.append("<maturity>" + m_Quanta.m_Maturity.getTime());
                xml.append("</maturity>");

                xml.append("</quanta>");
            }
        } else if (m_Opcode.equals("REP_series_exchanged")) {
            xml.append("<fees>" + df.format(m_Fees) + "</fees>");
            // Here a missing quanta is logged, yet the fees and new balance are still written.
            if (m_Quanta != null) {
                xml.append("<quanta id=\"" + m_Quanta.m_Id + "\">");

                xml.append("<quantity>" + df.format(m_Quanta.m_Quantity));
                xml.append("</quantity>");

                xml.append("<established>" + m_Quanta.m_Established.getTime());
                xml.append("</established>");

                xml.append("<maturity>" + m_Quanta.m_Maturity.getTime());
                xml.append("</maturity>");

                xml.append("</quanta>");
            } else {
                // This log entry is the only sign that the reply lacks the quanta that parseBlock
                // requires for this opcode.
                Log.error("Missing quanta for " + m_Opcode);
            }
            xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");
        } else if (m_Opcode.equals("REP_rolled_over")) {
            // Rollover output requires a quanta just as parsing does, but when it is missing only
            // a log entry is made.
            if (m_Quanta != null) {
                xml.append("<quanta id=\"" + m_Quanta.m_Id + "\">");

                xml.append("<quantity>" + df.format(m_Quanta.m_Quantity));
                xml.append("</quantity>");

                xml.append("<established>" + m_Quanta.m_Established.getTime());
                xml.append("</established>");

                xml.append("<maturity>" + m_Quanta.m_Maturity.getTime());
                xml.append("</maturity>");

                xml.append("</quanta>");
            } else {
                Log.error("Missing quanta for " + m_Opcode);
            }
            // The charge and balance fields come after the quanta, in the same order parseBlock
            // reads them.
            xml.append("<topUp>" + df.format(m_TopUp) + "</topUp>");
            xml.append("<storage>" + df.format(m_Storage) +"</storage>");
            xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");
            xml.append("<S0Bal>" + df.format(m_S0Bal) + "</S0Bal>");
        } else if (m_Opcode.equals("REP_redeemed")) {
            // Same four fields as the tail of the rollover output, without a quanta.
            xml.append("<topUp>" + df.format(m_TopUp) + "</topUp>");
            xml.append("<storage>" + df.format(m_Storage) +"</storage>");
            xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");
            xml.append("<S0Bal>" + df.format(m_S0Bal) + "</S0Bal>");
        } else {
            // An unknown opcode still yields output: the <opcode> element alone.
            Log.error("Unrecognized reply opcode, " + m_Opcode);
        }

        // Every path other than the error branch ends here, returning whatever elements were
        // appended.
        return xml.toString();
    }
}
