/*
 * Hosts JAX-RS applications on the JDK's built-in com.sun.net.httpserver server. After the
 * options, the arguments come in pairs of a jar path and an Application class name. Each jar gets
 * its own class loader, and its class is instantiated and turned into an HttpHandler by the JAX-RS
 * RuntimeDelegate. That handler is mounted at a context named after the jar file. The context
 * names go into appsList, which undeploy uses to remove the contexts. startServer must run first,
 * since deploy and undeploy both use the server field.
 */
package com.oracle.jes.util.webhost;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.ws.rs.core.Application;
import javax.ws.rs.ext.RuntimeDelegate;

public class LightweightHost extends WebHost {

    @Override
    public void startServer() throws Exception {

        // start lightweight http server
        server = HttpServer.create(new InetSocketAddress(port),0);
        // set up logging levels
        Logger.getLogger("com.sun.net.httpserver").setLevel(logLevel);
        Logger.getLogger("com.sun.jersey").setLevel(logLevel);

        // Contexts can still be added after start, which is how deploy mounts the applications.
        server.start();
    }

    @Override
    public void stopServer() throws Exception {
        if(server != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Override
    public boolean deploy(String[] files) throws Exception {

        // An odd count means a jar lacks its class name, e.g. "a.jar Foo b.jar" has 3 entries.
        if(files.length%2 != 0) {
            printUsage();
            System.exit(1);
        }

        // deploy apps
        for(int i = 0; i < files.length; i+=2) {
            if(!files[i].endsWith(".jar"))
            {
                printUsage();
                System.exit(1);
            }
            System.out.println("Deploying " + files[i] + " ...");
            File file = new File(files[i]);
            // create ClassLoader for app
            Class app = Class.forName(files[i+1], true,
                                    new URLClassLoader(new URL[]{ file.toURI().toURL() },
                                    ClassLoader.getSystemClassLoader()));
            // create JAX-RS endpoint for app
            HttpHandler handler = RuntimeDelegate.getInstance().
                    createEndpoint((Application)app.newInstance(), HttpHandler.class);
            //create server context for app
            String name = file.getName().substring(0, file.getName().lastIndexOf(".jar"));
            // Example: "/tmp/hello.jar" gives the name "hello" and the context "/hello";
            // HttpServer throws if that path is already registered.
            HttpContext context = server.createContext("/" + name, handler);
            if(context != null) {
                appsList.add(name);
            } else {
                System.out.println("ERROR: failed to deploy " + files[i]);
            }
        }

        return !appsList.isEmpty();
    }

    @Override
    public void undeploy() throws Exception {

        // undeploy apps
        Iterator<String> e = appsList.iterator();
        while(e.hasNext()) {
             String app = e.next();
             System.out.println("Undeploying " + app + " ...");
             // Rebuilds the same "/" + name path that deploy registered.
             server.removeContext("/" + app);
         }

        appsList.clear();
    }

    @Override
    public void printUsage() {
        System.out.println("Usage: " + getClass().getName() +
                           " [-port <port>]" +
                           " [-timeout <timeout>]" +
                           " [-trace <on|off>]" +
                           " <app1-jar> <app1-class> " +
                           " [<app2-jar> <app2-class> ...]");
    }

    // start server and deploy apps
    public static void main(String[] args) {
        (new LightweightHost()).run(args);
    }

    private HttpServer server;
}
