/*
 * Holds the data of a market notification, ticker event or system broadcast, in a Message that is
 * also its own packet extension, so the same object can be filled by a parser and written back out
 * as XML. Each setter keeps the field's old value when given null, empty, non-positive or
 * malformed input, so the fields start at empty strings and zeros and never become null. toXML
 * picks what to write from the opcode. Ticker events write series, quantity, price, timestamp,
 * order ids and signature, broadcasts write level and text, and any other opcode logs an error and
 * writes only the opcode element.
 */
package org.alrinex.client;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This overloads the Message class for purposes of setting/getting market-specific data
 * (ticker events and system broadcasts) carried in Message extensions.
 * 
 *
 */
public final class SVGSVMMessage extends Message implements PacketExtension
{
	/**
	 * Decides which branch toXML takes, and stays "" until setOpcode receives a non-empty value.
	 */
	private String		m_Opcode;
	private String		m_SeriesId;
	private double		m_Quantity;
	private float		m_Price;
	private long		m_Timestamp;
	/**
	 * Holds a value only when it contains a colon, because setOrderIds rejects anything else.
	 */
	private String		m_OrderIds;
	private String		m_Signature;
	private String		m_Level;
	private String		m_Text;

	/**
	 * Sets every String field to "" so the getters and toXML never meet null; the numeric fields
	 * stay at 0.
	 */
	public SVGSVMMessage()
	{
		m_Text = "";
		m_Level = "";
		m_Signature = "";
		m_OrderIds = "";
		m_SeriesId = "";
		m_Opcode = "";
		
		return;
	}
	
	public String getOpcode()
	{
		return m_Opcode;
	}
	
	public String getSeriesId()
	{
		return m_SeriesId;
	}
	
	public double getQuantity()
	{
		return m_Quantity;
	}
	
	public float getPrice()
	{
		return m_Price;
	}
	
	public long getTimestamp()
	{
		return m_Timestamp;
	}
	
	public String getOrderIds()
	{
		return m_OrderIds;
	}
	
	public String getSignature()
	{
		return m_Signature;
	}
	
	public String getLevel()
	{
		return m_Level;
	}

	public String getText()
	{
		return m_Text;
	}
	
	public void setOpcode(String opcode)
	{
		// Null or empty input is ignored, leaving the previous opcode in place; the same rule
		// holds for the other string setters except setOrderIds.
		if (opcode != null && !opcode.isEmpty())
			m_Opcode = new String(opcode);
		
		return;
	}
	
	public void setSeriesId(String series)
	{
		if (series != null && !series.isEmpty())
			m_SeriesId = new String(series);
		
		return;
	}
	
	public void setQuantity(double amt)
	{
		// Zero or negative amounts are dropped, so a quantity of -5.0 leaves m_Quantity at 0.0 or
		// its earlier value; setPrice and setTimestamp apply the same positive-only rule.
		if (amt > 0.0)
			m_Quantity = amt;
			
		return;
	}
	
	public void setPrice(float price)
	{
		if (price > 0.0f)
			m_Price = price;
		
		return;
	}
	
	public void setTimestamp(long time)
	{
		if (time > 0)
			m_Timestamp = time;
		
		return;
	}
	
	public void setOrderIds(String ids)
	{
		// A value without a colon, such as "42", is dropped, while "42:43" is stored.
		if (ids != null && ids.indexOf(':') != -1)
			m_OrderIds = new String(ids);
		
		return;
	}
	
	public void setSignature(String sig)
	{
		if (sig != null && !sig.isEmpty())
			m_Signature = new String(sig);
		
		return;
	}
	
	public void setLevel(String level)
	{
		if (level != null && !level.isEmpty())
			m_Level = new String(level);
		
		return;
	}

	public void setText(String text)
	{
		if (text != null && !text.isEmpty())
			m_Text = new String(text);
		
		return;
	}

    public String getElementName() {
        return "vsc_ofs";
    }

    public String getNamespace() {
        return "jabber:message:silent-market#vsc-ofs";
    }
    
    @Override
	public String toXML()
	{
    	StringBuilder	xml = new StringBuilder(2048);
    	DecimalFormat	df;

    	// The opcode is appended unescaped, unlike the other string fields below.
    	xml.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");
    	xml.append("<opcode>" + m_Opcode + "</opcode>");

    	if (m_Opcode.equalsIgnoreCase("NFY_ticker_event"))
    	{
    		xml.append("<ticker>");
    		xml.append("<seriesId>" + StringUtils.escapeForXML(m_SeriesId) + "</seriesId>");
    		
    	    // Locale.US fixes '.' as the decimal separator whatever the default locale is, four
    	    // fixed fraction digits pad or round, and with a grouping size of 0 no thousands
    	    // separator is written, so 1234.5 becomes "1234.5000".
    	    df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    	    df.setMaximumFractionDigits(4);
    	    df.setMinimumFractionDigits(4);
    	    df.setGroupingSize(0);
    	    xml.append("<quantity>" + df.format(m_Quantity) + "</quantity>");

    	    // The float price is widened to double before formatting and then rounded to four
    	    // places, so 0.1f is written as "0.1000".
    	    xml.append("<price>" + df.format(m_Price) + "</price>");
    		xml.append("<timestamp>" + m_Timestamp + "</timestamp>");
    		xml.append("<orderIds>" + StringUtils.escapeForXML(m_OrderIds) + "</orderIds>");
    		xml.append("</ticker>");
    		xml.append("<signature>" + StringUtils.escapeForXML(m_Signature) + "</signature>");
    	}
    	else if (m_Opcode.equalsIgnoreCase("NFY_sys_broadcast"))
    	{
    		xml.append("<level>" + StringUtils.escapeForXML(m_Level) + "</level>");
    		xml.append("<text>" + StringUtils.escapeForXML(m_Text) + "</text>");
    	}
    	else
    		Log.error("Improper Message opcode " + m_Opcode);

    	// Runs for every opcode, so an unknown opcode still yields a well-formed element that
    	// holds only the opcode.
    	xml.append("</" + getElementName() + ">");
    	
    	return xml.toString();
	}
}
