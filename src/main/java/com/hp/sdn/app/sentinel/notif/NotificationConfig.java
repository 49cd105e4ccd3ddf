package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.app.sentinel.model.SmtpAccount;

/**
 * The e-mail notification settings: the SMTP account and its recipients.
 */
public interface NotificationConfig {

    SmtpAccount getEmailConfig();

    /** Stores the account; returns false if it could not be saved. */
    boolean setEmailConfig(SmtpAccount account);
}
