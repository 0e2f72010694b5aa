/*
 * Builds SVGSVXIQ packets from vsc_ofs IQ XML, for exchange-to-exchange replies and requests
 * alike. As with the market provider, the opcode must be the first child. REP_svx_message reads
 * error fields and a reply blob, and REQ_svx_message reads a message blob and an exchange id. Each
 * case loops until the vsc_ofs end tag, and any other opcode is logged and thrown.
 */
package org.alrinex.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This implements the IQProvider interface for purposes of parsing exchange-to-exchange (SVX)
 * IQ traffic, both replies and incoming requests.
 * 
 */
public final class SVGSVXIQProvider implements IQProvider 
{
	private static final String	M_EndTag = "vsc_ofs";
    
	public SVGSVXIQProvider()
	{
		return;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		SVGSVXIQ	ofsMsg = new SVGSVXIQ();
		boolean 	done;
		int			eventType;
		String		opcode;

		ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
		// The request branch never changes the type, so a REQ_svx_message IQ stays RESULT; only
		// errcode or errmsg in a reply set ERROR.
		ofsMsg.setType(IQ.Type.RESULT);
				
		// Only this single event is inspected; if it is not a start tag, the method ends in the
		// missing-opcode exception.
		eventType = parser.next();
		opcode = "";

		if (eventType == XmlPullParser.START_TAG)
		{
			if (parser.getName().equals("opcode"))
			{
				opcode = parser.nextText().trim();
				ofsMsg.setOpcode(opcode);

				if (opcode.equalsIgnoreCase("REP_svx_message"))
				{
					done = false;

					while (!done)
					{
						eventType = parser.next();

						if (eventType == XmlPullParser.START_TAG)
						{
							if (parser.getName().equals("errcode"))
							{
								// Non-numeric errcode text throws NumberFormatException out of
								// parseIQ.
								ofsMsg.setErrCode(Integer.parseInt(parser.nextText()));
								ofsMsg.setType(IQ.Type.ERROR);
							}
							else if (parser.getName().equals("errmsg"))
							{
								ofsMsg.setErrMsg(parser.nextText());
								ofsMsg.setType(IQ.Type.ERROR);
							}
							else if (parser.getName().equals("rep_blob"))
								ofsMsg.setRepBlob(parser.nextText());
						}
						else if (eventType == XmlPullParser.END_TAG)
						{
							if (parser.getName().equals(M_EndTag))
								done = true;
						}
					}
				}
				else if (opcode.equalsIgnoreCase("REQ_svx_message"))
				{
					done = false;

					while (!done)
					{
						eventType = parser.next();

						if (eventType == XmlPullParser.START_TAG)
						{
							// Blob and exchange id are stored untrimmed, exactly as parsed.
							if (parser.getName().equals("msg_blob"))
								ofsMsg.setMsgBlob(parser.nextText());
							else if (parser.getName().equals("sv_exchange"))
								ofsMsg.setSVXId(parser.nextText());
						}
						else if (eventType == XmlPullParser.END_TAG)
						{
							if (parser.getName().equals(M_EndTag))
								done = true;
						}
					}
				}
				else
				{
					Log.error("Unsupported incoming opcode " + opcode);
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
		
		// Reached only after one of the two accepted opcodes has been read through to the vsc_ofs
		// end tag.
		return ofsMsg;
	}
}
