package com.hp.sdn.app.sentinel.user.map;

/**
 * How to reach the IMC (Intelligent Management Center) server that maps end points to users.
 */
public class IMCConfig {

    private final String server;
    private final int port;
    private final String userName;
    private final String password;

    public IMCConfig(String server, int port, String userName, String password) {
        this.server = server;
        this.port = port;
        this.userName = userName;
        this.password = password;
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
}
