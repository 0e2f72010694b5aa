package org.alrinex.client;

import java.util.Hashtable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** This class provisions for the SDSMessage class (SDS replies).
 */
public class SDSMessageProvider implements IQProvider
{// SDSMessageProvider class
    // members
    private static final String M_EndTag = "vsc_sds";


    public SDSMessageProvider()
    {// constructor
        super();
        return;
    }// constructor



    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {// parseIQ
        SDSMessage sdsMsg = new SDSMessage();
        // the parser is positioned on the vsc_sds start tag
        sdsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
        // switched to ERROR only when an errcode or errmsg element is seen
        sdsMsg.setType(IQ.Type.RESULT);

        // the event right after the root tag must be the opcode start tag
        int eventType = parser.next();
        if ((eventType != XmlPullParser.START_TAG) || !parser.getName().equals("opcode"))
            throw new Exception("missing vsc_sds opcode");
        String opcode = parser.nextText().trim();
        sdsMsg.setOpcode(opcode);
        if (!opcode.equals("REP_safe") && !opcode.equals("REP_vouchers_stored") && !opcode.equals("REP_receipts")
                && !opcode.equals("REP_receipt_filed") && !opcode.equals("REP_payments")
                && !opcode.equals("REP_payment_removed"))
            throw new Exception("Unsupported vsc_sds opcode "+opcode);

        boolean done = false;
        while (!done)
        {// < >
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
            {// process subtags
                String name = parser.getName();
                if (name.equals("errcode"))
                {// set it
                    sdsMsg.setErrcode(Integer.parseInt(parser.nextText().trim()));
                    sdsMsg.setType(IQ.Type.ERROR);
                }// set it
                else if (name.equals("errmsg"))
                {// save
                    sdsMsg.setErrmsg(parser.nextText());
                    sdsMsg.setType(IQ.Type.ERROR);
                }// save
                else if (name.equals("file"))
                    sdsMsg.addFile(parser.getAttributeValue(null, "name"), parser.nextText().trim());
                else if (name.equals("receipt"))
                    sdsMsg.addReceipt(parser.getAttributeValue(null, "id"), parser.nextText().trim());
                else if (name.equals("payment"))
                    sdsMsg.addPayment(parser.getAttributeValue(null, "id"), parser.nextText().trim());
                else if (name.equals("token"))
                    sdsMsg.addToken(parseToken(parser));
            }// process subtags
            else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag))
                done = true;
            else if (eventType == XmlPullParser.END_DOCUMENT)
                throw new Exception("unterminated vsc_sds");
        }// < >
        return sdsMsg;
    }// parseIQ



    /** Reads a <token> element (the parser is on its start tag) up to its end tag.
     * @return the token, or null if it is malformed
     */
    private XMLToken parseToken(XmlPullParser parser) throws Exception
    {// parseToken
        Hashtable<String,String> vals = new Hashtable<>();
        int eventType = parser.next();
        while (!((eventType == XmlPullParser.END_TAG) && parser.getName().equals("token")))
        {// each child
            if (eventType == XmlPullParser.START_TAG)
                vals.put(parser.getName(), parser.nextText().trim());
            else if (eventType == XmlPullParser.END_DOCUMENT)
                throw new Exception("unterminated token");
            eventType = parser.next();
        }// each child
        // rebuilt as a dom4j element so XMLToken does the checks
        Element tokElt = DocumentHelper.createElement("token");
        for (String name : new String[] {"serial", "quantity", "asset", "issuer", "signature"})
            if (vals.containsKey(name))
                tokElt.addElement(name).setText(vals.get(name));
        return XMLToken.getTokenRep(tokElt);
    }// parseToken

}// SDSMessageProvider class
