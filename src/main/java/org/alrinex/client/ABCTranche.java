/*
 * Holds the mutable state of one tranche: id, chip and IB balances, BTC start, active and
 * subsidized flags, counters, bet increment and order id. Setters check their input quietly: a
 * rejected value leaves the field as it was, with no log or error, so a caller cannot tell from
 * the call whether the write took effect.
 */
package org.alrinex.client;

public final class ABCTranche {
    public int getTrancheId() {
        return m_TrancheId;
    }
    public double getBTCChipBalance() {
        return m_BTCChipBalance;
    }
    public double getIBBalance() {
        return m_IBBalance;
    }
    public double getBTCStart() {
        return m_BTCStart;
    }
    public boolean isActive() {
        return m_Active;
    }
    public byte getIteration() {
        return m_Iteration;
    }
    public double getBetIncrement() {
        return m_BetIncrement;
    }
    public byte getLossCount() {
        return m_LossCount;
    }
    public int getOrderId() {
        return m_OrderId;
    }
    public boolean isSubsidized() {
        return m_Subsidized;
    }
    
    /**
     * Write-once: the id is stored only if positive and while the field still holds its default 0,
     * so calling with 5 and then 7 keeps 5.
     */
    public void setTrancheId(int trancheId) {
        if (trancheId > 0) {
            if (m_TrancheId == 0) {
                m_TrancheId = trancheId;
            }
        }
    }
    public void setBTCChipBalance(double chips) {
        m_BTCChipBalance = chips;
    }
    public void setIBBalance(double ib) {
        m_IBBalance = ib;
    }
    /**
     * Zero and negative amounts are ignored, so the start keeps its last positive value, or 0 if
     * never set.
     */
    public void setBTCStart(double btc) {
        if (btc > 0) {
            m_BTCStart = btc;
        }
    }
    public void setActive(boolean active) {
        m_Active = active;
    }
    /**
     * Negative values are dropped, so this counter, like the loss count, stays within 0 to 127.
     */
    public void setIteration(byte iter) {
        if (iter >= 0) {
            m_Iteration = iter;
        }
    }
    public void setBetIncrement(double incr) {
        if (incr >= 0) {
            m_BetIncrement = incr;
        }
    }
    public void setLossCount(byte lcnt) {
        if (lcnt >= 0) {
            m_LossCount = lcnt;
        }
    }
    /**
     * 0 passes here, unlike in setTrancheId, so the order link can be cleared back to 0.
     */
    public void setOrderId(int oId) {
        if (oId >= 0) {
            m_OrderId = oId;
        }
    }
    public void setSubsidized(boolean sub) {
        m_Subsidized = sub;
    }
    
    private int m_TrancheId;
    private double m_BTCChipBalance;
    private double m_IBBalance;
    private double m_BTCStart;
    private boolean m_Active;
    private byte m_Iteration;
    private double m_BetIncrement;
    private byte m_LossCount;
    private int m_OrderId;
    private boolean m_Subsidized;
}
