/*
 * Builds SVGSVMIQ replies and SVGSVMMessage extensions from vsc_ofs XML. Both parse methods expect
 * the parser to sit on the vsc_ofs start tag and read the opcode from the very next event. They
 * then loop over events until the vsc_ofs end tag, filling fields by child element name and
 * skipping names they don't know. A missing or unsupported opcode is logged and thrown as an
 * Exception. The IQ path accepts only REP_ssm_message, and the extension path accepts ticker
 * events, which it hands to parseTickerEvent, and system broadcasts.
 */
package org.alrinex.client;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This implements the IQProvider and PacketExtensionProvider interfaces for purposes of parsing market-specific 
 * IQ replies and Message extensions (ticker events and system broadcasts).
 * 
 */
public final class SVGSVMMessageProvider implements IQProvider, PacketExtensionProvider
{
	/**
	 * End-tag name that stops each read loop; the loops end only when they meet an end tag with
	 * exactly this name.
	 */
	private static final String	M_EndTag = "vsc_ofs";
    
	public SVGSVMMessageProvider()
	{
		return;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		SVGSVMIQ		ofsMsg = new SVGSVMIQ();
		boolean 		done;
		int				eventType;
		String			opcode;

		// Must run before parser.next(), while the parser is still on the root element, so that
		// the root's name and namespace are recorded.
		ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
		// Starts as RESULT; an errcode or errmsg child switches it to ERROR, and SSMListener
		// relies on that type to treat an undecryptable blob as an error reply.
		ofsMsg.setType(IQ.Type.RESULT);
				
		// Only this one event is checked, so anything other than a start tag here, text included,
		// ends in the missing-opcode exception.
		eventType = parser.next();
		opcode = "";

		if (eventType == XmlPullParser.START_TAG)
		{
			if (parser.getName().equals("opcode"))
			{
				opcode = parser.nextText().trim();
				ofsMsg.setOpcode(opcode);

				if (opcode.equalsIgnoreCase("REP_ssm_message"))
				{
					done = false;

					while (!done)
					{
						eventType = parser.next();

						if (eventType == XmlPullParser.START_TAG)
						{
							if (parser.getName().equals("errcode"))
							{
								// Integer.parseInt throws NumberFormatException on non-numeric
								// text, and that exception propagates out of parseIQ.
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

					return ofsMsg;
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

		// Reached when the first event after the root element is not a start tag.
		Log.error("Missing opcode");
		throw new Exception("missing vsc_ofs opcode");
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception
	{
		SVGSVMMessage	ofsMsg = new SVGSVMMessage();
		boolean 		done;
		int				eventType;
		String			opcode;

		// Recorded before the parser advances, for the same reason as in parseIQ.
		ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
		
		eventType = parser.next();
		opcode = "";

		if (eventType == XmlPullParser.START_TAG)
		{
			if (parser.getName().equals("opcode"))
			{
				opcode = parser.nextText().trim();
				ofsMsg.setOpcode(opcode);

				if (opcode.equalsIgnoreCase("NFY_ticker_event"))
				{
					done = false;

					while (!done)
					{
						eventType = parser.next();

						if (eventType == XmlPullParser.START_TAG)
						{
							// parseTickerEvent consumes events through the closing ticker tag, so
							// this loop resumes after the ticker element.
							if (parser.getName().equals("ticker"))
								parseTickerEvent(parser, ofsMsg);
							else if (parser.getName().equals("signature"))
								ofsMsg.setSignature(parser.nextText().trim());
						}
						else if (eventType == XmlPullParser.END_TAG)
						{
							if (parser.getName().equals(M_EndTag))
								done = true;
						}
					}
				}
				else if (opcode.equalsIgnoreCase("NFY_sys_broadcast"))
				{
					done = false;

					while (!done)
					{
						eventType = parser.next();

						if (eventType == XmlPullParser.START_TAG)
						{
							// The level and text are stored untrimmed, unlike the opcode and
							// signature, so " info " would not equal "info" when SSMListener
							// compares it.
							if (parser.getName().equals("level"))
								ofsMsg.setLevel(parser.nextText());
							else if (parser.getName().equals("text"))
								ofsMsg.setText(parser.nextText());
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
		
		return ofsMsg;			
	}
	
	/**
	 * Reads the children of one ticker element until its end tag. Parse errors from the number
	 * conversions propagate out, and values of zero or less parse without error but leave the
	 * message's fields unchanged because of the setters' positive-only checks.
	 */
	private void parseTickerEvent(XmlPullParser parser, SVGSVMMessage ofsMsg) throws Exception
	{
		boolean 		done;
		int				eventType;

		if (parser == null || ofsMsg == null)
			throw new Exception("Null input passed");
		
		done = false;

		while (!done)
		{
			eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG)
			{
				if (parser.getName().equals("seriesId"))
					ofsMsg.setSeriesId(parser.nextText().trim());
				else if (parser.getName().equals("quantity"))
					ofsMsg.setQuantity(Double.parseDouble(parser.nextText()));
				else if (parser.getName().equals("price"))
					ofsMsg.setPrice(Float.parseFloat(parser.nextText()));
				else if (parser.getName().equals("timestamp"))
					ofsMsg.setTimestamp(Long.parseLong(parser.nextText()));
				else if (parser.getName().equals("orderIds"))
					ofsMsg.setOrderIds(parser.nextText().trim());
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				// Stops at the ticker end tag, not at vsc_ofs, and leaves the parser there for the
				// caller's loop.
				if (parser.getName().equals("ticker"))
					done = true;
			}
		}
		
		return;
	}
}
