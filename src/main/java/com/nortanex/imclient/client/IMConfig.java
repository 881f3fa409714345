/*
 * Holds the connection settings: remote address and port, timeout, reconnect and heartbeat
 * intervals, and whether SSL is on. Only the nested Builder can create one, and no setters exist,
 * so a built config keeps its values. Builder starts from defaults, lets callers override them one
 * by one, and build() copies the current values into a new instance.
 */
package com.nortanex.imclient.client;

public class IMConfig {
    private String remoteIP;
    private int remotePort;
    private int timeout;
    private long reconnectInterval;
    private long heartBeatInterval;
    private boolean openSsl;

    /**
     * Private, so Builder.build() is the only way to make an instance.
     */
    private IMConfig(String remoteIP, int remotePort, int timeout, long reconnectInterval, long heartBeatInterval, boolean openSsl) {
        this.remoteIP = remoteIP;
        this.remotePort = remotePort;
        this.timeout = timeout;
        this.reconnectInterval = reconnectInterval;
        this.heartBeatInterval = heartBeatInterval;
        this.openSsl = openSsl;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int getTimeout() {
        return timeout;
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public long getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public boolean isOpenSsl() {
        return openSsl;
    }

    @Override
    public String toString() {
        return "IMConfig{" +
                "remoteIP='" + remoteIP + '\'' +
                ", remotePort=" + remotePort +
                ", timeout=" + timeout +
                ", reconnectInterval=" + reconnectInterval +
                ", heartBeatInterval=" + heartBeatInterval +
                ", openSsl=" + openSsl +
                '}';
    }

    public static class Builder {
        /**
         * Defaults used when no setter is called: timeout 15 * 1000 gives 15000, reconnect
         * interval 3000, heartbeat interval 60 * 1000 gives 60000, and SSL on.
         */
        private int timeout = 15 * 1000;
        private long reconnectInterval = 3000;
        private long heartBeatInterval = 60 * 1000;
        private boolean openSsl = true;
        private String remoteIP;
        private int remotePort;

        /**
         * Address and port are required here and are not checked, so a null address or any port
         * value passes straight into the built config.
         */
        public Builder(String remoteIP, int remotePort) {
            this.remoteIP = remoteIP;
            this.remotePort = remotePort;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setHeartBeatInterval(long heartBeatInterval) {
            this.heartBeatInterval = heartBeatInterval;
            return this;
        }

        public Builder setReconnectInterval(long reconnectInterval) {
            this.reconnectInterval = reconnectInterval;
            return this;
        }

        public Builder setOpenSsl(boolean openSsl) {
            this.openSsl = openSsl;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so the builder can be reused. For
         * example, new Builder(host, 8080).setTimeout(5000).build() gives timeout 5000, reconnect
         * 3000, heartbeat 60000 and SSL on.
         */
        public IMConfig build() {
            return new IMConfig(remoteIP, remotePort, timeout, reconnectInterval, heartBeatInterval, openSsl);
        }
    }
}
