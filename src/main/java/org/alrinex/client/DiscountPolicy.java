/*
 * Describes a discount policy (id, type "sale" or "purchase", name and spec string) and turns a
 * spec into a price factor for a given age. A spec lists DISCOUNT:AGE stages joined by "::"; stage
 * lengths add up, so "50:3::25:4" gives 50 for ages 0 to 2 and 25 for ages 3 to 6. genPolicy
 * checks its arguments and fills a new instance through the setters. parseSellPolicy and
 * parseBuyPolicy map an age and a reserve to a factor of at most 1.0, and policyMaxTosses returns
 * the summed length of the stages.
 */
package org.alrinex.client;

public final class DiscountPolicy {
    public short getPolicyId() {
        return m_PolicyId;
    }
    public String getType() {
        return m_Type;
    }
    public String getName() {
        return m_Name;
    }
    public String getSpecification() {
        return m_Specification;
    }
    
    /**
     * Write-once while the id is still 0; negative ids are ignored, and setting 0 changes nothing.
     */
    public void setPolicyId(short policy) {
        if (policy >= 0) {
            if (m_PolicyId == 0) {
                m_PolicyId = policy;
            }
        }
    }
    public void setType(String type) {
        if (type != null) {
            if (type.equals("sale") || type.equals("purchase")) {
                m_Type = new String(type);
            }
        }
    }
    public void setName(String name) {
        if (name != null && !name.isEmpty()) {
            m_Name = new String(name);
        }
    }
    /**
     * Write-once: the spec is stored only while the current one is empty, which relies on the
     * constructor starting it at "" rather than null.
     */
    public void setSpecification(String spec) {
        if (spec != null && !spec.isEmpty()) {
            if (m_Specification.isEmpty()) {
                m_Specification = new String(spec);
            }
        }
    }
    
    /**
     * Returns null for a negative id, any null argument, a type other than "sale" or "purchase",
     * or an empty name. An empty spec is accepted, but setSpecification skips it, so the policy
     * keeps "" as its spec.
     */
    public static DiscountPolicy genPolicy(short pId, String type, 
            String name, String spec) {
        if (pId < 0 || type == null || name == null || spec == null) {
            return null;
        }
        
        if (!type.equals("purchase") && !type.equals("sale")) {
            return null;
        }
        if (name.isEmpty()) {
            return null;
        }
        
        DiscountPolicy pol = new DiscountPolicy();
        pol.setPolicyId(pId);
        pol.setType(type);
        pol.setName(name);
        pol.setSpecification(spec);
        
        return pol;
    }
    
    /**
     * Bad input yields 0.0 after logging. Worked case: spec "50:3::25:4", reserve 0.2 and age 4
     * start dRate at 0.8, pass stage 0 (tally 3), match stage 1 (tally 7), scale dRate to 0.8 ×
     * 0.25 = 0.2 and return 1 − 0.2 = 0.8. If the age is past every stage, dRate stays 1 −
     * reserve, so the result equals the reserve.
     */
    public static double parseSellPolicy(String pSpec, byte age, double reserve) {
        if (pSpec == null || age < 0 || reserve < 0) {
            Log.error("parseSellPolicy(): bad input");
            return 0.0;
        }
        
        double discount = 1.0;
        // An empty spec returns the reserve itself, the same value an age past every stage gives.
        if (pSpec.isEmpty()) {
            return reserve;
        }
        double dRate = 1.0 - reserve;   // rate portion...discount is 1 - dRate
        
        // SPEC DISCOUNT:AGE :: DISCOUNT:AGE
        String stages[] = pSpec.split("::");
        // The tally is an int, so stage lengths summing past 127 (the byte age's limit) cannot wrap.
        int usedUp = 0; // a moving tally
        for (int stage = 0; stage < stages.length; stage++) {
            String stgSpec[] = stages[stage].split(":");
            // A malformed stage is logged and skipped without adding to the tally, so later stages
            // start earlier; "x::25:4" makes the 25 stage cover ages 0 to 3.
            if (stgSpec == null || stgSpec.length != 2) {
                Log.error("Sale discount policy " + pSpec + " does not parse at "
                        + "stage " + stage);
                continue;
            }
            
            Double disc = null;
            Byte appliesFor = null;
            try {
                disc = Double.parseDouble(stgSpec[0]);
                appliesFor = Byte.parseByte(stgSpec[1].trim());
            }
            catch (NumberFormatException nfe) {
                Log.error("Sale discount policy " + pSpec + " does not parse at "
                        + "stage " + stage, nfe);
                continue;
            }
            usedUp += appliesFor;
            // The first stage whose cumulative end exceeds the age wins; the age is compared with
            // that running end, not with the stage's own length.
            if (age < usedUp) {
                dRate *= (disc / 100.0);
                break;
            }
        }
       
        discount -= dRate;
        discount = Math.min(1.0, discount);
        return discount;
    }
    
    /**
     * Uses the same stage walk as parseSellPolicy, but an age past every stage gets no discount:
     * with reserve 0.2 and spec "50:3", age 5 returns 1.0 rather than 0.2.
     */
    public static double parseBuyPolicy(String pSpec, byte age, double reserve) {
        if (pSpec == null || age < 0 || reserve < 0) {
            Log.error("parseBuyPolicy(): bad input");
            return 0.0;
        }
        
        double discount = 1.0;
        if (pSpec.isEmpty()) {
            return reserve;
        }
        double dRate = 1.0 - reserve;   // rate portion...discount is 1 - dRate
        
        // SPEC DISCOUNT:AGE :: DISCOUNT:AGE
        String stages[] = pSpec.split("::");
        int usedUp = 0; // a moving tally
        for (int stage = 0; stage < stages.length; stage++) {
            String stgSpec[] = stages[stage].split(":");
            if (stgSpec == null || stgSpec.length != 2) {
                Log.error("Purch discount policy " + pSpec + " does not parse at "
                        + "stage " + stage);
                continue;
            }
            
            Double disc = null;
            Byte appliesFor = null;
            try {
                disc = Double.parseDouble(stgSpec[0]);
                appliesFor = Byte.parseByte(stgSpec[1].trim());
            }
            catch (NumberFormatException nfe) {
                Log.error("Purch discount policy " + pSpec + " does not parse at "
                        + "stage " + stage, nfe);
                continue;
            }
            usedUp += appliesFor;
            if (age < usedUp) {
                dRate *= (disc / 100.0);
                break;
            }
        }
        
        // past the last stage no discount applies
        if (age >= usedUp) {
            dRate = 0.0;
        }
        
        discount -= dRate;
        discount = Math.min(1.0, discount);
        return discount;
    }
    
    /**
     * Starts every string at "" so that setSpecification's isEmpty check and the getters never see
     * null.
     */
    public DiscountPolicy() {
        m_Specification = "";
        m_Type = "";
        m_Name = "";
    }
    
    /**
     * Returns 0 for a null or empty spec; "50:3::25:4" gives 7.
     */
    public static int policyMaxTosses(String pSpec) {
        if (pSpec == null) {
            Log.error("policyMaxTosses(): missing spec");
            return 0;
        }
        if (pSpec.isEmpty()) {
            return 0;
        }
        
        // SPEC DISCOUNT:AGE :: DISCOUNT:AGE
        String stages[] = pSpec.split("::");
        int tossTally = 0; // a moving tally
        for (int stage = 0; stage < stages.length; stage++) {
            String stgSpec[] = stages[stage].split(":");
            if (stgSpec == null || stgSpec.length != 2) {
                Log.error("Discount policy " + pSpec + " does not parse at "
                        + "stage " + stage);
                // Unlike the two parse methods, a malformed stage ends the tally here, so
                // "50:3::x::25:4" counts only 3.
                break;
            }
            
            Byte appliesFor = null;
            try {
                appliesFor = Byte.parseByte(stgSpec[1].trim());
            }
            catch (NumberFormatException nfe) {
                Log.error("Discount policy " + pSpec + " does not parse at "
                        + "stage " + stage, nfe);
                break;
            }
            tossTally += appliesFor;
        }
        return tossTally;
    }
    
    
    private short m_PolicyId;
    private String m_Type;
    private String m_Name;
    private String m_Specification;
}
