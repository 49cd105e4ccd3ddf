/*
 * Reads and stores the redirect message for the web server as a single UTF-8 file at the fixed
 * INDEX_FILE path. GET returns the file's contents as {"message":...}, or an empty message when
 * the file does not exist yet. PUT overwrites the file with the request body and, when the
 * application is teamed, posts a WEBSERVER_MSG_SYNC event carrying the same text. Blank input is
 * answered with 400 and any I/O failure with 500.
 */
package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.messages.WebServerMsgSyncEvent;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("webserver")
public class WebserverResource extends AppResource {

    private static final Logger LOG = LoggerFactory.getLogger(WebserverResource.class);
    /**
     * The one file that both GET and PUT use. Its whole content is the message.
     */
    private String INDEX_FILE = "/opt/networkprotector/webserver/config/index.html";
    private static final String UPDATE_MSG = RES.getString("set_redirect_server");    

    public WebserverResource() {
        super(LOG);
    }

    /**
     * Copies the file into the reply one character at a time, decoding it as UTF-8.
     */
    @GET
    public Response getMessage() {
        log.debug("Method: GET");
        log.debug("URL: /webserver");

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode setupJson = mapper.createObjectNode();

        java.nio.file.Path filePath = Paths.get(INDEX_FILE);
        StringBuffer redirectMessage = new StringBuffer();
        try {
                BufferedReader br =
                        Files.newBufferedReader(filePath, StandardCharsets.UTF_8);
                 int c;
                while ((c = br.read()) != -1) {
                    redirectMessage.append((char) c);
                 }
                 br.close();
             } catch (NoSuchFileException e) {
                 // no message stored yet
             } catch (IOException e) {
                 log.error("Cannot read {}: {}", INDEX_FILE, e.toString());
                 // Any other read failure returns 500 with no body.
                 return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
             }
	         setupJson.put("message", redirectMessage.toString());
	         return Response.ok(setupJson.toString()).build();
        }

    @PUT
    public Response setMessage(String message){
    	log.debug("Method: PUT");
        log.debug("URL: /webserver");
        Response.ResponseBuilder responseBuilder = null;
        ApplicationContext appCtx = get(ApplicationContext.class);
                
        java.nio.file.Path filePath = Paths.get(INDEX_FILE);
        
        if(message != null && message.trim().length() > 0) {
        	try{
        		// The audit entry is written before the file, so it is recorded even if the write
        		// then fails.
        		auditLog(AuditAction.updated, buildMsg(UPDATE_MSG, message));
        		// CREATE together with TRUNCATE_EXISTING replaces any earlier message completely
        		// instead of appending to it.
        		Files.write(filePath, message.getBytes("utf-8"), StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
        		responseBuilder = Response.ok();
        		
	            // The sync event is posted only after the local write has succeeded, and only when
	            // the context reports teaming.
	            if(appCtx.isTeamed()) {
                appCtx.post(new WebServerMsgSyncEvent(WebServerMsgSyncEvent.Type.WEBSERVER_MSG_SYNC,message));
            }
            
        	} catch (IOException e){
        		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        		
        	}

        } else {
	          // Null, empty or whitespace-only bodies return 400 without touching the file or the
	          // audit log.
	          return Response.status(Response.Status.BAD_REQUEST).build();
        } 
        return responseBuilder.build();	
    }    

}
