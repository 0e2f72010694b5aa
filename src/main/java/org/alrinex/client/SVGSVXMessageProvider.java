/*
 * Turns incoming vsc_ofs XML into SVGSVXIQ replies and SVGSVXMessage broadcasts, acting as a Smack
 * IQ provider and packet-extension provider. Both parse methods follow one pattern. Each records
 * the current element's name and namespace as a DefaultPacketExtension, requires an opcode element
 * as the very next event, and accepts one opcode. It then scans child start tags until the closing
 * vsc_ofs tag. Failures reach the caller as thrown exceptions, never as a null result.
 */
package org.alrinex.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public final class SVGSVXMessageProvider implements IQProvider, PacketExtensionProvider
{
    /**
     * Name of the closing tag that ends both scan loops; it matches the element name SVGSVXMessage
     * reports.
     */
    private final static String    M_EndTag = "vsc_ofs";
    
    public SVGSVXMessageProvider()
    {
        super();
    }
    
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        int     eventType;
        String  opcode;
        SVGSVXIQ      ofsMsg;

        ofsMsg = new SVGSVXIQ();
        // The parser's current name and namespace are read here, before next() moves on, so this
        // call must stay ahead of the first parser.next().
        ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
        // Defaults to RESULT; the loop below switches it to ERROR as soon as an errcode or errmsg
        // element appears.
        ofsMsg.setType(IQ.Type.RESULT);
        // The opcode start tag must be the immediate next event, so any text, even whitespace,
        // between the two tags gives a non-START_TAG event and throws.
        eventType = parser.next();
        if (eventType == XmlPullParser.START_TAG)
        {
            if (parser.getName().equals("opcode"))
            {
                // The opcode is trimmed, so whitespace around it is tolerated; only
                // REP_svx_message, in any letter case, is accepted for IQs.
                opcode = parser.nextText().trim();
                ofsMsg.setOpcode(opcode);
                if (opcode.equalsIgnoreCase("REP_svx_message"))
                {
                    boolean done = false;
                    // Reads events until the END_TAG named vsc_ofs; start tags of unknown children
                    // are skipped, and the events inside them pass through later iterations
                    // without effect.
                    while(!done)
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG)
                        {
                            if (parser.getName().equals("errcode"))
                            {
                                // The text is not trimmed, so a value like " 42" makes
                                // Integer.parseInt throw NumberFormatException out of parseIQ.
                                ofsMsg.setErrCode(Integer.parseInt(parser.nextText()));
                                ofsMsg.setType(IQ.Type.ERROR);
                            }
                            else
                            {
                                if (parser.getName().equals("errmsg"))
                                {
                                    ofsMsg.setErrMsg(parser.nextText());
                                    ofsMsg.setType(IQ.Type.ERROR);
                                }
                                else
                                {
                                    if (parser.getName().equals("rep_blob"))
                                    {
                                        // nextText leaves the parser on the element's END_TAG, so
                                        // the next pass resumes after it; an empty blob is ignored
                                        // by setRepBlob and stays empty.
                                        ofsMsg.setRepBlob(parser.nextText());
                                    }
                                }
                            }
                        }
                        else// NOPMD
                        {
                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if (parser.getName().equals(M_EndTag))
                                {
                                    done = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    Log.error("Unsupported opcode " + opcode);
                    // Any other opcode is refused here, including REQ_svx_message, which SVGSVXIQ
                    // itself can write.
                    throw new Exception("Unsupported vsc_ofs opcode " + opcode);
                }
            }
            else
            {
                Log.error("Missing opcode");
                throw new Exception("missing vsc_ofs opcode");
            }
        }
        else
        {
            Log.error("Missing opcode");
            throw new Exception("missing vsc_ofs opcode");
        }
        return(ofsMsg);
    }
    
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception
    {
        int     eventType;
        String  opcode;
        SVGSVXMessage ofsMsg;

        ofsMsg = new SVGSVXMessage();
        ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
        eventType = parser.next();
        if (eventType == XmlPullParser.START_TAG)
        {
            if (parser.getName().equals("opcode"))
            {
                opcode = parser.nextText().trim();
                ofsMsg.setOpcode(opcode);
                // Only NFY_sys_broadcast, trimmed and compared without regard to case, is
                // accepted; the loop then collects level and text until the closing vsc_ofs tag.
                if (opcode.equalsIgnoreCase("NFY_sys_broadcast"))
                {
                    boolean done = false;
                    
                    while(!done)
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG)
                        {
                            if (parser.getName().equals("level"))
                            {
                                // Values are passed untrimmed, and an empty level or text is
                                // ignored by the setters and stays at the empty default.
                                ofsMsg.setLevel(parser.nextText());
                            }
                            else
                            {
                                if (parser.getName().equals("text"))
                                {
                                    ofsMsg.setText(parser.nextText());
                                }
                            }
                        }
                        else// NOPMD
                        {
                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if (parser.getName().equals(M_EndTag))
                                {
                                    done = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    Log.error("Unsupported opcode " + opcode);
                    throw new Exception("Unsupported vsc_ofs opcode " + opcode);
                }
            }
            else
            {
                Log.error("Missing opcode");
                throw new Exception("missing vsc_ofs opcode");
            }
        }
        else
        {
            Log.error("Missing opcode");
            throw new Exception("missing vsc_ofs opcode");
        }
        return(ofsMsg);
    }
}
