/*
 * Embeds a GlassFish server that hosts WAR applications for the lifetime of WebHost.run.
 * startServer bootstraps the runtime, binds its HTTP listener to the inherited port, applies the
 * chosen log level, starts the server and caches its Deployer. deploy passes each WAR to that
 * deployer and records the returned application names in appsList, which undeploy walks and then
 * clears. stopServer stops and disposes the instance. startServer must run before deploy or
 * undeploy, because the deployer field is only set there.
 */
package com.oracle.jes.util.webhost;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Logger;

import org.glassfish.embeddable.Deployer;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishProperties;
import org.glassfish.embeddable.GlassFishRuntime;

public class GlassFishHost extends WebHost {

    @Override
    public void startServer() throws Exception {

        // start glassfish server
        GlassFishRuntime gfRuntime = GlassFishRuntime.bootstrap();
        GlassFishProperties gfProps = new GlassFishProperties();
        // Overrides the port of the listener named "http-listener" with the value from parseArgs,
        // 8080 unless -port was given.
        gfProps.setPort("http-listener", port);
        glassfish = gfRuntime.newGlassFish(gfProps);
        // set up logging levels
        Logger.getLogger("").getHandlers()[0].setLevel(logLevel);
        Logger.getLogger("javax.enterprise.system.tools.deployment").
            setLevel(logLevel);
        Logger.getLogger("javax.enterprise.system").setLevel(logLevel);
        Logger.getLogger("com.sun.jersey").setLevel(logLevel);
        // Log levels are set before start so that startup messages already follow the -trace
        // setting.
        glassfish.start();
        deployer = glassfish.getDeployer();
    }

    @Override
    public boolean deploy (String [] files) throws Exception {

        // deploy apps
        for(int i = 0; i < files.length; i++) {
            // A non-.war argument ends the process with status 1 at that point, after any earlier
            // WARs in the list have been deployed.
            if(!files[i].endsWith(".war")) {
                printUsage();
                System.exit(1);
            }
            System.out.println("Deploying " + files[i] + " ...");
            // The name GlassFish returns, not the file path, is what undeploy later hands back to
            // the deployer.
            String deployedApp = deployer.deploy(new File(files[i]));
            if(deployedApp != null) {
                appsList.add(deployedApp);
            } else {
                System.out.println("ERROR: failed to deploy " + files[i]);
            }
        }

        // False makes run skip the prompt. Undeploy (with an empty list) and stop still run.
        return !appsList.isEmpty();
    }

    @Override
    public void undeploy () throws Exception {

        // undeploy apps
        Iterator<String> e = appsList.iterator();
        while(e.hasNext()) {
             String app = e.next();
             System.out.println("Undeploying " + app + " ...");
             deployer.undeploy(app);
         }

        // Clearing the list makes a second undeploy call do nothing.
        appsList.clear();
    }

    @Override
    public void stopServer() throws Exception {

        System.out.println("Stopping server " + glassfish);
        // glassfish is null if startServer failed before newGlassFish returned, or after an
        // earlier stop.
        if(glassfish == null) {
            return;
        }
        // Only a started or starting instance is stopped and disposed; in any other status the
        // reference is kept.
        if(glassfish.getStatus() == GlassFish.Status.STARTED ||
           glassfish.getStatus() == GlassFish.Status.STARTING) {
            glassfish.stop();
            glassfish.dispose();
            // Nulling the field makes a repeated stopServer call return early.
            glassfish = null;
        }
    }

    @Override
    public void printUsage() {
        System.out.println("Usage: " + getClass().getName() +
                           " [-port <port>]" +
                           " [-timeout <timeout>]" +
                           " [-trace <on|off>]" +
                           " <app1-war> [<app2-war> <app3-war> ...]");
    }

    // start server and deploy apps
    public static void main(String[] args) {
        (new GlassFishHost()).run(args);
    }

    private GlassFish glassfish;
    private Deployer deployer;
}
