/*
 * Represents a broadcast notification carried as a vsc_ofs extension in the
 * jabber:message:silent-vault#vsc-ofs namespace, holding an opcode, a level and a text.
 * SVGSVXMessageProvider fills it through the setters, and toXML writes back only the extension
 * element.
 */
package org.alrinex.client;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

final public class SVGSVXMessage extends Message implements PacketExtension
{
    private String      m_Opcode;
    private String      m_Level;
    private String      m_Text;
    
    /**
     * Fields start empty so toXML never writes null; the setters ignore null or empty input and
     * keep the earlier value.
     */
    public SVGSVXMessage()
    {
        super();
        m_Text = "";
        m_Level = "";
        m_Opcode = "";
    }
    
    public String   getOpcode()
    {
        return(m_Opcode);
    }

    public String   getLevel()
    {
        return(m_Level);
    }

    public String   getText()
    {
        return(m_Text);
    }

    public void setOpcode(String opcode)
    {
        if (opcode != null && !opcode.isEmpty())
        {
            m_Opcode = new String(opcode);
        }
    }

    public void setLevel(String level)
    {
        if (level != null && !level.isEmpty())
        {
            m_Level = new String(level);
        }
    }

    public void setText(String text)
    {
        if (text != null && !text.isEmpty())
        {
            m_Text = new String(text);
        }
    }

    public String   getElementName()
    {
        return("vsc_ofs");
    }

    public String   getNamespace()
    {
        return("jabber:message:silent-vault#vsc-ofs");
    }

    /**
     * Overrides Message.toXML, so the output is the bare vsc_ofs element, not a whole message
     * stanza. Only NFY_sys_broadcast, matched in any letter case, adds level and text; any other
     * opcode yields an element holding just the opcode.
     */
    @Override
    public String   toXML()
    {
        StringBuilder xml = new StringBuilder(2048);

        xml.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");
        xml.append("<opcode>" + m_Opcode + "</opcode>");
        if (m_Opcode.equalsIgnoreCase("NFY_sys_broadcast"))
        {
            xml.append("<level>" + StringUtils.escapeForXML(m_Level) + "</level>");
            xml.append("<text>" + StringUtils.escapeForXML(m_Text) + "</text>");
        }
        else
        {
            Log.error("Improper Message opcode " + m_Opcode);
        }
        xml.append("</" + getElementName() + ">");
        return(xml.toString());
    }
}
