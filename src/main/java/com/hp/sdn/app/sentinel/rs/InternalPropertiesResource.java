/*
 * Exposes the application's configuration properties over REST under internal/properties, with
 * handlers to read one property by name (plain or encrypted), delete one, or set one. Each handler
 * gets the ConfigProperties through getCfg, which resolves the ApplicationContext service on every
 * call, so no state is kept between requests. Writes and deletes are followed by commit before a
 * response is built. The bare path only redirects to the whole properties file view.
 */
package com.hp.sdn.app.sentinel.rs;

import com.hp.api.rsdoc.RsDocIgnore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("internal/properties")
@RsDocIgnore
public final class InternalPropertiesResource extends AppResource
{
    private static final Logger LOG = LoggerFactory.getLogger(InternalPropertiesResource.class.getName());

    public InternalPropertiesResource()
    {
        super(LOG);
    }

    @GET
    public Response getConfig() throws URISyntaxException
    {
        // Answers 303 See Other with a relative URI, so the client is sent to the configs resource
        // for the full file instead of getting a body here.
        return Response.seeOther(new URI("internal/configs/sentinel.properties")).build();
    }

    @GET
    @Path("{name}")
    public Response getConfig(@PathParam("name")String name,
                              @QueryParam("encrypted")Boolean encrypted)
    {
        // An empty name yields 204, the same status as a property that is not set, rather than an
        // error.
        if(name == null || name.isEmpty())
            return Response.noContent().build();

        ConfigProperties propManager = getCfg();

        Response resp;

        // A missing encrypted query parameter arrives as null, so it counts as false; unboxing
        // null directly would throw.
        boolean encryptedParam = (encrypted == null) ? false : encrypted;

        Object value;

        if (encryptedParam)
        {
            value = propManager.getEncryptedString(name, null);
        }
        else
        {
            // Asking for Object.class returns the value in whatever type the store holds; toString
            // below turns it into the plain-text body.
            value = propManager.getAs(name, Object.class, null);
        }
        if(value == null)
            resp = Response.noContent().build();
        else
            resp = Response.ok(value.toString()).build();
        return resp;
    }

    @DELETE
    @Path("{name}")
    public Response deleteConfig(@PathParam("name")String name)
    {
        Response resp;
        // Unlike GET, an empty name here answers 404.
        if(name == null || name.isEmpty())
            resp = Response.status(Response.Status.NOT_FOUND).build();
        else
        {
            ConfigProperties propManager = getCfg();
            propManager.clearProperty(name);
            propManager.commit();
            // Nothing checks that the name existed, so deleting an unset property still answers
            // 204.
            resp = Response.noContent().build();
        }
        return resp;
    }

    @POST
    @Path("{name}")
    public Response postConfig(@PathParam("name")String name,
                               @FormParam("value")String value,
                               @FormParam("encrypted")Boolean encrypted)
    {
        Response resp;
        if(name == null || name.isEmpty())
            resp = Response.status(Response.Status.NOT_FOUND).build();
        else
        {
            ConfigProperties propManager = getCfg();

            // Same null-means-false rule as in GET, here for the form field.
            boolean encryptedParam = (encrypted == null) ? false : encrypted;
            if (encryptedParam)
            {
                propManager.setEncryptedProperty(name, value);
            }
            else
            {
                propManager.setProperty(name, value);
            }

            propManager.commit();
            resp = Response.status(Response.Status.CREATED).build();
        }
        return resp;
    }

    ConfigProperties getCfg()
    {
        ApplicationContext appCtx = get(ApplicationContext.class);

        return appCtx.config();
    }
}
