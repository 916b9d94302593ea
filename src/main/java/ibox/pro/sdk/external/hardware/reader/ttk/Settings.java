/*
 * Holds the posID, email, password, host and port settings that implement ISettings, with setters
 * that return the same instance so calls can be chained. Equality compares all five fields with
 * null-aware checks, and the hash code is built from the same five fields.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import ibox.pro.sdk.external.hardware.reader.ISettings;

public class Settings implements ISettings {

    private String posID;
    private String email;
    private String password;
    private String host;
    private int port;

    /**
     * Only host and port get defaults (the loopback address and a fixed port); posID, email and
     * password stay null until set.
     */
    public Settings() {
        host = "127.0.0.1";
        port = 43888;
    }

    public String getPosID() {
        return posID;
    }

    public Settings setPosID(String posID) {
        this.posID = posID;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Settings setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Settings setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Settings setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public Settings setPort(int port) {
        this.port = port;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Stays false for a null argument or one that is not a Settings.
        boolean result = false;

        if(o != null) {
            if (o == this) {
                result = true;
            } else {
                if (o instanceof Settings) {
                    Settings obj = (Settings) o;
                    // Two nulls count as equal; a null on one side only, or any differing field,
                    // gives false.
                    result = (posID == null ? obj.posID != null : !posID.equals(obj.posID)) ? false :
                            (email == null ? obj.email != null : !email.equals(obj.email)) ? false :
                                    (password == null ? obj.password != null : !password.equals(obj.password)) ? false :
                                            port != obj.port ? false :
                                                    (host == null ? obj.host != null :
                                                            !host.equals(obj.host)) ? false : true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Null fields become the text "null", so equal objects always give the same string and
        // hash.
        return String.valueOf(posID + email + password + port + host).hashCode();
    }
}
