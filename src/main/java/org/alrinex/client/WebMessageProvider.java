package org.alrinex.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/** This class parses the web_vsc message extension, by which a website asks the
 * wallet for a payment: <web_vsc xmlns="jabber:message:voucher-safe#web-vsc">
 * <opcode>REQ_payment</opcode><payee/><amount/><asset/><memo/></web_vsc>
 * The result is a DefaultPacketExtension holding each child's text by name.
 */
public class WebMessageProvider implements PacketExtensionProvider
{// WebMessageProvider class
    // members
    private static final String M_EndTag = "web_vsc";


    public WebMessageProvider()
    {// constructor
        super();
        return;
    }// constructor



    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception
    {// parseExtension
        DefaultPacketExtension webExt = new DefaultPacketExtension(parser.getName(), parser.getNamespace());
        boolean done = false;
        while (!done)
        {// < >
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG)
                webExt.setValue(parser.getName(), parser.nextText().trim());
            else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag))
                done = true;
            else if (eventType == XmlPullParser.END_DOCUMENT)
                throw new Exception("unterminated web_vsc");
        }// < >
        return webExt;
    }// parseExtension

}// WebMessageProvider class
