/*
 * Stand-in for the error answers of the voucher-safe network services (OFS, SDS, DHT, PKS,
 * markets, exchanges): a handler throws it and the reply goes out as an IQ of type error whose
 * payload carries <opcode>REP_...</opcode><errcode/><errmsg/>.
 */
package org.alrinex.stub;

public class StubError extends Exception {

    /** numeric error code sent as errcode */
    private final int m_Code;

    /** opcode of the refused reply (REP_...) */
    private final String m_ReplyOpcode;

    /** already-escaped XML appended to the error payload after errmsg, or null */
    private final String m_ExtraXml;

    public StubError(int code, String msg, String replyOpcode) {
        this(code, msg, replyOpcode, null);
    }

    public StubError(int code, String msg, String replyOpcode, String extraXml) {
        super(msg);
        m_Code = code;
        m_ReplyOpcode = replyOpcode;
        m_ExtraXml = extraXml;
    }

    public String getExtraXml() {
        return m_ExtraXml;
    }

    public int getCode() {
        return m_Code;
    }

    public String getReplyOpcode() {
        return m_ReplyOpcode;
    }
}
