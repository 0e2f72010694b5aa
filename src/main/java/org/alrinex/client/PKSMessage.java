package org.alrinex.client;

import org.jivesoftware.smack.packet.IQ;

/** This class is for network communications between the VSC and the PKS (public key server).
 * REQ_get_key bears the id of a wallet, market or exchange; REP_key bears its public key
 * (base64 X.509). Error messages carry an error code and error message.
 */
public final class PKSMessage extends IQ
{// PKSMessage class
    // members
    // these are protocol elements; every string starts empty and setters ignore null
    private String m_opcode = "";
    private int m_errcode;
    private String m_errmsg = "";
    private String m_id = "";
    private String m_key = "";


    // method definitions
    public PKSMessage()
    {// constructor
        super();
        return;
    }// constructor



    /*****************************************************************
     *                     GETTERS / SETTERS                         *
     *****************************************************************/
    public int getErrcode() { return m_errcode; }
    public String getErrmsg() { return m_errmsg; }
    public String getKey() { return m_key; }

    public void setOpcode(String opcode) { if (opcode != null) m_opcode = opcode; }
    public void setErrcode(int ecode) { m_errcode = ecode; }
    public void setErrmsg(String emsg) { if (emsg != null) m_errmsg = emsg; }
    public void setId(String id) { if (id != null) m_id = id; }
    public void setKey(String key) { if (key != null) m_key = key; }



    /*****************************************************************
     *                     XMPP PUBLIC METHODS                       *
     *****************************************************************/
    @Override
    public String getChildElementXML()
    {// getChildElementXML
        StringBuilder xml = new StringBuilder(1024);
        xml.append("<sys_pks xmlns=\"jabber:iq:voucher-safe#sys-pks\">");
        xml.append("<opcode>"+m_opcode+"</opcode>");
        if (getType() == IQ.Type.ERROR)
        {// error format
            xml.append("<errcode>"+m_errcode+"</errcode>");
            OFSMessage.field(xml, "errmsg", m_errmsg);
        }// error format
        else if (m_opcode.equals("REQ_get_key"))
            OFSMessage.field(xml, "id", m_id);
        else
            Log.error("Improper opcode "+m_opcode);
        xml.append("</sys_pks>");
        return xml.toString();
    }// getChildElementXML

}// PKSMessage class
