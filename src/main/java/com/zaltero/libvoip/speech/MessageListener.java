package com.zaltero.libvoip.speech;

import com.zaltero.libvoip.model.SipAccount;

/**
 * Receivers of text messages get one call per message.
 */
public interface MessageListener {
    /**
     * Handle a single message.
     *
     * @param level Level of the message.
     * @param text Text message received.
     */
    void onMessage(SipAccount.MessageLevel level, String text);
}
