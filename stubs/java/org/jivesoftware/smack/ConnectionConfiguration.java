// Stand-in for the modified Smack 4.1 XMPP client the IM code was written against (not served
// anywhere); only the members the app calls. Its peer is stubs/server/standin/im/XmppServer.
package org.jivesoftware.smack;

public abstract class ConnectionConfiguration {
    public enum SecurityMode {
        required, ifpossible, disabled
    }

    protected final String serviceName;
    protected final String host;
    protected final int port;
    /**
     * Only stored: there is no getter, and this connection never negotiates TLS, whereas Smack's
     * connection secures the stream as this mode asks.
     */
    protected final SecurityMode securityMode;
    protected final boolean debuggerEnabled;
    protected final XMPPInputOutputStream compressionHandler;

    protected ConnectionConfiguration(Builder<?, ?> builder) {
        serviceName = builder.serviceName;
        host = builder.host;
        port = builder.port;
        securityMode = builder.securityMode;
        debuggerEnabled = builder.debuggerEnabled;
        compressionHandler = builder.compressionHandler;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public XMPPInputOutputStream getCompressionHandler() {
        return compressionHandler;
    }

    public abstract static class Builder<B extends Builder<B, C>, C extends ConnectionConfiguration> {
        private String serviceName;
        private String host;
        private int port = 5222;
        private SecurityMode securityMode = SecurityMode.ifpossible;
        /**
         * Starts as false, whereas Smack's builder starts from SmackConfiguration.DEBUG.
         */
        private boolean debuggerEnabled;
        private XMPPInputOutputStream compressionHandler;

        public B setServiceName(String serviceName) {
            this.serviceName = serviceName;
            return getThis();
        }

        public B setHost(String host) {
            this.host = host;
            return getThis();
        }

        public B setPort(int port) {
            this.port = port;
            return getThis();
        }

        public B setSecurityMode(SecurityMode securityMode) {
            this.securityMode = securityMode;
            return getThis();
        }

        public B setDebuggerEnabled(boolean debuggerEnabled) {
            this.debuggerEnabled = debuggerEnabled;
            return getThis();
        }

        public B setCompressionHandler(XMPPInputOutputStream compressionHandler) {
            this.compressionHandler = compressionHandler;
            return getThis();
        }

        protected abstract B getThis();

        public abstract C build();
    }
}
