/*
 * Launches the external processes the tests need and blocks until each one accepts TCP connections
 * on its port: the services stub on 10001, the registry on 4061 and the router on 4064. Every
 * started process goes into one static list that stopAll walks, so each test class calls stopAll
 * once after its tests. Processes a test replaces stay in that list. The registry is wiped and
 * filled with the service identities through icegridadmin, and a PKCS12 keystore is generated
 * before the first router start.
 */
package WelraVex;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts what the tests look up, with the README's commands and configs: the stand-in services
 * from stubs/, the IceGrid registry holding them as well-known objects, and the Glacier2 router.
 */
class Hosts {
    /**
     * The services stub listens here, and every registry entry points here, so both must stay the
     * same string.
     */
    private static final String ENDPOINTS = "tcp -h 127.0.0.1 -p 10001";
    private static final String[] IDENTITIES = {"Ice.ObjectV1", "Ice.ProcessV1", "Ice.LocatorV1"};
    private static final List<Process> started = new ArrayList<>();
    /** What the hosts print goes to the forked JVM's stderr, as stdout is Surefire's channel. */
    private static final Redirect LOG = Redirect.appendTo(new File("/dev/stderr"));

    static Process services() throws Exception {
        // The location of the code holding Ice.Util, so the child JVM runs the stub against the
        // same Ice classes as the tests.
        String iceJar = new File(Ice.Util.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Java's source-file mode runs the stub directly; its arguments are the endpoints first,
        // then each identity.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", iceJar,
                "stubs/IceServices.java", ENDPOINTS));
        command.addAll(List.of(IDENTITIES));
        return start(10001, command.toArray(new String[0]));
    }

    static void registry() throws Exception {
        // Emptying the database first matters because run throws on a nonzero exit, and re-adding
        // an object left from an earlier run would fail.
        File db = new File("target/hosts/db");
        db.mkdirs();
        for (File file : db.listFiles()) {
            file.delete();
        }
        start(4061, "icegridregistry", "--Ice.Config=example/registry.cfg");
        for (String identity : IDENTITIES) {
            // Registers each identity as a well-known object of type ::Ice::Object at the stub's
            // endpoints.
            run("icegridadmin", "--Ice.Default.Locator=IceGrid/Locator:tcp -h 127.0.0.1 -p 4061", "-u", "any", "-p",
                    "any", "-e", "object add \"" + identity + ":" + ENDPOINTS + "\" \"::Ice::Object\"");
        }
    }

    static Process router() throws Exception {
        // The keystore is generated only when missing, so later router starts in the same build
        // reuse it.
        if (!new File("target/hosts/server.p12").exists()) {
            run("keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", "target/hosts/server.p12", "-alias",
                    "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storepass", "secret", "-keypass", "secret",
                    "-validity", "3650", "-ext", "SAN=ip:127.0.0.1");
        }
        return start(4064, "glacier2router", "--Ice.Config=example/router.cfg");
    }

    static void stop(Process process) throws InterruptedException {
        process.destroy();
        // Waiting for the process to end means a restart right after does not race the old process
        // for its port.
        process.waitFor();
    }

    static void stopAll() throws InterruptedException {
        for (Process process : started) {
            stop(process);
        }
    }

    private static Process start(int port, String... command) throws Exception {
        // Merging stderr into stdout and appending both to LOG means the child never blocks on an
        // unread pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(LOG).start();
        started.add(process);
        // Tries a connect every 200 ms, up to 150 times (about 30 s), and stops early if the
        // process dies; the first connect that succeeds returns.
        for (int i = 0; i < 150 && process.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException(command[0] + " does not listen on port " + port);
    }

    private static void run(String... command) throws Exception {
        // Waits for the command to finish; any nonzero exit becomes an IllegalStateException
        // naming the full command.
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(LOG).start().waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }
}
