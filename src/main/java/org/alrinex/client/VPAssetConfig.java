package org.alrinex.client;

import java.util.ArrayList;
import java.util.Hashtable;

import org.dom4j.Element;

/** Asset configuration of the voucher publisher (VP), received with the login secrets and
 * cleared at logout. Each asset has base units and a set of units; each unit has a price
 * lookup code, a conversion (units per base unit) and a display name.
 * Asset and unit names are kept in upper case, as XMLVoucher looks them up.
 * Format: <assets><asset name="gold" baseUnits="g"><unit name="g" lookup="GAU" conversion="1"
 * display="grams"/>..</asset>..</assets>
 */
public final class VPAssetConfig
{// VPAssetConfig class
    /** Configuration of one asset.
     */
    public static final class AssetConfig
    {// AssetConfig class
        /** Configuration of one unit of an asset.
         */
        public static final class UnitConfig
        {// UnitConfig class
            public String   m_Name;
            public String   m_Lookup;
            public double   m_Conversion;
            public String   m_Display;
        }// UnitConfig class

        public String   m_Name;
        public String   m_BaseUnits;
        public Hashtable<String,UnitConfig> m_Units = new Hashtable<>();
    }// AssetConfig class


    // members
    /**
     * Asset name (upper case) to its configuration.
     */
    public static Hashtable<String,AssetConfig> m_AssetConfig = new Hashtable<>();


    private VPAssetConfig()
    {// no instances
    }// no instances



    /** Replaces the configuration with the one in an <assets> element.
     * @param assetsElt the <assets> element of the login secrets
     * @return false if an asset or unit is malformed (the rest is still loaded)
     */
    public static boolean loadConfig(Element assetsElt)
    {// loadConfig
        m_AssetConfig.clear();
        if (assetsElt == null)
            return false;
        boolean ok = true;
        for (Element aElt : assetsElt.elements("asset"))
        {// each asset
            AssetConfig aConf = new AssetConfig();
            aConf.m_Name = aElt.attributeValue("name", "").trim().toUpperCase();
            aConf.m_BaseUnits = aElt.attributeValue("baseUnits", "").trim().toUpperCase();
            for (Element uElt : aElt.elements("unit"))
            {// each unit
                AssetConfig.UnitConfig uConf = new AssetConfig.UnitConfig();
                uConf.m_Name = uElt.attributeValue("name", "").trim().toUpperCase();
                uConf.m_Lookup = uElt.attributeValue("lookup", "").trim();
                uConf.m_Display = uElt.attributeValue("display", uConf.m_Name);
                try
                {// conversion must be a positive number
                    uConf.m_Conversion = Double.parseDouble(uElt.attributeValue("conversion", "1"));
                }// conversion must be a positive number
                catch (NumberFormatException nfe)
                {// bad
                    uConf.m_Conversion = 0.0;
                }// bad
                if (uConf.m_Name.isEmpty() || !(uConf.m_Conversion > 0.0))
                {// skip it
                    Log.error("Bad unit config in asset "+aConf.m_Name);
                    ok = false;
                    continue;
                }// skip it
                aConf.m_Units.put(uConf.m_Name, uConf);
            }// each unit
            if (aConf.m_Name.isEmpty() || !aConf.m_Units.containsKey(aConf.m_BaseUnits))
            {// skip it
                Log.error("Bad asset config "+aConf.m_Name);
                ok = false;
                continue;
            }// skip it
            m_AssetConfig.put(aConf.m_Name, aConf);
        }// each asset
        return ok;
    }// loadConfig



    public static ArrayList<String> getAllAssets()
    {// getAllAssets
        return new ArrayList<>(m_AssetConfig.keySet());
    }// getAllAssets



    /** @return every unit name of every asset */
    public static ArrayList<String> getAllUnits()
    {// getAllUnits
        ArrayList<String> units = new ArrayList<>();
        for (AssetConfig aConf : m_AssetConfig.values())
            units.addAll(aConf.m_Units.keySet());
        return units;
    }// getAllUnits



    /** @return the asset's configuration, or null if unknown */
    public static AssetConfig getAssetConfig(String asset)
    {// getAssetConfig
        return (asset == null) ? null : m_AssetConfig.get(asset.toUpperCase());
    }// getAssetConfig



    /** @return the asset's base units, or "" if unknown */
    public static String getBaseUnits(String asset)
    {// getBaseUnits
        AssetConfig aConf = getAssetConfig(asset);
        return (aConf == null) ? "" : aConf.m_BaseUnits;
    }// getBaseUnits



    // the config of a unit of an asset, or null
    private static AssetConfig.UnitConfig getUnitConfig(String asset, String units)
    {// getUnitConfig
        AssetConfig aConf = getAssetConfig(asset);
        if ((aConf == null) || (units == null))
            return null;
        return aConf.m_Units.get(units.toUpperCase());
    }// getUnitConfig



    /** @return the price lookup code of the asset's base units (e.g. GAU), or "" if unknown */
    public static String getBasePriceLookupUnits(String asset)
    {// getBasePriceLookupUnits
        AssetConfig.UnitConfig uConf = getUnitConfig(asset, getBaseUnits(asset));
        return (uConf == null) ? "" : uConf.m_Lookup;
    }// getBasePriceLookupUnits



    /** @return units per base unit of the asset, 1.0 if unknown */
    public static double getBaseUnitConversion(String asset, String units)
    {// getBaseUnitConversion
        AssetConfig.UnitConfig uConf = getUnitConfig(asset, units);
        return (uConf == null) ? 1.0 : uConf.m_Conversion;
    }// getBaseUnitConversion



    /** @return the display name of a unit of an asset, or the unit name if unknown */
    public static String getDisplayUnits(String asset, String units)
    {// getDisplayUnits
        AssetConfig.UnitConfig uConf = getUnitConfig(asset, units);
        return (uConf == null) ? units : uConf.m_Display;
    }// getDisplayUnits

}// VPAssetConfig class
