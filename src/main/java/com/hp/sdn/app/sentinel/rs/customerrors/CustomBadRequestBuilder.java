/*
 * Builds a JAX-RS exception whose response is a 400 with a JSON body holding an error code and
 * description. With the four-argument constructor the response also carries X-Audit-Action and
 * X-Audit-Msg headers, which AuditFilter reads into the audit log and strips. Callers construct
 * the builder, call build and throw the result.
 */
package com.hp.sdn.app.sentinel.rs.customerrors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.rs.AuditAction;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Example output is:
 * <pre>
 * {
 *  "error_code" : "<code>",
 *  "error_description" : "<message>"
 * }
 * </pre>
 *
 */
public class CustomBadRequestBuilder {
    /**
     * Its constructors are package-private, so code outside this package obtains instances through
     * build.
     */
    public static class CustomBadRequest extends WebApplicationException {
        private static final long serialVersionUID = 2373588029787928348L;

        CustomBadRequest (ObjectNode error) {
            super(
                Response.status(Response.Status.BAD_REQUEST).
                    entity(error.toString()).type("application/json").
                    build()
                 );
        }

        CustomBadRequest (ObjectNode error,
                    AuditAction action, String auditMsg) {
            super(
                Response.status(Response.Status.BAD_REQUEST).
                    entity(error.toString()).
                    header("X-Audit-Action", action.toString()).
                    header("X-Audit-Msg", auditMsg).
                    type("application/json").
                    build());
        }
    }

    private final static String ERROR_DESCRIPTION = "error_description";
    private final static String ERROR_CODE = "error_code";

    /**
     * Each constant carries the string written as error_code.
     */
    public enum ErrorCode {
        INVALID_PARAM ("invalid_parameter"),
        INVALID_FORMAT ("invalid_format"),
        MISSING_PARAM("missing_parameter"),
        NOT_LICENSED("not_licensed"),
        NOT_ALLOWED("not_allowed");

        private String codeString;
        ErrorCode(String code) {
            this.codeString = code;
        }

        public String getCodeString() {
            return codeString;
        }
    }

    String errorDescription;
    ErrorCode errorCode;
    String auditMsg;
    AuditAction auditAction;

    public CustomBadRequestBuilder (ErrorCode code, String description) {
        errorCode = code;
        errorDescription = description;
    }

    public CustomBadRequestBuilder (ErrorCode code, String description,
            String auditDescription, AuditAction action) {
        this.errorCode = code;
        this.errorDescription = description;
        this.auditMsg = auditDescription;
        this.auditAction = action;
    }

    /**
     * Creates a fresh node per call; e.g. INVALID_PARAM with "bad port" gives
     * {"error_code":"invalid_parameter","error_description":"bad port"}. Audit headers are added
     * only when an audit message is set, and then the action must be non-null because its toString
     * is called.
     */
    public CustomBadRequest build() {

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode errorNode = mapper.createObjectNode();
        errorNode.put(ERROR_CODE, errorCode.codeString);
        errorNode.put(ERROR_DESCRIPTION, errorDescription);

        if (auditMsg != null) {
            return new CustomBadRequest(errorNode, auditAction, auditMsg);
        } else {
            return new CustomBadRequest(errorNode);
        }
    }
}
