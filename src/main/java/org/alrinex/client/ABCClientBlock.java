package org.alrinex.client;

import java.security.PrivateKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * ABCClientBlock adds the ABC market's requests to the generic SVM ones: the queries
 * (REQ_balances, REQ_tranches, REQ_stats, REQ_orders), the account config (REQ_acct_config, which
 * replaces the account's discount policies when it carries any), tranche play (REQ_start_tranche,
 * REQ_stop_tranche) and IB orders (REQ_place_order).  Requests that change the account are signed
 * with the wallet key.
 */
public final class ABCClientBlock extends SVMClientBlock {
    private int m_TrancheId;
    private String m_OrderType = "";
    private short m_PolicyId;
    private ArrayList<DiscountPolicy> m_Policies = new ArrayList<>();

    public ABCClientBlock() {
        super();
    }

    public void setTrancheId(int tId) {
        if (tId > 0) {
            m_TrancheId = tId;
        }
    }
    public void setOrderType(String type) {
        if (IBOrder.M_TypeBuy.equals(type) || IBOrder.M_TypeSell.equals(type)) {
            m_OrderType = type;
        } else {
            Log.error("Illegal IB order type, " + type);
        }
    }
    public void setPolicyId(short pId) {
        if (pId > 0) {
            m_PolicyId = pId;
        }
    }
    /**
     * The policies a REQ_acct_config sets; with none it only queries.
     */
    public void setPolicies(ArrayList<DiscountPolicy> policies) {
        if (policies != null) {
            m_Policies = new ArrayList<>(policies);
        }
    }

    @Override
    protected void buildSigData() {
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);
        StringBuilder sigData = new StringBuilder(1024);
        sigData.append("<opcode>" + m_Opcode + "</opcode>");
        sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
        if (m_Opcode.equals("REQ_balances") || m_Opcode.equals("REQ_tranches") ||
                m_Opcode.equals("REQ_stats") || m_Opcode.equals("REQ_orders")) {
            // the session is all they carry
        } else if (m_Opcode.equals("REQ_acct_config")) {
            for (DiscountPolicy pol : m_Policies) {
                sigData.append("<policy id=\"" + pol.getPolicyId() + "\" type=\"" + pol.getType()
                        + "\" name=\"" + esc(pol.getName()) + "\">" + esc(pol.getSpecification()) + "</policy>");
            }
        } else if (m_Opcode.equals("REQ_start_tranche")) {
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()) + "</quantity>");
        } else if (m_Opcode.equals("REQ_stop_tranche")) {
            sigData.append("<trancheId>" + m_TrancheId + "</trancheId>");
        } else if (m_Opcode.equals("REQ_place_order")) {
            sigData.append("<trancheId>" + m_TrancheId + "</trancheId>");
            sigData.append("<type>" + m_OrderType + "</type>");
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()) + "</quantity>");
            sigData.append("<policyId>" + m_PolicyId + "</policyId>");
        } else {
            // the generic opcodes
            super.buildSigData();
            return;
        }
        m_ClientBlockXML = sigData.toString();
    }

    @Override
    public boolean signXML(PrivateKey privKey) {
        if (m_Opcode.equals("REQ_balances") || m_Opcode.equals("REQ_tranches") ||
                m_Opcode.equals("REQ_stats") || m_Opcode.equals("REQ_orders") ||
                (m_Opcode.equals("REQ_acct_config") && m_Policies.isEmpty())) {
            return true;
        }
        if (m_Opcode.equals("REQ_acct_config") || m_Opcode.endsWith("_tranche") ||
                m_Opcode.equals("REQ_place_order")) {
            return sign(privKey);
        }
        return super.signXML(privKey);
    }

    /** XML text escaping for the names and specs the user types. */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
