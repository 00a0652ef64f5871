/*
 * JUnit rule that starts a ForumServer seeded from stubs/forum-seed.txt before each test and stops
 * it afterwards. While it runs, the forum module's URL points at the server's port.
 */
package testutil;

import org.junit.rules.ExternalResource;

import java.nio.file.Paths;

import forumserver.ForumServer;

/**
 * Runs the forum server stand-in on this machine for each test, on a free port, with the forum
 * module's url setting pointed at it.
 */
public class ForumServerRule extends ExternalResource {
    private ForumServer server;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then gives the port actually bound
        // for the URL.
        server = new ForumServer(Paths.get("stubs/forum-seed.txt")).start(0);
        ForumTestSupport.app().forumConfig.setUrl(ForumTestSupport.FORUM_MODULE, "http://127.0.0.1:" + server.getPort() + "/");
    }

    @Override
    protected void after() {
        server.stop();
    }

    public ForumServer server() {
        return server;
    }
}
