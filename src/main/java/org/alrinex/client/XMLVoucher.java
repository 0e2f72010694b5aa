package org.alrinex.client;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Class to hold an XML voucher and provide methods for extracting voucher data.
 **/
public final class XMLVoucher implements Cloneable, Comparable {
  
  /** Number of grams per troy ounce */
  static public final double M_GramsPerOz = 31.1034768;

  /** Time/Date format for voucher expiry */
  static public final String M_DateFmt = "yyyy-MMM-dd HH:mm:ss";

  /** Number of significant decimal places (for display) */
  static public final int M_Precision = 4;

  /** Valid elements for a voucher document */
  static private Vector<String> m_VoucherElements = getVoucherElements();
  
  /** Amount of this particular asset represented by this voucher */
  private Double m_Quantity = new Double(0.0);
  
  /** Units of measure represented in quantity */
  private String m_Units;
  
  /** Asset represented by this voucher */
  private String m_Asset;
  
  /** Issuer of this particular voucher */
  private String m_Issuer;
  
  /** Voucher expiration date */
  private Date m_Expiry;
  
  /** Voucher generation */
  private Integer m_Generation;
  
  /** Serial number string */
  private String m_SerialNumber;
  
  /** Expected periodic growth rate of asset */
  private Double m_Growth = new Double(0.0);
  
  /** Units used in calculating that growth */
  private String m_GrowthUnits;
  
  /** Expected periodic cost of storing/cashing asset */
  private Double m_Cost = new Double(0.0);
  
  /** Units used in calculating that cost */
  private String m_CostUnits;
  
  /** Expected number of days used in NPV calculations (0 = undefined) */
  private Integer m_ValidDays;
  
  /** Base-64 encoded signature of these voucher details */
  private String m_Signature = "";
  
  /** We have only been initialized from a valid voucher */
  private boolean m_Initialized;
  

  /** Builds the list of valid voucher element names
  **/
  strictfp
  private static Vector<String> getVoucherElements() {
    // The list includes voucher, details and signature. These names pass the membership test but
    // are rejected inside details by the final else.
    Vector<String> vElts = new Vector<String>(15);
    vElts.add(new String("voucher"));
    vElts.add(new String("details"));
    vElts.add(new String("quantity"));
    vElts.add(new String("units"));
    vElts.add(new String("asset"));
    vElts.add(new String("issuer"));
    vElts.add(new String("expiry"));
    vElts.add(new String("generation"));
    vElts.add(new String("serial"));
    vElts.add(new String("growth"));
    vElts.add(new String("gunits"));
    vElts.add(new String("cost"));
    vElts.add(new String("cunits"));
    vElts.add(new String("vdays"));
    vElts.add(new String("signature"));
    return(vElts);
  }

  /** Default constructor
  **/
  public XMLVoucher()
  {
    // Every string and boxed field starts non-null, so isEmpty, clone and hashCode never meet
    // null. Expiry defaults to the construction time.
    m_SerialNumber = "";
    m_Issuer = "";
    m_Asset = "";
    m_Units = "";
    m_CostUnits = "";
    m_GrowthUnits = "";
    m_Generation = new Integer(0);
    m_ValidDays = new Integer(0);
    m_Expiry = new Date();
  }

  /** Getter method for quantity member
   * @return voucher quantity
   **/
  strictfp
  public double getQuantity()
  {
    return(m_Quantity);
  }

  /** Getter method for quantity member converted into base units of voucher asset
   * @return voucher quantity
   **/
  strictfp
  public double baseUnitValue()
  {
    double val = m_Quantity;
    // Get conversion factor
    double convRatio = VPAssetConfig.getBaseUnitConversion(m_Asset, m_Units);
    // If unit conversion is needed
    if (convRatio != 1.00) {
      // The quantity is divided by the ratio, e.g. 62.2 with ratio 2.0 gives 31.1 base units. A
      // ratio of exactly 1.0 skips the division.
      val /= convRatio;
    }
    return(val);
  }
  
  /** Getter method for units member
   * @return voucher units
   **/
  strictfp
  public String getUnits()
  {
    return(new String(m_Units));
  }
  
  /** Base units of this voucher's asset
   * @return base units for asset
   **/
  strictfp
  public String baseUnits()
  {
    return(VPAssetConfig.getBaseUnits(m_Asset));
  }
  
  /** Display units corresponding to the base units of an asset
   * @param asset asset name
   * @return display units for asset
   **/
  strictfp
  public static String getDisplayUnits(String asset)
  {
    // Looks up the asset's base units first, then their display form.
    return(VPAssetConfig.getDisplayUnits(asset, VPAssetConfig.getBaseUnits(asset)));
  }
  
  /** Getter method for asset member
   * @return voucher asset
   **/
  strictfp
  public String getAsset()
  {
    return(new String(m_Asset));
  }
  
  /** Getter method for issuer member
   * @return voucher issuer id
   **/
  strictfp
  public String getIssuer()
  {
    return(new String(m_Issuer));
  }
  
  /** Getter method for serial member
   * @return voucher serial number
   **/
  strictfp
  public String getSerialNumber()
  {
    return(new String(m_SerialNumber));
  }
  
  /** Getter method for growth rate member
   * @return voucher expected growth rate
   **/
  strictfp
  public double getGrowth()
  {
    return(m_Growth);
  }
  
  /** Getter method for growth units member
   * @return voucher growth units
   **/
  strictfp
  public String getGrowthUnits()
  {
    return(new String(m_GrowthUnits));
  }
  
  /** Getter method for cost rate member
   * @return voucher expected cost rate
   **/
  strictfp
  public double getCost()
  {
    return(m_Cost);
  }
  
  /** Getter method for cost units member
   * @return voucher cost units
   **/
  strictfp
  public String getCostUnits()
  {
    return(new String(m_CostUnits));
  }
  
  /** Getter method for valid days value
   * @return voucher valid days value
   **/
  strictfp
  public int getValidDays()
  {
    return(m_ValidDays);
  }
  
  /** Getter method for signature member
   * @return voucher signature
   **/
  strictfp
  public String getSignature()
  {
    return(new String(m_Signature));
  }
  
  /** Getter method for expiration member
   * @return voucher expiration
   **/
  strictfp
  public Date getExpiration()
  {
    // Date is mutable, so a copy is returned and callers cannot change the stored expiry.
    return(new Date(m_Expiry.getTime()));
  }
  
  /** Getter method for generation value
   * @return voucher generation
   **/
  strictfp
  public int getGeneration()
  {
    return(m_Generation);
  }
  
  /** Initialization predicate (we were built from a valid voucher block)
   * @return initialization flag
   **/
  strictfp
  public boolean isInit()
  {
    return(m_Initialized);
  }
  
  /** Evaluate an XML voucher document for expiration.
   * @return true if voucher has passed its expiration date
   */
  strictfp
  public boolean isExpired()
  {
    Date now = new Date();
    Calendar cal = Calendar.getInstance();
    int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
    int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);
    // The expiry is shifted by the current zone and DST offsets before comparing it with now.
    // daysOld applies the same shift, so the two must change together.
    Date trueExp = new Date(m_Expiry.getTime() +
                            gmtOffsetMillis +
                            dstOffsetMillis);
    return(now.after(trueExp));
  }
 
  /** Return the age (in days) of this voucher
   * @return days
   **/
  strictfp
  private int daysOld() {
    // NPV not enabled...
    if(m_ValidDays == 0) {
      return(0);
    }
    
    // Back out the issuance date
    Calendar origin = Calendar.getInstance();
    int gmtOffsetMillis = origin.get(Calendar.ZONE_OFFSET);
    int dstOffsetMillis = origin.get(Calendar.DST_OFFSET);
    Date trueExp = new Date(m_Expiry.getTime() +
                            gmtOffsetMillis +
                            dstOffsetMillis);
    origin.setTime(trueExp);
    // Issuance is the shifted expiry minus vdays. For example, vdays 30 and an expiry 10 days
    // ahead put issuance 20 days ago, giving an age of 20.
    origin.add(Calendar.DAY_OF_YEAR, -m_ValidDays);
    Date issued = origin.getTime();

    // Subtract from now to get days old
    Date now = new Date();
    long age = now.getTime() - issued.getTime();
    // Integer division truncates to whole days, and 86,400,000 ms per day fits in an int.
    int days = (int) (age / (1000 * 60 * 60 * 24));
    return(days);
  }
  
  
  /** Builds an XMLVoucher member from a raw XML document block.
   * @param xmlRep XML representation of a voucher
   * @return Volatile XMLVoucher instance
   * @throws DocumentException
   **/
  strictfp
  public static XMLVoucher getVoucherRep(String xmlRep)
    throws DocumentException {
    
    // Convert to an XML/dom4j element class
    Element vouchElt = EncodingUtils.buildElement(xmlRep);
    if (vouchElt == null) {
      // A null element from buildElement becomes a DocumentException here.
      throw new DocumentException("voucher parse error");
    }
    
    // Now let getVoucherRep(Element) handle the rest and return that...
    return(getVoucherRep(vouchElt));
  }
  
  
  /** Builds an XMLVoucher member from a parsed voucher element.
   * @param vouchElt voucher element
   * @return Volatile XMLVoucher instance
   * @throws DocumentException
   **/
  strictfp
  public static XMLVoucher getVoucherRep(Element vouchElt)
    throws DocumentException {
    
    // Init a temporary voucher instance
    XMLVoucher voucher = new XMLVoucher();
    
    // Get the details block
    Element detailsElt = vouchElt.element("details");
    if (detailsElt == null) {
      throw new DocumentException("Missing <details/> element in " + vouchElt.asXML()); 
    }
    
    // Get the signature block
    Element sigElt = vouchElt.element("signature");
    if (sigElt == null) {
      throw new DocumentException("Missing <signature/> element in " + vouchElt.asXML()); 
    }
    
    // Extract signature
    String sig = sigElt.getTextTrim();
    // getTextTrim strips surrounding whitespace, so a signature made only of spaces is rejected.
    if(sig.isEmpty()) {
      throw new DocumentException("Blank <signature/> element");
    }
    voucher.m_Signature = new String(sig);
    
    // Create formatter for localized behavior 8)
    NumberFormat df = NumberFormat.getInstance(Locale.US);
    
    // Walk the elements in the details block, initialize our voucher instance
    Iterator eltIt = detailsElt.elementIterator();
    while (eltIt.hasNext()) {
      Element thisElt = (Element) eltIt.next();
      // Names are matched in lowercase, so <Quantity> is accepted. A repeated element overwrites
      // the earlier value.
      String eltName = thisElt.getName().toLowerCase();
      
      // Is this a valid voucher element?
      if (m_VoucherElements.contains(eltName) == false) {
        throw new DocumentException("Illegal voucher element: " + eltName);
      } else {
        
        if(eltName.equals("quantity")) {
          
          // Extract a double quantity value
          Number quan = null;
          try{
            // DecimalFormat.parse reads a leading number and ignores trailing text, so "12abc"
            // yields 12. A parse failure is only logged; quan stays null and the check below
            // rejects it.
            quan = df.parse(thisElt.getText());
          } catch (ParseException pe){
            Log.error("Voucher quantity parse error", pe);
          }
          // The negated comparison rejects NaN as well as zero and negatives.
          if ((quan == null) || !(quan.doubleValue() > 0.0)) {
            throw new DocumentException("Illegal quantity value: " + thisElt.getText());
          }
          voucher.m_Quantity = new Double(quan.doubleValue());
        }
        
        else if(eltName.equals("units")) {
          
          // Extract a units value
          String unitNm = thisElt.getTextTrim().toUpperCase();
          // Units are uppercased before the lookup, so the stored value is always uppercase. Asset
          // and issuer are uppercased too, but are not checked against any list.
          ArrayList<String> allUnits = VPAssetConfig.getAllUnits();
          // Is this a valid unit string?
          if (allUnits.contains(unitNm) == false) {
            throw new DocumentException("Illegal units value: " + unitNm);
          } else {
            voucher.m_Units = unitNm;
          }
        }
        
        else if(eltName.equals("asset")) {
          
          // Extract an asset value
          voucher.m_Asset = thisElt.getTextTrim().toUpperCase();
        }
        
        else if(eltName.equals("issuer")) {
          
          // Extract an issuer value
          voucher.m_Issuer = thisElt.getTextTrim().toUpperCase();
        }
        
        else if(eltName.equals("expiry")) {
          
          // Extract a date value
          String expDtstr = thisElt.getText();
          // Lenient parsing rolls out-of-range fields over, e.g. January 32 becomes February 1.
          // The text is read in the JVM default time zone.
          SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt, Locale.US);
          sdf.setLenient(true);
          try {
            voucher.m_Expiry = sdf.parse(expDtstr);
          } catch (ParseException pe) {
            throw new DocumentException("Bad date format: "+ expDtstr, pe);
          }
        }
        
        else if(eltName.equals("generation")) {
          
          // Extract a numeric generation value
          Integer gen = null;
          try {
            gen = Integer.parseInt(thisElt.getTextTrim());
          } catch (NumberFormatException nfe) {
            Log.error("Voucher generation parse error", nfe);
          }
          if ((gen == null) || (gen.intValue() <= 0)) {
            throw new DocumentException("Illegal generation value: " + thisElt.getText());
          }
          voucher.m_Generation = gen;
        }
        
        else if(eltName.equals("serial")) {
          
          // Extract a serial number value
          String serialNum = thisElt.getTextTrim();
          if (serialNum.isEmpty() == true) {
            throw new DocumentException("Empty serial number");
          }
          voucher.m_SerialNumber = serialNum;
        }
        
        else if(eltName.equals("growth")) {
          
          // Extract a numeric growth value
          Double growth = null;
          try {
            growth = Double.parseDouble(thisElt.getText());
          } catch (NumberFormatException nfe) {
            Log.error("Voucher growth parse error", nfe);
          }
          if ((growth == null) || !(growth > 0.0)) {
            throw new DocumentException("Illegal growth value: " + thisElt.getText());
          }
          voucher.m_Growth = growth;
        }
        
        else if(eltName.equals("gunits")) {
          
          // Extract a growth units value
          String growthUnits = thisElt.getTextTrim();
          if (growthUnits.isEmpty() == true) {
            throw new DocumentException("Empty growth units");
          }
          voucher.m_GrowthUnits = growthUnits;
        }
        
        else if(eltName.equals("cost")) {
          
          // Extract a numeric cost value
          Double cost = null;
          try {
            cost = Double.parseDouble(thisElt.getText());
          } catch (NumberFormatException nfe) {
            Log.error("Voucher cost parse error", nfe);
          }
          if ((cost == null) || !(cost > 0.0)) {
            throw new DocumentException("Illegal cost value: " + thisElt.getText());
          }
          voucher.m_Cost = cost;
        }
        
        else if(eltName.equals("cunits")) {
          
          // Extract a cost units value
          String costUnits = thisElt.getTextTrim();
          if (costUnits.isEmpty() == true) {
            throw new DocumentException("Empty cost units");
          }
          voucher.m_CostUnits = costUnits;
        }
        
        else if(eltName.equals("vdays")) {
          
          // Extract a numeric valid days value
          Integer days = null;
          try {
            days = Integer.parseInt(thisElt.getTextTrim());
          } catch (NumberFormatException nfe) {
            Log.error("Voucher valid days parse error", nfe);
          }
          if ((days == null) || (days.intValue() <= 0)) {
            throw new DocumentException("Illegal valid days value: " + thisElt.getText());
          }
          voucher.m_ValidDays = days;
        }
        
        else {
          
          // Known name, but not allowed inside the details block
          throw new DocumentException("Unrecognized voucher element, " + eltName);
        }
      }
    }
    
    // Have minimum set of data elements?
    if (voucher.m_Quantity <= 0.0) {
      // Absence is detected through the constructor defaults: zero quantity or generation and
      // empty strings.
      throw new DocumentException("Missing quantity");
    }
    if (voucher.m_Units.isEmpty() == true) {
      throw new DocumentException("Missing units");
    }
    if (voucher.m_Asset.isEmpty() == true) {
      throw new DocumentException("Missing asset type");
    }
    if (voucher.m_Issuer.isEmpty() == true) {
      throw new DocumentException("Missing issuer");
    }
    if (voucher.m_SerialNumber.isEmpty() == true) {
      throw new DocumentException("Missing serial number");
    }
    if (voucher.m_Generation.intValue() <= 0) {
      throw new DocumentException("Missing generation value");
    }
    
    boolean needDays = false;

    // If growth data exists, need growth units and valid days
    if(voucher.m_Growth > 0.0){
      if(voucher.m_GrowthUnits.isEmpty()){
        throw new DocumentException("Missing units for growth quanta");
      }
      needDays = true;
    }

    // If cost data exists, need cost units and valid days
    if(voucher.m_Cost > 0.0){
      if(voucher.m_CostUnits.isEmpty()){
        throw new DocumentException("Missing units for cost quanta");
      }
      needDays = true;
    }
    
    // Growth or cost without vdays is rejected because getNPV needs the period. vdays alone is
    // allowed.
    if(needDays && voucher.m_ValidDays.intValue() == 0){
      throw new DocumentException("Missing valid days");
    }

    // Only a voucher that passes every check is marked initialized; toXML and both signature
    // checks refuse any other.
    voucher.m_Initialized = true;
    
    return (voucher);
  }
  
  /** Returns the xml representation of a voucher with an optional file name.
   * @param fname optional file name attribute (may be null)
   * @return String containing xml string
   **/
  strictfp
  public String toXML(String fname){
    if (m_Initialized == false) {
      Log.error("Voucher is not properly initialized!");
      // An uninitialized voucher produces an empty string rather than partial XML.
      return("");
    }
    
    StringBuilder xml = new StringBuilder(1024);
    
    // Start with optional filename attrib for voucher
    if (fname != null && fname.isEmpty() == false) {
      xml.append("<voucher filename=\"" + StringUtils.escapeForXML(fname) + "\">");
    } else {
      xml.append("<voucher>");
    }
    
    // Add full set of details
    xml.append("<details>");
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    df.setMaximumFractionDigits(M_Precision);
    df.setMinimumFractionDigits(M_Precision);
    // A grouping size of 0 drops thousands separators, so 1234.5 is written 1234.5000, not
    // 1,234.5000. The quantity is rounded to four places, so a voucher re-read from this output
    // carries the rounded value.
    df.setGroupingSize(0);
    xml.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
    xml.append("<units>" + StringUtils.escapeForXML(m_Units) + "</units>");
    xml.append("<asset>" + StringUtils.escapeForXML(m_Asset) + "</asset>");
    xml.append("<issuer>" + StringUtils.escapeForXML(m_Issuer) + "</issuer>");
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt, Locale.US);
    xml.append("<expiry>" + sdf.format(m_Expiry) + "</expiry>");
    xml.append("<generation>" + m_Generation + "</generation>");
    xml.append("<serial>" + StringUtils.escapeForXML(m_SerialNumber) + "</serial>");
    
    // Add optional bits if present
    // Rates without forced fractional digits
    df.setMinimumFractionDigits(0);
    // Rates drop the forced trailing zeros but keep the four-place maximum, so 2.5 is written 2.5.
    if (m_Growth > 0.0) {
      xml.append("<growth>" + df.format(m_Growth) + "</growth>");
    }
    if (m_GrowthUnits.isEmpty() == false) {
      xml.append("<gunits>" + StringUtils.escapeForXML(m_GrowthUnits) + "</gunits>");
    }
    if (m_Cost > 0.0) {
      xml.append("<cost>" + df.format(m_Cost) + "</cost>");
    }
    if (m_CostUnits.isEmpty() == false) {
      xml.append("<cunits>" + StringUtils.escapeForXML(m_CostUnits) + "</cunits>");
    }
    if (m_ValidDays > 0) {
      xml.append("<vdays>" + m_ValidDays + "</vdays>");
    }
    xml.append("</details>");
    
    // Add signature block
    xml.append("<signature>" + StringUtils.escapeForXML(m_Signature) + "</signature>");
    xml.append("</voucher>");
    
    return(xml.toString());
  }
  
  /** Returns the xml representation of a voucher.
   * @return String containing xml string
   **/
  strictfp
  public String toXML() {
    return(toXML(null));
  }
  
  /** Clone this XMLVoucher entry and all member data.
   * @return Exact duplicate of this entry.
   **/
  strictfp
  public Object clone() {
    try {
      XMLVoucher nVouch = (XMLVoucher) super.clone();
      // Deep clone non-string nonprimitive member data
      nVouch.m_Expiry = (Date) m_Expiry.clone();
      nVouch.m_Quantity = new Double(m_Quantity.doubleValue());
      nVouch.m_Generation = new Integer(m_Generation.intValue());
      // String member data
      nVouch.m_Units = new String(m_Units);
      nVouch.m_Asset = new String(m_Asset);      
      nVouch.m_Issuer = new String(m_Issuer);      
      nVouch.m_SerialNumber = new String(m_SerialNumber);
      // Optional data
      nVouch.m_Growth = new Double(m_Growth.doubleValue());
      nVouch.m_GrowthUnits = new String(m_GrowthUnits);
      nVouch.m_Cost = new Double(m_Cost.doubleValue());
      nVouch.m_CostUnits = new String(m_CostUnits);
      nVouch.m_ValidDays = new Integer(m_ValidDays.intValue());
      // Signature
      nVouch.m_Signature = new String(m_Signature);
  
      return(nVouch);
      
    } catch (CloneNotSupportedException cnse) {
      throw new InternalError(cnse.toString());
    }    
  }
  
  /** Returns a String containing the XML representation of the voucher details.
   * @return String holding details block
   **/
  strictfp
  private String buildSignedDetails(){
    // XML content common with signature
    StringBuilder sigData = new StringBuilder(512);
    sigData.append("<details>");
    // Raw precision doubles!
    sigData.append("<quantity>" + m_Quantity + "</quantity>");
    sigData.append("<units>" + m_Units + "</units>");
    sigData.append("<asset>" + m_Asset + "</asset>");
    sigData.append("<issuer>" + m_Issuer + "</issuer>");
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt, Locale.US);
    sigData.append("<expiry>" + sdf.format(m_Expiry) + "</expiry>");
    sigData.append("<generation>" + m_Generation + "</generation>");
    sigData.append("<serial>" + m_SerialNumber + "</serial>");

    // Optional bits if present
    // Raw precision doubles!
    if (m_Growth > 0.0) {
      sigData.append("<growth>" + m_Growth + "</growth>");
    }
    if (m_GrowthUnits.isEmpty() == false) {
      sigData.append("<gunits>" + m_GrowthUnits + "</gunits>");
    }
    if (m_Cost > 0.0) {
      sigData.append("<cost>" + m_Cost + "</cost>");
    }
    if (m_CostUnits.isEmpty() == false) {
      sigData.append("<cunits>" + m_CostUnits + "</cunits>");
    }
    if (m_ValidDays > 0) {
      sigData.append("<vdays>" + m_ValidDays + "</vdays>");
    }
    sigData.append("</details>");
    
    return(sigData.toString());
  }
  
  /** Evaluates the base 64 encoded signature reltive to the voucher details.
   * @param pubKey Public key to use in assessing signature
   * @return pass/fail
   **/
  strictfp
  public boolean validateSig(PublicKey pubKey) {
    
    if (m_Initialized == false) {
      Log.error("Voucher is not properly initialized, cannot validate");
      return(false);
    }
    
    // Push detail block through a java 7 signature
    Signature vSig = null;
    try {
      vSig = Signature.getInstance("SHA1withRSA");
      vSig.initVerify(pubKey);
      // The verifier must see exactly the bytes the issuer signed, so the field order, tag names
      // and number formatting in buildSignedDetails cannot change without breaking existing
      // signatures. getBytes() uses the platform default charset.
      vSig.update(buildSignedDetails().getBytes());
      boolean j7Result = vSig.verify(StringUtils.decodeBase64(m_Signature));
      // Check to see if the signature is a j6-formatted one instead
      if (!j7Result) {
        // A failed check against the raw-double form is retried against the legacy form, so false
        // is returned only when both forms fail.
        return (j6RetroSigCheck(pubKey));
      } else {
        return (j7Result);
      }
      
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("No such sig algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid pubkey for signature validation", ike);
    } catch (SignatureException se) {
      Log.error("Unable to validate voucher signature", se);
    }
    
    // Any exception from getInstance, initVerify, update or verify is logged and reported as a
    // failed check.
    return(false);
  }
  
  /** Evaluates the base 64 encoded signature relative to the voucher details
   *  built in the legacy Java 6 manner.
   * @param pubKey Public key to use in assessing signature
   * @return pass/fail
   **/
  strictfp
  public boolean j6RetroSigCheck(PublicKey pubKey) {
    
    if (m_Initialized == false) {
      Log.error("Voucher is not properly initialized, cannot validate");
      return(false);
    }
    
    // Copy xml content common with signature (only content portion supported)
    StringBuilder sigData = new StringBuilder(512);
    // Same element order as buildSignedDetails. Only the quantity is formatted with four fraction
    // digits; growth and cost stay raw.
    sigData.append("<details>");
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    df.setMaximumFractionDigits(M_Precision);
    df.setMinimumFractionDigits(M_Precision);
    df.setGroupingSize(0);
    sigData.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
    sigData.append("<units>" + m_Units + "</units>");
    sigData.append("<asset>" + m_Asset + "</asset>");
    sigData.append("<issuer>" + m_Issuer + "</issuer>");
    SimpleDateFormat sdf = new SimpleDateFormat(M_DateFmt, Locale.US);
    sigData.append("<expiry>" + sdf.format(m_Expiry) + "</expiry>");
    sigData.append("<generation>" + m_Generation + "</generation>");
    sigData.append("<serial>" + m_SerialNumber + "</serial>");
    // Optional bits if present
    // Raw precision doubles!
    if (m_Growth > 0.0) {
      sigData.append("<growth>" + m_Growth + "</growth>");
    }
    if (m_GrowthUnits.isEmpty() == false) {
      sigData.append("<gunits>" + m_GrowthUnits + "</gunits>");
    }
    if (m_Cost > 0.0) {
      sigData.append("<cost>" + m_Cost + "</cost>");
    }
    if (m_CostUnits.isEmpty() == false) {
      sigData.append("<cunits>" + m_CostUnits + "</cunits>");
    }
    if (m_ValidDays > 0) {
      sigData.append("<vdays>" + m_ValidDays + "</vdays>");
    }
    sigData.append("</details>");
    
    // Use the provided algorithm to evaluate signature
    Signature vSig = null;
    try {
      vSig = Signature.getInstance("SHA1withRSA");
      vSig.initVerify(pubKey);
      vSig.update(sigData.toString().getBytes());
      return(vSig.verify(StringUtils.decodeBase64(m_Signature)));
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("No such sig algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid pubkey for signature validation", ike);
    } catch (SignatureException se) {
      Log.error("Unable to validate voucher signature", se);
    }
    
    return(false);
  }
  
  /** Net present value for voucher
   * @return NPV value of this voucher (base units)
   **/
  strictfp
  public double getNPV() {

    double gRate = m_Growth;
    double cRate = m_Cost;
    double baseValue = baseUnitValue();
    
    // No feature, no change...
    if (m_ValidDays == 0 || (gRate == 0.0 && cRate == 0.0)) { 
      return(baseValue);
    }
    
    // Get voucher age
    int vAge = daysOld();
    // An age of zero or less, e.g. a voucher issued less than a day ago, leaves the value
    // unchanged.
    if (vAge <= 0) {
      return(baseValue);
    }

    // Take out growth first
    double growth = 0.0;
    double npv = baseValue;
    if (gRate > 0.0) {
      
      // Ouch!
      if (m_GrowthUnits.isEmpty()) {
        Log.error("Missing units for NPV growth calculation");
        return(baseValue);
      }
      
      double factor = 1.0;
      // Limit to value specified days
      int days = Math.min(vAge, m_ValidDays);
      // Growth rates are in basis points. bpd compounds gRate/10000 per day, while bpm and bpy
      // spread it over 30 or 365 days. Example: 5 bpd over 10 days gives 1.0005^10 ≈ 1.00501,
      // about 0.5% growth.
      if (m_GrowthUnits.equals("bpd")) {
        // Growth measured in days
        factor = Math.pow((1.0 + (gRate / 10000.0)), days);
      } else if (m_GrowthUnits.equals("bpm")) {
        // Growth measured in months
        factor = Math.pow((1.0 + ((gRate / 10000.0) / 30)), days);
      } else if (m_GrowthUnits.equals("bpy")) {
        // Growth measured in years
        factor = Math.pow((1.0 + ((gRate / 10000.0) / 365)), days);
      } else {
        // Ouch!
        Log.error("Unknown units for NPV growth calculation, " + m_GrowthUnits);
        return(baseValue);
      }
      // Growth is added before costs, so the costs below are charged on the grown value.
      growth = baseValue * (factor - 1.0);
      // Add growth to value
      npv += growth;
    }
    
    double costs = 0.0;
    double topUp = 0.0;
    double storage = 0.0;
    // Look for cost delta
    if (cRate > 0.0) {

      boolean monthly = false;
      
      // Figure out cost rate units
      if (m_CostUnits.isEmpty()) {
        Log.error("Missing units for NPV cost calculation");        
        // A missing or unknown cost unit returns the plain base value, discarding any growth
        // already computed.
        return(baseValue);
      }
      // Cost measured in months or years
      if (m_CostUnits.equals("pcm") == true) {
        monthly = true;
      } else if (m_CostUnits.equals("pcy") == true) {
        monthly = false;
      } else {
        // Ouch!
        Log.error("Unknown units for NPV cost calculation, " + m_CostUnits);
        return(baseValue);
      }
      
      // What's a cost per day?
      double perDiem = m_Cost / 100.0;
      if (monthly == true) {
        perDiem /= 30.0;
      } else {
        perDiem /= 365.0;
      }
      
      // SS- assets, other than -S0 and -T0 ones, carry reserve and storage costs
      if (m_Asset.startsWith("SS-") && !m_Asset.endsWith("-S0") && !m_Asset.endsWith("-T0")) {
        
        // Example: npv 100, vdays 100, age 50 gives proRate 0.5 and topUp 30 * 0.5 = 15. With
        // perDiem 0.001, storage is 80 * 0.001 * 50 = 4, so costs are 19. The reserve share is
        // capped at the full vdays, but storage uses the uncapped age.
        double reserve = npv * 0.3;
        double backed = npv * 0.8;
    
        // What percentage of the duration did we occupy?
        int days = Math.min(vAge, m_ValidDays);
        double proRate = days / (double) m_ValidDays;
        // Cost today is the portion of reserve corresponding to the time elapsed on the share
        topUp = reserve * proRate;
        // PLUS daily rate times storage period times our holdings
        storage = (backed * perDiem) * vAge;
        costs = topUp + storage;
        
      } else {

        // Cost today is daily rate times storage period times our holdings
        // Example: npv 100, perDiem 0.001 and age 20 give costs of 2.
        costs = (npv * perDiem) * vAge;
      }
      
      // Subtract costs from npv
      npv -= costs;
    }
    
    // NPV correction in place
    return(npv);
  }
  
  /** Two XMLVouchers are equal if they have the same serial, quantity, units,
   * asset and issuer.
   * @param obj Alleged duplicate
   * @return Logical matching result
   */
  strictfp
  public boolean equals(Object obj) {
    
    // Bail if not an XMLVoucher instance
    if (!(obj instanceof XMLVoucher)) {
      return(false);
    }
    
    XMLVoucher vouch = (XMLVoucher) obj;
    
    // The serial numbers must match
    if (!m_SerialNumber.equals(vouch.m_SerialNumber)) {
      return(false);
    }
    
    // The quantities must match
    if (m_Quantity.compareTo(vouch.m_Quantity) != 0) {
      // Double.compareTo is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0,
      // matching Double.hashCode below.
      return(false);
    }
    
    // The units must match
    if (!m_Units.equals(vouch.m_Units)) {
      return(false);
    }
    
    // The asset must match
    if (!m_Asset.equals(vouch.m_Asset)) {
      return(false);
    }
    
    // The issuer must match
    if (!m_Issuer.equals(vouch.m_Issuer)) {
      return(false);
    }
    
    // Expiry, generation, growth, cost and signature are ignored, so vouchers that differ only in
    // those fields are equal.
    return(true);
  }
  
  /** Hash code built from the serial, quantity, units, asset and issuer.
   * @return hash code
   */
  strictfp
  public int hashCode() {
    
    // Sums the hashes of the same five fields that equals compares, so equal vouchers get equal
    // hash codes.
    int hc = 0;
    hc += m_SerialNumber.hashCode();
    hc += m_Quantity.hashCode();
    hc += m_Units.hashCode();
    hc += m_Asset.hashCode();
    hc += m_Issuer.hashCode();
    
    return(hc);
  }
  
  
  /** Compares two vouchers using the expiration date, more recent is "greater."
   * @return The value 0 if the date of this voucher is equal to the argument date or the argument is not a voucher; a value less than 0 if this voucher's date is before the argument date; and a value greater than 0 if this voucher's date is after the argument date.
   **/
  strictfp
  public int compareTo(Object voucher)
  {
    // Do we have a real object to compare?
    if (voucher instanceof XMLVoucher == false) {
      // A non-voucher argument compares as equal rather than throwing.
      return(0);
    }
    XMLVoucher vouch = (XMLVoucher) voucher;
    int ret = 0;
    Date vouchExp = vouch.getExpiration();
    
    // Only expiry is compared, so vouchers with different serials but the same expiry give 0. A
    // sorted set would treat them as duplicates.
    if (vouchExp.before(m_Expiry)) {
      ret = 1;
    }
    else if (vouchExp.after(m_Expiry)) {
      ret = -1;
    }
    return(ret);
  }
}
