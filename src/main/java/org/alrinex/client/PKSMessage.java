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
     *                          GETTERS                              *
     *****************************************************************/
    public int getErrcode()
    {// getErrcode
        return m_errcode;
    }// getErrcode



    public String getErrmsg()
    {// getErrmsg
        return m_errmsg;
    }// getErrmsg



    public String getKey()
    {// getKey
        return m_key;
    }// getKey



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



    public void setId(String id)
    {// setId
        if (id != null)
            m_id = id;
        return;
    }// setId



    public void setKey(String key)
    {// setKey
        if (key != null)
            m_key = key;
        return;
    }// setKey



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
