/*
 * Audit entries flow from post, which only builds them, to importAuditLogEntry. That method hands
 * each entry to the audit log service when one is bound, or to the application log otherwise,
 * records its user, and queues a CEF line on one background thread when the stored ArcSight
 * settings are complete and enabled. sendMail reads the SMTP account through NotificationConfig on
 * each call and sends on the caller's thread. The sender executor exists only between activate and
 * deactivate. getConfig and setConfig lock this object.
 */
package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.adm.auditlog.AuditLogService;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.model.SmtpAccount;
import com.hp.sdn.app.sentinel.model.ToAddress;
import com.hp.sdn.app.sentinel.notif.arcsight.ArcsightConfig;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.auditlog.AuditLogEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the notifications: audit log entries to the controller's audit log and, while ArcSight
 * is configured and active, as CEF lines in syslog form to the ArcSight server (UDP or TCP);
 * mail through the SMTP server of the account. The ArcSight settings are kept in the
 * application settings ({@code arcsight.*}).
 */
@Component(immediate = true)
@Service(NotificationService.class)
public class NotificationServiceImpl implements NotificationService {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /**
     * Property names for the ArcSight settings read by getConfig and written by setConfig.
     */
    static final String AS_SERVER = "arcsight.server";
    static final String AS_PORT = "arcsight.port";
    static final String AS_TYPE = "arcsight.connectionType";
    static final String AS_ENABLED = "arcsight.enabled";

    /**
     * Ten seconds, used for the TCP connect to ArcSight and for the SMTP connect, read and write
     * timeouts.
     */
    private static final int TIMEOUT_MS = 10000;

    @Reference
    private ApplicationContext appCtx;

    @Reference
    private NotificationConfig notificationConfig;

    @Reference
    private AuditUserService auditUsers;

    /**
     * Optional and dynamic, so it may be null or change at any time; volatile makes a rebinding
     * visible to other threads.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AuditLogService auditLogService;

    /**
     * One thread sends events in the order they were queued and keeps network waits off the
     * caller's thread.
     */
    private ExecutorService arcsightSender;

    @Activate
    protected void activate() {
        // The thread name makes the sender identifiable in thread dumps.
        arcsightSender = Executors.newSingleThreadExecutor(r -> new Thread(r, "arcsight-sender"));
    }

    @Deactivate
    protected void deactivate() {
        // Already queued events still run, but new ones are refused; execute after this throws
        // RejectedExecutionException.
        arcsightSender.shutdown();
    }

    @Override
    public AuditLogEntry post(String userName, String origin, String activity, String description) {
        // Only builds the entry, stamped with the system id and the current time; it reaches the
        // log only when passed to importAuditLogEntry.
        return new AuditLogEntry(appCtx.sysId(), userName, origin, new Date(), activity, description);
    }

    @Override
    public void importAuditLogEntry(AuditLogEntry entry) {
        // Read into a local once, so an unbind between the check and the call cannot leave a null
        // reference.
        AuditLogService log = auditLogService;
        if (log != null) {
            log.importAuditLogEntry(entry);
        } else {
            LOG.info("AuditLogRecord - User:{} Activity:{} Message:{}",
                     entry.getUser(), entry.getActivity(), entry.getDescription());
        }
        // Every imported entry registers its user, whichever log path was taken.
        auditUsers.addUser(entry.getUser());
        // Settings are read afresh for each entry, so a change made through setConfig applies to
        // the next event.
        ArcsightConfig cfg = getConfig();
        if (cfg.isConfigComplete() && cfg.isEnabled()) {
            // Formatted on the caller's thread, so only the finished string and the settings go to
            // the queue.
            String line = cefLine(entry);
            arcsightSender.execute(() -> sendToArcsight(cfg, line));
        }
    }

    /** The entry as a syslog line carrying a CEF event. */
    static String cefLine(AuditLogEntry e) {
        // A new formatter per call, since SimpleDateFormat is not safe to share across threads; it
        // uses the default time zone and English month names.
        String time = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(e.getTimestamp());
        // The activity fills both the signature id and the name fields of the CEF header, and the
        // severity field is fixed at 3; rt carries the timestamp in milliseconds.
        return "<110>" + time + " " + e.getSystemId().getValue() + " CEF:0|HP|Network Protector|1.1|"
                + head(e.getActivity()) + "|" + head(e.getActivity()) + "|3|rt=" + e.getTimestamp().getTime()
                + " suser=" + ext(e.getUser()) + " cs1Label=origin cs1=" + ext(e.getOrigin())
                + " msg=" + ext(e.getDescription());
    }

    private static String head(String s) {
        // Backslashes are escaped first; done after the pipes, the backslashes added for them
        // would be doubled. For example a|b becomes a\|b, and null becomes "null".
        return String.valueOf(s).replace("\\", "\\\\").replace("|", "\\|");
    }

    private static String ext(String s) {
        // Backslash first for the same reason as head. A carriage return is dropped and a line
        // feed becomes the two characters \n, so a multi-line description stays on one syslog
        // line; "x=1" becomes x\=1.
        return String.valueOf(s).replace("\\", "\\\\").replace("=", "\\=").replace("\r", "")
                .replace("\n", "\\n");
    }

    private static void sendToArcsight(ArcsightConfig cfg, String line) {
        // The trailing newline ends the line for TCP receivers that split the stream on newlines.
        byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
        InetSocketAddress to = new InetSocketAddress(cfg.getServerIp(), cfg.getPort());
        try {
            // Only the exact string "TCP" selects TCP; null, "tcp" or any other value sends by
            // UDP.
            if ("TCP".equals(cfg.getConnectionType())) {
                // A new connection is opened per event and closed when the block ends.
                try (Socket s = new Socket()) {
                    s.connect(to, TIMEOUT_MS);
                    OutputStream out = s.getOutputStream();
                    out.write(data);
                    out.flush();
                }
            } else {
                try (DatagramSocket s = new DatagramSocket()) {
                    // One datagram per event, with no confirmation of delivery.
                    s.send(new DatagramPacket(data, data.length, to));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // The event is dropped after logging; there is no retry.
            LOG.warn("Cannot send the event to ArcSight at {}: {}", to, e.toString());
        }
    }

    @Override
    public boolean sendMail(String recipientId, String subject, String body) {
        SmtpAccount account = notificationConfig.getEmailConfig();
        ToAddress to = null;
        // Without a break, the last recipient with a matching id wins when ids repeat.
        for (ToAddress a : account.getToAddressList()) {
            if (a.getId().equals(recipientId)) {
                to = a;
            }
        }
        // Returns false before any network work when the id is unknown or the server or sender
        // address is not set.
        if (to == null || account.getServer() == null || account.getFromAddress() == null) {
            LOG.warn("Cannot send mail: no recipient {} or no SMTP account", recipientId);
            return false;
        }
        // Logs in only when a user name is set; an empty name sends without authentication.
        boolean auth = account.getUserName() != null && !account.getUserName().isEmpty();
        Properties props = new Properties();
        props.put("mail.smtp.host", account.getServer());
        props.put("mail.smtp.port", String.valueOf(account.getPort()));
        props.put("mail.smtp.auth", String.valueOf(auth));
        props.put("mail.smtp.starttls.enable", String.valueOf(account.isUseTls()));
        // With TLS on, requiring STARTTLS makes the send fail rather than continue unencrypted
        // when the server does not offer it.
        props.put("mail.smtp.starttls.required", String.valueOf(account.isUseTls()));
        props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MS));
        props.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT_MS));
        // javax.mail and javax.activation find their providers through the context class loader
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The loader of the mail classes is installed for the duration of the send and restored in
        // the finally block, even on failure.
        thread.setContextClassLoader(Session.class.getClassLoader());
        try {
            // A new session per mail, so changed account settings apply to the next call.
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(account.getFromAddress()));
            // parse accepts a comma-separated list, so one recipient entry may hold several
            // addresses; a malformed address throws a MessagingException and ends in false.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.getAddress()));
            msg.setSubject(subject);
            msg.setText(body, "UTF-8");
            msg.setSentDate(new Date());
            if (auth) {
                // Uses the stored password as returned by getEmailConfig.
                Transport.send(msg, account.getUserName(), account.getPassword());
            } else {
                Transport.send(msg);
            }
            return true;
        } catch (MessagingException e) {
            LOG.warn("Cannot send mail to {} through {}:{}: {}", to.getAddress(), account.getServer(),
                     account.getPort(), e.toString());
            return false;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public synchronized ArcsightConfig getConfig() {
        ConfigProperties cfg = appCtx.config();
        // Missing settings give a null server and type, port 0 and disabled.
        return new ArcsightConfig(cfg.getAs(AS_SERVER, String.class, null), cfg.getAs(AS_PORT, Integer.class, 0),
                                  cfg.getAs(AS_TYPE, String.class, null),
                                  cfg.getAs(AS_ENABLED, Boolean.class, false));
    }

    @Override
    public synchronized void setConfig(ArcsightConfig config) {
        ConfigProperties cfg = appCtx.config();
        cfg.setProperty(AS_SERVER, config.getServerIp());
        cfg.setProperty(AS_PORT, config.getPort());
        cfg.setProperty(AS_TYPE, config.getConnectionType());
        cfg.setProperty(AS_ENABLED, config.isEnabled());
        // All four keys are committed together; nothing here catches a failure, so it reaches the
        // caller.
        cfg.commit();
    }
}
