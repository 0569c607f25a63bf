/*
 * Starts the server and checks that the JMS security manager accepts guest with the right
 * password. It must refuse a wrong password and an unknown user with JMSSecurityException. The
 * second test checks that instance() returns null while the manager is stopped and the same object
 * again after a restart.
 */
package jrun.jms.security;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import javax.jms.JMSSecurityException;

import org.junit.BeforeClass;
import org.junit.Test;

import solberel.kernel.JRun;

public class JMSSecurityManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        JRun.start(new File("servers/default"));
    }

    @Test
    public void authenticatesUsersOfTheUsersFile() throws Exception {
        JMSSecurityManager.instance().authenticate("guest", "guest");
        // Each pair is a user and a password: the first has the wrong password, the second an
        // unknown user.
        String[][] refused = {{"guest", "admin"}, {"nobody", "guest"}};
        for (int i = 0; i < refused.length; i++) {
            try {
                JMSSecurityManager.instance().authenticate(refused[i][0], refused[i][1]);
                fail(refused[i][0] + " passed");
            } catch (JMSSecurityException expected) {
            }
        }
    }

    @Test
    public void instanceIsHandedOutOnlyWhileRunning() throws Exception {
        // The cast assumes instance() returns this class while the server is running.
        JMSSecurityManager running = (JMSSecurityManager) JMSSecurityManager.instance();
        running.stop();
        try {
            assertNull(JMSSecurityManager.instance());
        } finally {
            // The manager is restarted in finally so that a failed assertion does not leave
            // security stopped for the rest of the process.
            running.start();
        }
        assertSame(running, JMSSecurityManager.instance());
    }
}
