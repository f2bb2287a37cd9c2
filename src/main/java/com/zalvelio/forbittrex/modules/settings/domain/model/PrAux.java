package com.zalvelio.forbittrex.modules.settings.domain.model;

/**
 * An HTTP proxy the exchange requests may go through: address, optional login, whether the
 * connection to it uses TLS, whether the user enabled it and whether it last answered.
 */
public class PrAux {
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final boolean tls;
    private final boolean enabled;
    private boolean healthy;

    public PrAux(String host, int port, String user, String password, boolean tls, boolean enabled) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.tls = tls;
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The proxy asks for a login when a user name is set.
     */
    public boolean hasAuth() {
        return user != null && !user.isEmpty();
    }

    public boolean isTls() {
        return tls;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
    }
}
