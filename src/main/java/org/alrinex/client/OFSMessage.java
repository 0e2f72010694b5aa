package org.alrinex.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/** This class is for network communications between the VSC and the OFS.
 * Requests are prefixed REQ_ and replies REP_.
 *
 * All messages begin with a message opcode.
 * REQ_lookup_prices has no payload; REP_price_data bears base64 price data.
 * REQ_login bears a wallet number and passphrase; REP_login bears the base64 secrets.
 * REQ_validate and REQ_merge bear a voucher list and one token; REQ_split also the amounts.
 * REQ_payment bears payee, amount, asset, memo, a voucher list and one token.
 * REQ_buy_tokens bears a token count and a voucher list.
 * The last four are answered by REP_validation, which bears the validation envelope and the
 * sync_pending flag. REQ_close_safe is answered by REP_safe_closed; neither has a payload.
 * The client sends requests only, so only those serialize.
 * Error messages carry an error code and error message.
 */
public final class OFSMessage extends IQ
{// OFSMessage class
    // members
    // these are protocol elements; every string starts empty and setters ignore null
    private String m_opcode = "";
    private int m_errcode;
    private String m_errmsg = "";
    private String m_vs_number = "";
    private String m_passphrase = "";
    private String m_secrets = "";
    private String m_price_data = "";
    private String m_voucher_list = "";
    private String m_token_xml = "";
    private String m_amounts = "";
    private String m_payee = "";
    private String m_amount = "";
    private String m_asset = "";
    private String m_memo = "";
    private String m_count = "";
    private String m_validation = "";
    private boolean m_sync_pending;


    // method definitions
    public OFSMessage()
    {// constructor
        super();
        return;
    }// constructor



    /*****************************************************************
     *                          GETTERS                              *
     *****************************************************************/
    public String getOpcode()
    {// getOpcode
        return m_opcode;
    }// getOpcode



    public int getErrcode()
    {// getErrcode
        return m_errcode;
    }// getErrcode



    public String getErrmsg()
    {// getErrmsg
        return m_errmsg;
    }// getErrmsg



    public String getSecrets()
    {// getSecrets
        return m_secrets;
    }// getSecrets



    public String getPriceData()
    {// getPriceData
        return m_price_data;
    }// getPriceData



    public String getValidation()
    {// getValidation
        return m_validation;
    }// getValidation



    public boolean syncPending()
    {// syncPending
        return m_sync_pending;
    }// syncPending



    /*****************************************************************
     *                          SETTERS                              *
     *****************************************************************/
    public void setOpcode(String opcode)
    {// setOpcode
        if (opcode != null)
            m_opcode = opcode;
        return;
    }// setOpcode



    public void setErrcode(int ecode)
    {// setErrcode
        m_errcode = ecode;
        return;
    }// setErrcode



    public void setErrmsg(String emsg)
    {// setErrmsg
        if (emsg != null)
            m_errmsg = emsg;
        return;
    }// setErrmsg



    public void setVsNumber(String vsNo)
    {// setVsNumber
        if (vsNo != null)
            m_vs_number = vsNo;
        return;
    }// setVsNumber



    public void setPassphrase(String pass)
    {// setPassphrase
        if (pass != null)
            m_passphrase = pass;
        return;
    }// setPassphrase



    public void setSecrets(String secrets)
    {// setSecrets
        if (secrets != null)
            m_secrets = secrets;
        return;
    }// setSecrets



    public void setPriceData(String data)
    {// setPriceData
        if (data != null)
            m_price_data = data;
        return;
    }// setPriceData



    public void setVoucherList(String vList)
    {// setVoucherList
        if (vList != null)
            m_voucher_list = vList;
        return;
    }// setVoucherList



    public void setAmounts(String amounts)
    {// setAmounts
        if (amounts != null)
            m_amounts = amounts;
        return;
    }// setAmounts



    public void setPayee(String payee)
    {// setPayee
        if (payee != null)
            m_payee = payee;
        return;
    }// setPayee



    public void setAmount(String amount)
    {// setAmount
        if (amount != null)
            m_amount = amount;
        return;
    }// setAmount



    public void setAsset(String asset)
    {// setAsset
        if (asset != null)
            m_asset = asset;
        return;
    }// setAsset



    public void setMemo(String memo)
    {// setMemo
        if (memo != null)
            m_memo = memo;
        return;
    }// setMemo



    public void setCount(String count)
    {// setCount
        if (count != null)
            m_count = count;
        return;
    }// setCount



    public void setValidation(String val)
    {// setValidation
        if (val != null)
            m_validation = val;
        return;
    }// setValidation



    public void setSyncPending(boolean pend)
    {// setSyncPending
        m_sync_pending = pend;
        return;
    }// setSyncPending



    // stores the token's XML serialization
    public void setToken(XMLToken token)
    {// setToken
        if (token != null)
            m_token_xml = token.toXML();
        return;
    }// setToken



    /*****************************************************************
     *                     XMPP PUBLIC METHODS                       *
     *****************************************************************/
    @Override
    public String getChildElementXML()
    {// getChildElementXML
        StringBuilder xml = new StringBuilder(10240);
        xml.append("<vsc_ofs xmlns=\"jabber:iq:voucher-safe#vsc-ofs\">");
        xml.append("<opcode>"+m_opcode+"</opcode>");

        // an error message carries only opcode, code and text whatever its opcode
        if (getType() == IQ.Type.ERROR)
        {// error format
            xml.append("<errcode>"+m_errcode+"</errcode>");
            field(xml, "errmsg", m_errmsg);
        }// error format
        else if (m_opcode.equalsIgnoreCase("REQ_login"))
        {// wallet number and passphrase
            field(xml, "vs_number", m_vs_number);
            field(xml, "passphrase", m_passphrase);
        }// wallet number and passphrase
        else if (m_opcode.equalsIgnoreCase("REQ_validate") || m_opcode.equalsIgnoreCase("REQ_merge")
                || m_opcode.equalsIgnoreCase("REQ_split") || m_opcode.equalsIgnoreCase("REQ_payment"))
        {// voucher operations paid with a token
            if (m_opcode.equalsIgnoreCase("REQ_split"))
                field(xml, "amounts", m_amounts);
            if (m_opcode.equalsIgnoreCase("REQ_payment"))
            {// payment details
                field(xml, "payee", m_payee);
                field(xml, "amount", m_amount);
                field(xml, "asset", m_asset);
                field(xml, "memo", m_memo);
            }// payment details
            field(xml, "voucher_list", m_voucher_list);
            xml.append(m_token_xml);
        }// voucher operations paid with a token
        else if (m_opcode.equalsIgnoreCase("REQ_buy_tokens"))
        {// paid with vouchers
            field(xml, "count", m_count);
            field(xml, "voucher_list", m_voucher_list);
        }// paid with vouchers
        else if (!m_opcode.equalsIgnoreCase("REQ_lookup_prices") && !m_opcode.equalsIgnoreCase("REQ_close_safe"))
        {// unsupported operation
            Log.error("Improper opcode "+m_opcode);
        }// unsupported operation

        xml.append("</vsc_ofs>");
        return xml.toString();
    }// getChildElementXML



    // appends <name>escaped value</name>
    static void field(StringBuilder xml, String name, String value)
    {// field
        xml.append("<"+name+">"+StringUtils.escapeForXML(value)+"</"+name+">");
    }// field

}// OFSMessage class
