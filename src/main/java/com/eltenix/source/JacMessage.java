/*
 * Carries one command or state change for the JacSystem queue: iWhat says what, and the extra,
 * typed only as Object, holds its argument. Each typed getter checks the extra's class and answers
 * false or null on a mismatch or a missing extra. A reader must therefore know which extra its
 * eMessage brings, such as the SourceExtra that KeyManager sends with MSG_CMD_SOURCE for HOME.
 */
package com.eltenix.source;

import com.eltenix.state.JacState;

/**
 * A message for the service's JacSystem queue: what to do (iWhat) and its extra.
 */
public class JacMessage {
    /** The order is the order in which cached actions replay. */
    public enum eMessage {
        MSG_CMD_INIT,
        MSG_CMD_DEINIT,
        MSG_CMD_SYSTEM_READY,
        MSG_CMD_SHUTDOWN,
        MSG_CMD_POWER,
        MSG_CMD_SOURCE,
        MSG_CMD_DISPLAY,
        MSG_CMD_MUTE,
        MSG_CMD_LASTMEMORY,
        MSG_CMD_EXEC_CACHE,
        MSG_STATE_DEVICE,
        MSG_STATE_BACKCAR,
        MSG_STATE_BRAKE,
        MSG_STATE_DISPLAY,
        MSG_STATE_LAMP,
        MSG_STATE_MUTE,
        MSG_STATE_BTCONNECT,
        MSG_STATE_PHONE,
        MSG_STATE_PACKAGE,
        MSG_STATE_NAVIGATION
    }

    /**
     * The page to show and, optionally, the device; the constructor leaves device null.
     */
    public static class SourceExtra {
        public String page;
        public String device;

        public SourceExtra(String page) {
            this.page = page;
        }
    }

    public static class PhoneExtra {
        public JacState.eCallState callState;
        public String callNumber;

        public PhoneExtra(JacState.eCallState callState, String callNumber) {
            this.callState = callState;
            this.callNumber = callNumber;
        }
    }

    public eMessage iWhat;
    private Object mExtra;

    private JacMessage(eMessage what, Object extra) {
        iWhat = what;
        mExtra = extra;
    }

    /**
     * Each Obtain builds a new message; nothing is pooled or reused.
     */
    public static JacMessage Obtain(eMessage what) {
        return new JacMessage(what, null);
    }

    public static JacMessage Obtain(eMessage what, Object extra) {
        return new JacMessage(what, extra);
    }

    public Object getExtra() {
        return mExtra;
    }

    public boolean getBooleanExtra() {
        // Gives false both for a false extra and for a missing or non-Boolean one, so the two
        // cases can't be told apart here.
        return mExtra instanceof Boolean && (Boolean) mExtra;
    }

    public String getStringExtra() {
        return mExtra instanceof String ? (String) mExtra : null;
    }

    public SourceExtra getSourceExtra() {
        return mExtra instanceof SourceExtra ? (SourceExtra) mExtra : null;
    }

    public PhoneExtra getPhoneExtra() {
        return mExtra instanceof PhoneExtra ? (PhoneExtra) mExtra : null;
    }
}
