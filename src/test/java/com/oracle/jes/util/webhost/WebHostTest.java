/*
 * Starts each web host program as its own java process and checks what it serves and what it
 * prints. setUp finds the compiled test classes and picks a free loopback port. Each test packs
 * jars or wars from those classes with the in-process jar tool, then calls run. run launches the
 * host with -port and the test's arguments and waits for the log line "Server will be alive". It
 * then runs the HTTP checks, which send requests through get, and returns the exit code. Tests
 * read the log file afterwards to check deploy, undeploy and error messages.
 */
package com.oracle.jes.util.webhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each program's main in a child JVM, as a user would, on a free loopback port.
 */
@Timeout(180)
public class WebHostTest {

    /**
     * JUnit gives each test a new directory, so jars, wars and the log never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * orElseThrow makes construction of the test fail when the runtime has no jar tool.
     */
    private final ToolProvider jar = ToolProvider.findFirst("jar").orElseThrow();
    private Path testClasses;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        // The directory holding the compiled test classes; it is the -C root for packing and is
        // removed from the child's class path.
        testClasses = Path.of(EchoApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Port 0 lets the system choose any free port on the loopback address.
        try(ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            // The port is read before the socket closes, and the close frees it for the host to
            // bind.
            port = socket.getLocalPort();
        }
    }

    @Test
    void lightweightHostServesEachJarAtItsName() throws Throwable {
        // Both jars hold the same classes; the host serves each under its file name without
        // ".jar", giving /echo and /greet.
        for(String name : List.of("echo.jar", "greet.jar")) {
            // The nested class is listed by itself because only the named files go into the jar.
            assertEquals(0, jar.run(System.out, System.err, "cf", dir.resolve(name).toString(),
                    "-C", testClasses.toString(), "com/oracle/jes/util/webhost/EchoApp.class",
                    "-C", testClasses.toString(), "com/oracle/jes/util/webhost/EchoApp$Echo.class"));
        }
        Path log = dir.resolve("out.txt");

        // The host stops by itself after its -timeout, so run returns its exit code without a
        // kill.
        int exit = run("LightweightHost", log, () -> {
            assertEquals("Hello Ann", get("/echo/echo?name=Ann").body());
            assertEquals("Hello Bob", get("/greet/echo?name=Bob").body());
        }, "-timeout", "3", "-trace", "off", dir.resolve("echo.jar").toString(), EchoApp.class.getName(),
           dir.resolve("greet.jar").toString(), EchoApp.class.getName());

        String out = Files.readString(log);
        assertTrue(out.contains("Undeploying echo ...") && out.contains("Undeploying greet ..."), out);
        assertEquals(0, exit, out);

        // A class missing from the second jar throws in deploy; the first app is still undeployed.
        exit = run("LightweightHost", log, null, dir.resolve("echo.jar").toString(), EchoApp.class.getName(),
                   dir.resolve("greet.jar").toString(), "NoSuchApp");
        out = Files.readString(log);
        assertTrue(out.contains("ClassNotFoundException: NoSuchApp") && out.contains("Undeploying echo ..."), out);
        assertEquals(0, exit, out);
    }

    @Test
    void glassFishHostSkipsABadWarAndServesTheGoodOne() throws Throwable {
        Path war = dir.resolve("hello.war");
        assertEquals(0, jar.run(System.out, System.err, "cf", war.toString(),
                "-C", testClasses.resolve("hello").toString(), "."));
        // Plain text rather than a zip archive, so this war fails to deploy.
        Path bad = Files.writeString(dir.resolve("bad.war"), "not a zip");
        Path log = dir.resolve("out.txt");

        int exit = run("GlassFishHost", log, () -> {
            HttpResponse<String> page = get("/hello/index.html");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("Hello from a static page"), page.body());
            assertEquals(404, get("/hello/missing.html").statusCode());
        }, "-timeout", "8", bad.toString(), war.toString());

        String out = Files.readString(log);
        assertTrue(out.contains("ERROR: failed to deploy " + bad), out);
        assertTrue(out.contains("Undeploying hello ..."), out);
        assertEquals(0, exit, out);
    }

    @Test
    void argumentErrorsExitWithOne() throws Throwable {
        String lightweight = "Usage: " + LightweightHost.class.getName();
        String[][] cases = {
            // host, expected output, arguments
            {"LightweightHost", "trace should be on or off", "-trace", "maybe", "a.jar", "A"},
            {"LightweightHost", lightweight, "-verbose", "a.jar", "A"},
            {"LightweightHost", lightweight, "-timeout", "1"},
            {"LightweightHost", lightweight, "a.jar", "A", "b.jar"},
            {"LightweightHost", lightweight, "a.zip", "A"},
            {"GlassFishHost", "Usage: " + GlassFishHost.class.getName(), "a.jar"},
        };
        for(String[] c : cases) {
            Path log = dir.resolve("out.txt");
            // copyOfRange(c, 2, ...) drops the host and the expected text, leaving only the
            // arguments.
            int exit = run(c[0], log, null, Arrays.copyOfRange(c, 2, c.length));
            String out = Files.readString(log);
            assertTrue(out.contains(c[1]), out);
            assertEquals(1, exit, out);
        }
    }

    /**
     * Runs a host's main in a child JVM on the free port, with the test classes left off its class
     * path so that an app comes from its jar. whileServing, if any, runs once the host says it is
     * alive. The child is killed when the test outlives its time. Returns the exit code; the output
     * is in log.
     */
    private int run(String host, Path log, Executable whileServing, String... args) throws Throwable {
        // Without the test classes on its path, the host can load EchoApp only from the jar it is
        // given.
        String classpath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !Path.of(entry).equals(testClasses))
                .collect(Collectors.joining(File.pathSeparator));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(List.of(java, "-cp", classpath,
                "com.oracle.jes.util.webhost." + host, "-port", String.valueOf(port)));
        command.addAll(List.of(args));
        // Writing stderr into the same file keeps exceptions in the log, and each run truncates
        // the file, so a test sees only its latest run.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            if(whileServing != null) {
                // Checks the whole log every 100 ms, and stops waiting if the process dies before
                // printing the line.
                while(process.isAlive() && !new String(Files.readAllBytes(log)).contains("Server will be alive")) {
                    Thread.sleep(100);
                }
                // A failed assertion here propagates, and the finally block kills the host.
                whileServing.execute();
            }
            // Blocks until the host exits; the class-level @Timeout of 180 seconds bounds this
            // wait.
            return process.waitFor();
        } finally {
            // Has no effect after a normal exit; it kills the child when an assertion or a timeout
            // ends the wait early.
            process.destroyForcibly();
        }
    }

    private HttpResponse<String> get(String path) throws Exception {
        // HttpClient returns a 404 as a response rather than throwing, so the test can assert the
        // status.
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                         HttpResponse.BodyHandlers.ofString());
    }
}
