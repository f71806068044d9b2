/*
 * Runs one login attempt on the manager's current connection, passing the token as the resource
 * part, and then attaches a PingManager to that connection. Any failure is logged. A SASL
 * "not-authorized" failure is recorded on the manager as an invalid-token login error. After any
 * failure the manager is disconnected, which sets its state to OFFLINE.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.parts.Resourcepart;

final class LoginTask implements Runnable {

    final XmppConnectionManager manager;
    final String username;
    final String password;
    final String token;

    @Override
    public final void run() {
        try {
            if (manager.connection != null) {
                // The CharSequence cast selects the login overload that takes a CharSequence
                // username. Resourcepart.from can throw for a token that is not a valid resource,
                // and that is handled like any other login failure.
                manager.connection.login((CharSequence) username, password, Resourcepart.from(token));
            }
            // Enable default Ping service
            manager.pingManager = PingManager.getInstanceFor((XMPPConnection) manager.connection);
        } catch (Exception e) {
            Logger2.error("XMPPConnectionManager", "Exception during login: ", (Throwable) e);
            if (e instanceof SASLErrorException) {
                SaslStreamElements.SASLFailure saslFailure = ((SASLErrorException) e).getSASLFailure();
                // Only this SASL condition sets an error. Other SASL failures and non-SASL
                // exceptions leave loginError as it was, which is UNKNOWN after construction.
                if ("not-authorized".equals(saslFailure.getSASLErrorString())) {
                    XmppConnectionManager target = this.manager;
                    LoginErrorType errorType = LoginErrorType.LOGIN_ERROR_INVALID_TOKEN;
                    target.loginError = errorType;
                }
            }
            // Runs after loginError is set, so tasks started by the switch to OFFLINE can already
            // read the error.
            XmppConnectionManager.disconnectQuietly(this.manager);
        }
    }

    /**
     * Tries to log in.
     */

    LoginTask(final XmppConnectionManager xmppConnectionManager, final String username, final String password, final String token) {
        this.manager = xmppConnectionManager;
        this.username = username;
        this.password = password;
        this.token = token;
    }
}
