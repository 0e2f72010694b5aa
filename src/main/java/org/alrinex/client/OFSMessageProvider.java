package org.alrinex.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** This class provisions for the OFSMessage class (OFS replies).
 */
public class OFSMessageProvider implements IQProvider
{// OFSMessageProvider class
    // members
    private static final String M_EndTag = "vsc_ofs";


    public OFSMessageProvider()
    {// constructor
        super();
        return;
    }// constructor



    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {// parseIQ
        OFSMessage ofsMsg = new OFSMessage();
        // the parser is positioned on the vsc_ofs start tag
        ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
        // switched to ERROR only when an errcode or errmsg element is seen
        ofsMsg.setType(IQ.Type.RESULT);

        // the event right after the root tag must be the opcode start tag
        int eventType = parser.next();
        if ((eventType != XmlPullParser.START_TAG) || !parser.getName().equals("opcode"))
            throw new Exception("missing vsc_ofs opcode");
        String opcode = parser.nextText().trim();
        ofsMsg.setOpcode(opcode);
        if (!opcode.equalsIgnoreCase("REP_price_data") && !opcode.equalsIgnoreCase("REP_login")
                && !opcode.equalsIgnoreCase("REP_validation") && !opcode.equalsIgnoreCase("REP_safe_closed"))
            throw new Exception("Unsupported vsc_ofs opcode "+opcode);

        boolean done = false;
        while (!done)
        {// < >
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
            {// process subtags
                String name = parser.getName();
                if (name.equals("errcode"))
                {// set it
                    ofsMsg.setErrcode(Integer.parseInt(parser.nextText().trim()));
                    ofsMsg.setType(IQ.Type.ERROR);
                }// set it
                else if (name.equals("errmsg"))
                {// save
                    ofsMsg.setErrmsg(parser.nextText());
                    ofsMsg.setType(IQ.Type.ERROR);
                }// save
                else if (name.equals("price_data"))
                    ofsMsg.setPriceData(parser.nextText().trim());
                else if (name.equals("secrets"))
                    ofsMsg.setSecrets(parser.nextText().trim());
                else if (name.equals("validation"))
                    ofsMsg.setValidation(parser.nextText().trim());
                else if (name.equals("sync_pending"))
                    ofsMsg.setSyncPending(Boolean.parseBoolean(parser.nextText().trim()));
            }// process subtags
            else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag))
                done = true;
            else if (eventType == XmlPullParser.END_DOCUMENT)
                throw new Exception("unterminated vsc_ofs");
        }// < >
        return ofsMsg;
    }// parseIQ

}// OFSMessageProvider class
