/*
 * Serves the application's settings file as plain text under internal/configs/{name}, finding the
 * file through the ApplicationContext service on each request.
 */
package com.hp.sdn.app.sentinel.rs;

import com.hp.api.rsdoc.RsDocIgnore;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.io.IOException;
import java.nio.file.Files;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The settings file as stored, where {@link InternalPropertiesResource} redirects a listing. */
@Path("internal/configs")
@RsDocIgnore
public final class InternalConfigsResource extends AppResource
{
    private static final Logger LOG = LoggerFactory.getLogger(InternalConfigsResource.class.getName());

    public InternalConfigsResource()
    {
        super(LOG);
    }

    @GET
    @Path("{name}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getConfig(@PathParam("name")String name) throws IOException
    {
        java.nio.file.Path file = get(ApplicationContext.class).config().getFile();
        // Only the file's own name matches, compared exactly and case-sensitively; any other name,
        // including one that adds directories, gets 404 before the file is read.
        if (!file.getFileName().toString().equals(name))
            return Response.status(Response.Status.NOT_FOUND).build();
        // A matching name whose file does not exist yet answers 200 with an empty body rather than
        // 404.
        return Response.ok(Files.exists(file) ? Files.readAllBytes(file) : new byte[0]).build();
    }
}
