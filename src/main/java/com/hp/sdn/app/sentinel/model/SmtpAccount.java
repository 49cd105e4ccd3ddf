/*
 * Holds the SMTP server, login, sender address, TLS flag and the recipient list. Everything except
 * the recipients is fixed at construction. The recipients are copied into a private list, which
 * addToAddress and removeAddress change and getToAddressList exposes as a read-only view.
 */
package com.hp.sdn.app.sentinel.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SMTP account notifications are sent from, and the recipients they go to.
 */
public class SmtpAccount {

    private final String server;
    private final int port;
    private final String userName;
    private final String password;
    private final String fromAddress;
    private final boolean useTls;
    private final List<ToAddress> toAddressList;

    public SmtpAccount(String server, int port, String userName, String password,
                       String fromAddress, boolean useTls, List<ToAddress> toAddressList) {
        this.server = server;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.fromAddress = fromAddress;
        this.useTls = useTls;
        // Copies the list so that later changes by the caller do not reach this account; a null
        // list throws NullPointerException.
        this.toAddressList = new ArrayList<>(toAddressList);
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public boolean isUseTls() {
        return useTls;
    }

    /** @return the recipients, read-only */
    public List<ToAddress> getToAddressList() {
        // A view, not a copy: later addToAddress or removeAddress calls show through an already
        // returned list.
        return Collections.unmodifiableList(toAddressList);
    }

    public void addToAddress(ToAddress address) {
        // No duplicate check, so two recipients may share an id; removeAddress then removes both.
        toAddressList.add(address);
    }

    /** Removes every recipient with the given id. */
    public void removeAddress(String id) {
        // ToAddress ids are never null, so the comparison cannot throw; a null or unknown id
        // removes nothing.
        toAddressList.removeIf(a -> a.getId().equals(id));
    }

    @Override
    public String toString() {
        // The password is left out of this text, while the recipients appear through their own
        // toString.
        return "SmtpAccount[server=" + server + ", port=" + port + ", user=" + userName +
               ", from=" + fromAddress + ", tls=" + useTls + ", to=" + toAddressList + "]";
    }
}
