package org.alnora.kernel.httpclient;

/**
 * HTTP proxy settings, filled through setters (e.g. by Spring). A proxy is used only when enabled;
 * credentials only when a username is set.
 */
public class ProxyConfiguration {
    /**
     * When false, host, port and credentials are not to be used.
     */
    private boolean enabled;
    private String host;
    /**
     * Zero until set; an int has no unset marker distinct from port 0.
     */
    private int port;
    /**
     * Null means no proxy credentials; the password then goes unused.
     */
    private String username;
    private String password;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
