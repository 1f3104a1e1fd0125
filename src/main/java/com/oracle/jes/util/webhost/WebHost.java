/*
 * Provides the launcher shared by the concrete hosts: run parses the options, then drives the
 * abstract hooks each subclass implements. parseArgs stores port, timeout and log level in
 * protected fields that subclasses read in startServer and prompt. appsList is the shared record
 * of deployed applications, filled by deploy and emptied by undeploy.
 */
package com.oracle.jes.util.webhost;

import java.io.Console;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

public abstract class WebHost {

    public abstract void startServer() throws Exception;
    public abstract void stopServer() throws Exception;
    public abstract boolean deploy(String []files) throws Exception;
    public abstract void undeploy() throws Exception;
    public abstract void printUsage();

    /**
     * Order is parse, start, deploy, prompt, undeploy, stop. Undeploy and stop still run when start,
     * deploy or prompt throws. The process always exits with 0, even on failure.
     */
    public void run(String[] args) {

        try {
            String[] apps = parseArgs(args);
            try {
                startServer();
                if(deploy(apps)) {
                    prompt();
                }
            } finally {
                undeploy();
                stopServer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.exit(0);
    }

    protected String[] parseArgs(String[] args)
    {
        int i;
        // Options are read only while arguments start with "-"; the first other argument begins
        // the application list. Example: "-port 9090 a.war" sets port 9090, leaves i at 2 and
        // returns {"a.war"}.
        for(i = 0; i < args.length && args[i].startsWith("-"); i++) {
            switch(args[i]) {
                case "-port" :
                    // ++i consumes the option's value; a missing value or a non-number throws, and
                    // run's catch prints the exception.
                    port = Integer.parseInt(args[++i]);
                    break;
                case "-timeout" :
                    timeout = Integer.parseInt(args[++i]);
                    break;
                case "-trace" :
                    // The value is matched case-insensitively, and the i++ below skips past it.
                    if("on".equalsIgnoreCase(args[i+1])) {
                        logLevel = Level.INFO;
                    } else if("off".equalsIgnoreCase(args[i+1])) {
                        logLevel = Level.OFF;
                    } else {
                        System.out.println("trace should be on or off");
                        System.exit(1);
                    }
                    i++;
                    break;
                default :
                    printUsage();
                    System.exit(1);
            }
        }

        // Reaching the end here means no application was named after the options.
        if(i >= args.length) {
            printUsage();
            System.exit(1);
        }

        return Arrays.copyOfRange(args, i, args.length);
    }

    public void prompt() throws Exception {
        Console console = System.console();
        // System.console() is null without an interactive terminal, for example when input or
        // output is redirected, so the server waits for the timeout instead.
        if(console == null) {
            System.out.println("Server will be alive for " + timeout + " seconds.");
            // The timeout is in seconds, so 30 becomes 30000 ms.
            Thread.sleep(timeout*1000L);
        } else {
            System.out.println("Press <Enter> to exit server.");
            System.console().readLine();
        }
    }
    private static final int DEFAULT_PORT = 8080;
    private static final int DEFAULT_TIMEOUT = 30;
    protected int port = DEFAULT_PORT;
    protected int timeout = DEFAULT_TIMEOUT;
    protected ArrayList<String> appsList = new ArrayList<>();
    /**
     * WARNING by default; "-trace on" lowers it to INFO and "-trace off" silences logging with
     * OFF.
     */
    protected Level logLevel = Level.WARNING;
}
