/*
 * Holds one order: its id, owning tranche id, quantity, buy or sell type, entry toss, age and
 * discount policy. The constructor makes every order a buy until setOrderType changes it, and
 * setters drop invalid values silently, keeping the old one.
 */
package org.alrinex.client;

public final class IBOrder {
    public static final String M_TypeBuy = "buy";
    public static final String M_TypeSell = "sell";
    
    public int getOrderId() {
        return m_OrderId;
    }
    public int getTrancheId() {
        return m_TrancheId;
    }
    public double getQuantity() {
        return m_Quantity;
    }
    public int getEntryToss() {
        return m_EntryToss;
    }
    public byte getAge() {
        return m_Age;
    }
    public DiscountPolicy getPolicy() {
        return m_Policy;
    }
    public String getOrderType() {
        return m_OrderType;
    }
    
    /**
     * Write-once: a positive id is stored only while the field is still 0.
     */
    public void setOrderId(int orderId) {
        if (orderId > 0) {
            if (m_OrderId == 0) {
                m_OrderId = orderId;
            }
        }
    }
    public void setTrancheId(int trancheId) {
        if (trancheId >= 0) {
            if (m_TrancheId == 0) {
                m_TrancheId = trancheId;
            }
        }
    }
    /**
     * Quantity must be positive; 0 or less leaves the previous value.
     */
    public void setQuantity(double ib) {
        if (ib > 0) {
            m_Quantity = ib;
        }
    }
    /**
     * Only the exact strings "buy" and "sell" are accepted; "BUY" or null keeps the current type.
     */
    public void setOrderType(String type) {
        if (type != null) {
            if (type.equals(IBOrder.M_TypeBuy) ||
                    type.equals(IBOrder.M_TypeSell)) {
                m_OrderType = new String(type);
            }
        }
    }
    public void setEntryToss(int toss) {
        if (toss >= 0) {
            m_EntryToss = toss;
        }
    }
    public void setAge(byte age) {
        if (age >= 0) {
            m_Age = age;
        }
    }
    /**
     * Null is ignored, so getPolicy returns null until a policy is first set.
     */
    public void setPolicy(DiscountPolicy policy) {
        if (policy != null) {
            m_Policy = policy;
        }
    }
    
    public IBOrder() {
        m_OrderType = M_TypeBuy;
    }
    
    private int m_OrderId;
    private int m_TrancheId;
    private double m_Quantity;
    private String m_OrderType;
    private int m_EntryToss;
    private byte m_Age;
    private DiscountPolicy m_Policy;
}
