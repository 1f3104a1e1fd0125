package com.oracle.jes.util.webhost;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;

/**
 * Test fixture: a JAX-RS Application with one resource, jarred at test time for LightweightHost.
 */
public class EchoApp extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(Echo.class);
    }

    @Path("echo")
    public static class Echo {
        @GET
        public String echo(@QueryParam("name") String name) {
            return "Hello " + name;
        }
    }
}
