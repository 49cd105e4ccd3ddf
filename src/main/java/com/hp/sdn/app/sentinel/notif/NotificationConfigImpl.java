/*
 * Reads and writes the email.* settings through the ApplicationContext configuration.
 * getEmailConfig parses the recipient array into ToAddress objects and builds a new SmtpAccount on
 * each call. setEmailConfig writes all fields and then commits. Both methods lock this object, so
 * a read cannot interleave with a write made through it.
 */
package com.hp.sdn.app.sentinel.notif;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.model.SmtpAccount;
import com.hp.sdn.app.sentinel.model.ToAddress;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the SMTP account in the application settings ({@code email.*}): the password encrypted,
 * the recipients as a JSON array. Each read returns a new account object.
 */
@Component(immediate = true)
@Service(NotificationConfig.class)
public class NotificationConfigImpl implements NotificationConfig {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationConfigImpl.class);
    /**
     * A single shared mapper is used by both methods; it is only used to read and build trees
     * here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Property names under which each account field is stored; changing one makes previously
     * stored values unreadable.
     */
    static final String SERVER = "email.server";
    static final String PORT = "email.port";
    static final String USER = "email.username";
    static final String PASSWORD = "email.password";
    static final String FROM = "email.fromAddress";
    static final String TLS = "email.useTls";
    static final String RECIPIENTS = "email.recipients";

    @Reference
    private ApplicationContext appCtx;

    @Override
    public synchronized SmtpAccount getEmailConfig() {
        ConfigProperties cfg = appCtx.config();
        List<ToAddress> recipients = new ArrayList<>();
        try {
            // A missing property reads as "[]" and gives no recipients. An entry without "id"
            // yields "" and so gets a new random id on every read; a missing "active" reads as
            // false.
            for (JsonNode r : MAPPER.readTree(cfg.getAs(RECIPIENTS, String.class, "[]"))) {
                recipients.add(new ToAddress(r.path("id").asText(), r.path("address").asText(),
                                             r.path("active").asBoolean()));
            }
        } catch (IOException e) {
            // readTree fails before any entry is added, so the account is still returned, with an
            // empty recipient list.
            LOG.error("Stored e-mail recipients are unreadable: {}", e.getMessage());
        }
        // Missing settings give null server, user, password and sender, port 0 and TLS off.
        return new SmtpAccount(cfg.getAs(SERVER, String.class, null), cfg.getAs(PORT, Integer.class, 0),
                               cfg.getAs(USER, String.class, null), cfg.getEncryptedString(PASSWORD, null),
                               cfg.getAs(FROM, String.class, null), cfg.getAs(TLS, Boolean.class, false),
                               recipients);
    }

    /** Stores the account; a null password keeps the stored one (reads never show it). */
    @Override
    public synchronized boolean setEmailConfig(SmtpAccount account) {
        ConfigProperties cfg = appCtx.config();
        ArrayNode recipients = MAPPER.createArrayNode();
        for (ToAddress a : account.getToAddressList()) {
            // A null active flag is written as JSON null, which reads back as false.
            recipients.addObject().put("id", a.getId()).put("address", a.getAddress())
                    .put("active", a.getActive());
        }
        // set clears a key when its value is null, so a port of 0 or less is removed and reads
        // back as 0.
        try {
            set(cfg, SERVER, account.getServer());
            set(cfg, PORT, account.getPort() > 0 ? account.getPort() : null);
            set(cfg, USER, account.getUserName());
            set(cfg, FROM, account.getFromAddress());
            // TLS and the recipient array are always written; an empty list stores "[]".
            cfg.setProperty(TLS, account.isUseTls());
            cfg.setProperty(RECIPIENTS, recipients.toString());
            // A null password leaves the stored one untouched. An empty password clears it. Any
            // other value is stored encrypted, e.g. "secret" replaces the stored value.
            if (account.getPassword() != null) {
                if (account.getPassword().isEmpty()) {
                    cfg.clearProperty(PASSWORD);
                } else {
                    cfg.setEncryptedProperty(PASSWORD, account.getPassword());
                }
            }
            // All changes above go out in a single commit; an IllegalStateException from any step
            // skips the commit and returns false.
            cfg.commit();
            return true;
        } catch (IllegalStateException e) {
            LOG.error("Cannot store the e-mail configuration: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Clears the key for null so that absent values read back as their defaults in getEmailConfig.
     */
    private static void set(ConfigProperties cfg, String name, Object value) {
        if (value == null) {
            cfg.clearProperty(name);
        } else {
            cfg.setProperty(name, value);
        }
    }
}
