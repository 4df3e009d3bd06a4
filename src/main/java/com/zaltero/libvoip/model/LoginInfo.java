package com.zaltero.libvoip.model;

/**
 * Where and as whom the service signs in at the voice server, as the profile server told it.
 */
public class LoginInfo {

    private long id;
    private String name;
    private String host;
    private int port;
    private String username;
    private String password;

    public LoginInfo(long id, String name, String host, int port, String username, String password) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The name the voice server knows the client by.
     */
    public String getClientId() {
        return username;
    }

    /**
     * The secret the client authenticates with.
     */
    public String getClientKey() {
        return password;
    }
}
