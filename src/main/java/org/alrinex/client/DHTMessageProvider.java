package org.alrinex.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** This class provisions for the DHTMessage class.
 */
public class DHTMessageProvider implements IQProvider
{// DHTMessageProvider class
    // members
    private static final String M_EndTag = "vsc_dht";
   
    
    public DHTMessageProvider() 
    {// constructor
        super();
        return;
    }// constructor
    
    
    
    
    
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception 
    {// parseIQ
        DHTMessage dhtMsg = new DHTMessage();
        // Records the root element's name and namespace. The parser is positioned on the vsc_dht
        // start tag.
        dhtMsg.addExtension(new DefaultPacketExtension(parser.getName(), 
                parser.getNamespace()));
        // Switched to ERROR only when an errcode element is seen.
        dhtMsg.setType(IQ.Type.RESULT); //unless otherwise detected
        
        
        // get opcode and set it
        String opcode = "";
        boolean done = false;
        // The event right after the root tag must be the opcode start tag. Any text between them,
        // including whitespace, is rejected.
        int eventType = parser.next();
        if (eventType == XmlPullParser.START_TAG)
        {// opcode
            if (parser.getName().equals("opcode"))
            {// save it
                opcode = parser.nextText().trim();
                dhtMsg.setOpcode(opcode);
            }// save it
            else
            {// missing opcode
                throw new Exception("missing vsc_dht opcode");
            }// missing opcode
        }// opcode
        else
        {// missing opcode
            throw new Exception("missing vsc_dht opcode");
        }// missing opcode
        
        
        // process based on opcode. Either an error is seen, or else we have a successful reply
        if (opcode.equalsIgnoreCase("REP_records"))
        {// get all records
            while (!done) 
            {// < >
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) 
                {// process subtags
                    if (parser.getName().equals("errcode"))
                    {// set it
                        // A non-numeric errcode throws NumberFormatException out of parseIQ.
                        dhtMsg.setErrcode(Integer.parseInt(parser.nextText()));
                        dhtMsg.setType(IQ.Type.ERROR);
                    }// set it
                    else if (parser.getName().equals("errmsg"))
                        dhtMsg.setErrmsg(parser.nextText());
                    
                    else if (parser.getName().equals("record_list"))
                        parseRecordList(parser, dhtMsg);
                }// process subtags
                else if ((eventType == XmlPullParser.END_TAG) && 
                        (parser.getName().equals(DHTMessageProvider.M_EndTag))) 
                {// done, hit the end
                    done = true;
                }// done, hit the end
            }// < >
        }// get all records
        
        
        // Both of these opcodes have no payload on success; either may carry an error.
        else if (opcode.equalsIgnoreCase("REP_records_marked") ||
                opcode.equalsIgnoreCase("REP_receipt_stored"))
        {// success or error
            while (!done) 
            {// < >
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) 
                {// process subtags
                    if (parser.getName().equals("errcode"))
                    {// set it
                        dhtMsg.setErrcode(Integer.parseInt(parser.nextText()));
                        dhtMsg.setType(IQ.Type.ERROR);
                    }// set it
                    
                    else if (parser.getName().equals("errmsg"))
                    {// save
                        dhtMsg.setErrmsg(parser.nextText());
                    }// save
                }// process subtags
                else if ((eventType == XmlPullParser.END_TAG) && 
                        (parser.getName().equals(DHTMessageProvider.M_EndTag))) 
                {// done, hit the end
                    done = true;
                }// done, hit the end
            }// < >
        }// success or error
            
            
            
        // An opcode was given and it isn't recognized.
        else
        {// bad opcode
            // Unknown opcodes fail the whole parse, not just this message.
            throw new Exception("Unsupported vsc_dht opcode "+opcode);
        }// bad opcode
        
        // default
        return dhtMsg;
    }// parseIQ
    
    
    
    
    
    //  method definitions
    /** Parses the list of records on a retrieval op into the message.
     *  Each must have a numeric ID and a non-empty value.
     * 
     * @param parser Must not be null
     * @param dhtMsg Must not be null
     * @throws Exception if an input is null or a record is malformed
     */
    private void parseRecordList(XmlPullParser parser, DHTMessage dhtMsg) throws Exception
    {// parseRecordList
        if ((parser != null) && (dhtMsg != null))
        {// ok to proceed
            boolean done = false;
            int eventType;
            
            while (!done) 
            {// < >
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) 
                {// process subtags
                    if (parser.getName().equals("record"))
                    {// enumerate'em
                        if (parser.getAttributeCount() < 1)
                            throw new Exception("Record id missing on DHT <record>");
                        // The ID is taken from the first attribute, whatever its name.
                        String idTxt = parser.getAttributeValue(0);
                        if (idTxt.isEmpty())
                            throw new Exception("Record id missing on DHT <record>");
                        Integer id = null;
                        try
                        {// must be numeric
                            // Zero or negative IDs pass here, but addRecord silently drops them.
                            id = Integer.parseInt(idTxt);
                        }// must be numeric
                        catch (NumberFormatException nfe)
                        {// not numeric, treat it as an exception
                            throw new Exception("Non-numeric record id on DHT <record>", nfe);
                        }// not numeric, treat it as an exception
                        // nextText reads up to the record's end tag. An empty body is rejected.
                        String rec = parser.nextText();
                        if (rec.isEmpty())
                            throw new Exception("Empty DHT <record/>");
                        dhtMsg.addRecord(id, rec);
                    }// enumerate'em
                }// process subtags
                else if ((eventType == XmlPullParser.END_TAG) && 
                        (parser.getName().equals("record_list"))) 
                {// done, hit the end
                    done = true;
                }// done, hit the end
            }// < >
        }// ok to proceed
        else
        {// catch misbehavior
            throw new Exception("Null input passed");
        }// catch misbehavior
    }// parseRecordList
    
    
}// DHTMessageProvider class
