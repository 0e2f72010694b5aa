/*
 * Parses a PKS reply (a sys_pks IQ) into a PKSMessage for PKSListener.getKey. The root element's
 * name and namespace are kept as an extension, and the first child must be an opcode of exactly
 * REP_key, or parsing throws. The loop then reads errcode, errmsg and key children until the
 * closing sys_pks tag, skipping unknown elements. The type starts as RESULT and becomes ERROR when
 * either error element appears; getKey treats ERROR as a refusal.
 */
package org.alrinex.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** This class provisions for the PKSMessage class (PKS replies).
 */
public class PKSMessageProvider implements IQProvider
{// PKSMessageProvider class
    // members
    private static final String M_EndTag = "sys_pks";


    public PKSMessageProvider()
    {// constructor
        super();
        return;
    }// constructor



    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {// parseIQ
        PKSMessage pksMsg = new PKSMessage();
        pksMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
        pksMsg.setType(IQ.Type.RESULT); //unless otherwise detected

        // the event right after the root tag must be the opcode start tag
        int eventType = parser.next();
        if ((eventType != XmlPullParser.START_TAG) || !parser.getName().equals("opcode"))
            throw new Exception("missing sys_pks opcode");
        String opcode = parser.nextText().trim();
        pksMsg.setOpcode(opcode);
        // The match is case-sensitive, unlike the OFS provider's equalsIgnoreCase checks.
        if (!opcode.equals("REP_key"))
            throw new Exception("Unsupported sys_pks opcode "+opcode);

        boolean done = false;
        while (!done)
        {// < >
            // End tags of other elements, such as an unknown child, do not stop the loop; only
            // sys_pks does.
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
            {// process subtags
                if (parser.getName().equals("errcode"))
                {// set it
                    // A non-numeric errcode throws NumberFormatException out of parseIQ.
                    pksMsg.setErrcode(Integer.parseInt(parser.nextText().trim()));
                    pksMsg.setType(IQ.Type.ERROR);
                }// set it
                else if (parser.getName().equals("errmsg"))
                {// save
                    // Unlike the other fields, errmsg is kept untrimmed.
                    pksMsg.setErrmsg(parser.nextText());
                    pksMsg.setType(IQ.Type.ERROR);
                }// save
                else if (parser.getName().equals("key"))
                    pksMsg.setKey(parser.nextText().trim());
            }// process subtags
            else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag))
                done = true;
            else if (eventType == XmlPullParser.END_DOCUMENT)
                throw new Exception("unterminated sys_pks");
        }// < >
        return pksMsg;
    }// parseIQ

}// PKSMessageProvider class
