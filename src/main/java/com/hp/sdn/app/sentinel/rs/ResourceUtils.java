package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.net.InetAddresses;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.rs.customerrors.InvalidAddressException;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;

/**
 * Shared validation, audit-header, paging and time-range helpers for the REST resources.
 */
public class ResourceUtils {

    public static final String AUDIT_MESSAGE = "X-Audit-Msg";
    public static final String AUDIT_ACTION = "X-Audit-Action";

    public enum ActiveStatus {
        ACTIVE (true),
        INACTIVE (false);

        private final boolean isActive;

        ActiveStatus(boolean isActive) {
            this.isActive = isActive;
        }

        public boolean toBoolean() {
            return this.isActive;
        }

        /**
         * Case-insensitive, so "active" and "ACTIVE" both match. status must not be null.
         */
        public static ActiveStatus fromString(String status) {
            for (ActiveStatus s : ActiveStatus.values()) {
                if (status.equalsIgnoreCase(s.toString())) {
                    return s;
                }
            }
            throw new IllegalArgumentException("Status [" + status + "] is unknown");
        }
    }

    /**
     * This method checks additional fields in a json node.
     * If after completing validation, there are required fields that are still required,
     * a missing json argument exception is triggered with the field name of the first offending
     * field. If a field is present at the time of examination, but is not in a list,
     * an illegal argument exception is triggered.
     *
     * @param fieldNames Array of strings, where each element is the name of a validation string
     * @param patchData JsonNode that represents the json data of a patch request.
     * @throws MissingJsonArgumentException when there are still required fields that are absent from
     * the RESTful request
     * @throws IllegalArgumentException when there is a parameter in the input that shouldn't be there.
     */
    public static void validateFields(String[] fieldNames, JsonNode patchData)
            throws MissingJsonArgumentException, IllegalArgumentException {
        validateFields(fieldNames, null, patchData);
    }

    /**
     * This method checks additional fields in a json node.
     * If after completing validation, there are required fields that are still required,
     * a missing json argument exception is triggered with the field name of the first offending
     * field. If a field is present at the time of examination, but is not in a list,
     * an illegal argument exception is triggered.
     *
     * @param requiredFieldNames Array of strings, where each element is the name of a validation string
     * @param optionalFieldNames Array of strings, where each element is the name of an optional field
     * @param patchData JsonNode that represents the json data of a patch request.
     * @throws MissingJsonArgumentException when there are still required fields that are absent from
     * the RESTful request
     * @throws IllegalArgumentException when there is a parameter in the input that shouldn't be there.
     */
    public static void validateFields(
            String[] requiredFieldNames, String[] optionalFieldNames,
            JsonNode patchData)
            throws MissingJsonArgumentException, IllegalArgumentException {

        // Every request field must be in one of the lists, otherwise it is an invalid parameter.
        // Required fields still unmatched at the end are reported as missing.
        Iterator<String> fields = patchData.fieldNames();
        List<String> requiredFieldCopy = new ArrayList<>(Arrays.asList(requiredFieldNames));
        List<String> optionalFieldCopy = new ArrayList<>();

        if (optionalFieldNames != null) {
            optionalFieldCopy.addAll(Arrays.asList(optionalFieldNames));
        }

        String field;  // Single name of the field
        while (fields.hasNext()) {
            field = fields.next();

            if (requiredFieldCopy.contains(field)) {
                requiredFieldCopy.remove(field);
                continue;
            }

            if (optionalFieldCopy.contains(field)) {
                optionalFieldCopy.remove(field);
                continue;
            }

            // If this far, there are no fields to remove from the list.
            throw new IllegalArgumentException("Parameter " + field + " is invalid");
        }

        // At this point, all the json fields were removed from the list
        // If there are any elements remaining, then they are absent from the input
        if (requiredFieldCopy.size() > 0) {
           // Only the first missing name is reported, in the order given by requiredFieldNames.
           String param = requiredFieldCopy.get(0);
           throw new MissingJsonArgumentException(param);
        }
    }

    /**
     * Checks fieldNames with corresponding classes in fieldClasses against the val JsonNode.
     * For every field in fieldNames, a class should be provided in fieldClasses.
     * The val JsonNode is the various properties used in the REST request and will be used to check
     * the format. The InvalidFormatException wraps what node failed the check on what class it expected.
     *
     * The IllegalArgumentException is thrown when fieldNames and fieldClasses are not the same length,
     * or when an unknown class is given.
     *
     * @param fieldNames Array of names that reference subnodes in val
     * @param fieldClasses Array of classes that save the expected class of nodes in val
     * @param val JsonNode parsed from an HTTP request
     */
    public static void validateFormat(
            String[] fieldNames, Class<?>[] fieldClasses, JsonNode val)
            throws InvalidFormatException, IllegalArgumentException, MissingJsonArgumentException {
        ResourceUtils.validateFormat(
                fieldNames, fieldClasses, null, null, val);
    }


    /**
     * Checks fieldNames with corresponding classes in fieldClasses against the val JsonNode.
     * For every field in fieldNames, a class should be provided in fieldClasses.
     * Both arrays should have corresponding elements at each index.
     *
     * The val JsonNode is the various properties used in the REST request and will be used to check
     * the format. The InvalidFormatException wraps what node failed the check on what class it expected.
     *
     * However, optional parameters have been added.  If an optional parameter exists with that name,
     * then it must also be the right format.
     *
     * The IllegalArgumentException is thrown when the name and class arrays are not the same length,
     * or when an unknown class is given.
     *
     * @param requiredFieldNames Array of names that reference sub-nodes in val
     * @param requiredFieldClasses Array of classes that save the expected class of nodes in val
     * @param optionalFieldNames Array of names that reference optional sub-nodes in val
     * @param optionalFieldClasses Array of classes that save the expected class of optional nodes in val
     * @param val JsonNode parsed from an HTTP request
     */
    public static void validateFormat(
            String[] requiredFieldNames, Class<?>[] requiredFieldClasses,
            String[] optionalFieldNames, Class<?>[] optionalFieldClasses,
            JsonNode val)
            throws InvalidFormatException, IllegalArgumentException, MissingJsonArgumentException {

        String field;

        // requiredFieldNames and requiredFieldClasses must not be null and are paired by index.
        if (requiredFieldNames.length != requiredFieldClasses.length) {
            throw new IllegalArgumentException("Each field must have a class");
        }

        // Express the nodes in a map where the name is the key.
        HashMap<String, Class<?>> requiredFieldMap = new HashMap<>();
        for (int index = 0; index < requiredFieldNames.length; index++) {
           requiredFieldMap.put(requiredFieldNames[index], requiredFieldClasses[index]);
        }

        HashMap<String, Class<?>> optionalFieldMap = null;
        if (optionalFieldNames != null) {
            // Check to make sure the optional fields are paired with their classes.
            if (optionalFieldNames.length != optionalFieldClasses.length) {
                throw new IllegalArgumentException("Each optional field must have a class");
            }
            optionalFieldMap = new HashMap<>();
            for (int index = 0; index < optionalFieldNames.length; index++) {
                optionalFieldMap.put(optionalFieldNames[index], optionalFieldClasses[index]);
            }
        }
        // Iterates over the request's fields, not the expected ones, so absent fields are never
        // reported here. Fields in neither map are ignored, which is why callers run
        // validateFields first.
        Iterator<String> fields = val.fieldNames();

        while (fields.hasNext()) {
            field = fields.next();
            checkClasses(field, val, requiredFieldMap);
            if (optionalFieldMap != null) {
                // A name present in both maps must satisfy both classes.
                checkClasses(field, val, optionalFieldMap);
            }
        }
    }

    private static void checkClasses(String field, JsonNode val, HashMap<String, Class<?>> map)
            throws MissingJsonArgumentException, InvalidFormatException, IllegalArgumentException {
        boolean isProperClass;
        if (map.containsKey(field)) {
            Class<?> clz = map.get(field);
            isProperClass = false;
            JsonNode value = val.get(field);
            // A JSON null arrives as a NullNode, not null, so it fails the class check below
            // rather than reaching this branch.
            if (value == null) {
                throw new MissingJsonArgumentException(field);
            }
            if (clz.equals(ArrayNode.class)) {
                isProperClass = value.isArray();
            } else if (clz.equals(ObjectNode.class)) {
                isProperClass = value.isObject();
            } else if (clz.equals(Integer.class)) {
                // Accepts int nodes, numbers Jackson deems convertible to int, and numeric strings
                // such as "300". "2147483648" fails as a string.
                isProperClass = value.isInt() || value.canConvertToInt() ||
                        ResourceUtils.canConvertStringToInt(value);
            } else if (clz.equals(Float.class)) {
                // Only floating-point literals pass: 2.0 is accepted, 2 is rejected.
                isProperClass = value.isFloatingPointNumber();
            } else if (clz.equals(Boolean.class)) {
                isProperClass = value.isBoolean();
            } else if (clz.equals(String.class)) {
                isProperClass = value.isTextual();
            } else if (clz.equals(Long.class)) {
                isProperClass = value.isLong() || value.canConvertToLong() ||
                        ResourceUtils.canConvertStringToLong(value);
            } else if (clz.equals(IpAddress.class)) {
                if (!value.isTextual()) {
                    isProperClass = false;
                } else {
                    try {
                        isProperClass = IpAddress.valueOf(value.asText()) != null;
                    } catch (IllegalArgumentException e) {
                        isProperClass = false;
                    }
                }
            } else {
                // An unsupported class is a programming error. Its message lacks "Parameter", so
                // QuarantineConfigurationResource answers 500 for it.
                throw new IllegalArgumentException("Unknown class type " + clz);
            }
            if (!isProperClass) {
                throw new InvalidFormatException(
                        "Parameter " + field + " has an invalid format",
                        value, clz);
            }
        }
    }

    public static Response appendAuditInformation(
            Response.ResponseBuilder builder, String auditMsg, AuditAction action) {
        return builder.header(AUDIT_MESSAGE, auditMsg).header(AUDIT_ACTION, action).build();
    }

    public static Response appendAuditInformation(
            Response.ResponseBuilder builder, List<String> auditMessages, AuditAction action) {
        return builder.header(AUDIT_MESSAGE, auditMessages).header(AUDIT_ACTION, action).build();
    }

    public static final Pattern DNS_PATTERN = Pattern.compile(
            "^(http(s)?://)?([A-Za-z0-9\\-]+\\.)+[A-Za-z]+$");

    static final String RELATION = "rel";
    static final String NEXT = "next";
    static final String PREVIOUS = "previous";
    static final String HREF = "href";

    /**
     * Validates the given address given the allowed address types.
     *
     * @param canBeIp boolean denoting whether address can be an IP address
     * @param canBeDomainName boolean denoting whether address can be a domain name
     * @param address String to be validated
     * @throws InvalidAddressException when the address doesn't meet the requirements
     */
    public static void validateAddress(boolean canBeIp, boolean canBeDomainName,
                                       String address)
            throws InvalidAddressException {
        // A value matching the DNS pattern is accepted without any IP check, even when canBeIp is
        // true.
        if (canBeDomainName) {
            boolean validDns = DNS_PATTERN.matcher(address).matches();
            if (!validDns && !canBeIp) {
                throw new InvalidAddressException(
                        "Address does not meet DNS standards");
            } else if (validDns) { // DO NOT try to validate this as an IP address if a DNS address
                return;            // matches the pattern.  We need to give this a pass.
            }
        }

        // If both flags are false, nothing is checked and any address passes.
        if (canBeIp) {
            try {
                // Run check for IPv4 or IPv6
                InetAddresses.forString(address);
            } catch (IllegalArgumentException e) {
                throw new InvalidAddressException(
                        "Address does not meet IPv4 or IPV6 standards");
            }
        }
    }

    /**
     * Validates that the given port value is numeric and between 0 and 65535.
     *
     * @param portValue the value to be validated
     */
    public static void validatePort(String portValue) {
        int port;
        try {
            port = Integer.parseInt(portValue);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Parameter port is invalid: not a numeric value");
        }
        // Range is 0 to 65535 inclusive, so 0 is accepted.
        if (port < 0 || port > 0xFFFF) {
            throw new IllegalArgumentException(
                    "Parameter port is invalid: out of range");
        }
    }

    // Helper method to check if a string in a JSON node can be an integer.
    private static boolean canConvertStringToInt(JsonNode node) {
        if (node.isTextual()) {
            try {
                Integer.parseInt(node.asText());

               return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return false;
    }

    // Helper method to check if a string in a JSON node can be a long.
    private static boolean canConvertStringToLong(JsonNode node) {
        if (node.isTextual()) {
            try {
                Long.parseLong(node.asText());

                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sets up the "next" or "previous" links using the given mapper and
     * available details.
     *
     * @param mapper supplied by the class with the linkPlaceholder
     * @param listSize the size of the list that server is paginating
     * @param startIndex the index of the first element
     * @param maxReturn the amount of elements to return
     * @param linkPlaceholder should be in the format
     *        http://<HOST>:<PORT>/wm/foo?start=%s&length=%s
     * @return An arrayNode of links
     */
    public static ArrayNode serializeLinks(ObjectMapper mapper, long listSize, long startIndex,
                                           long maxReturn, String linkPlaceholder) {
        ArrayNode linkArray = mapper.createArrayNode();

        // The previous page starts maxReturn earlier, clamped at 0, and its length is the gap to
        // the current start. With start 5 and maxReturn 10, previous is start 0, length 5.
        if (startIndex > 0) {
            // Determine next and previous start points based on the paged size
            ObjectNode previous = mapper.createObjectNode();
            previous.put(RELATION, PREVIOUS);
            long newStartIndex =
                    startIndex - maxReturn < 0 ? 0 : startIndex - maxReturn;
            long previousLength = startIndex - newStartIndex;
            previous.put(HREF,
                    String.format(linkPlaceholder, newStartIndex, previousLength));
            linkArray.add(previous);
        }

        // A next link exists only when items remain past this page. With listSize 25, start 10 and
        // maxReturn 10, next is start 20, length 5.
        if ((startIndex + maxReturn) < listSize) {
            ObjectNode next = mapper.createObjectNode();
            next.put(RELATION, NEXT);
            long newMaxReturn = maxReturn;
            long newStartIndex = startIndex + maxReturn;
            // Check whether the next query will go over the listSize
            if ((newStartIndex + maxReturn) > listSize) {
                // point the maxReturn to the last element in the list
                newMaxReturn = listSize - newStartIndex;
                if (newMaxReturn <= 0) {
                    newMaxReturn = 1;
                }
            }
            next.put(HREF,
                    String.format(linkPlaceholder, newStartIndex, newMaxReturn));
            linkArray.add(next);
        }

        return linkArray;
    }

    /**
     * Returns null both for null input and for unparseable text, so callers cannot tell the two
     * apart.
     */
    public static DateTime parseIso8601Date(String dateString) {
        if (dateString == null) {
            return null;
        }

        try {
            return DateTime.parse(dateString);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // Gather the start and end times, using defaults for those not specified
    public static UniformPair<DateTime, DateTime> getTimeBoundaries(String startTimeStr, String endTimeStr) {
        DateTime startTime = null;
        if (startTimeStr != null) {
            startTime = parseIso8601Date(startTimeStr);
            if (startTime == null) {
                throw new IllegalArgumentException("Invalid 'startTime'");
            }
        } else {
            // Default lower time boundary to the start of the hour 24 hours prior
            DateTime tempStart = DateTime.now().minusHours(24);
            startTime = tempStart.withTime(tempStart.getHourOfDay(), 0, 0, 0);
        }

        DateTime endTime = null;
        if (endTimeStr != null) {
            endTime = parseIso8601Date(endTimeStr);
            if (endTime == null) {
                throw new IllegalArgumentException("Invalid 'endTime'");
            }
        } else {
            // If no end time specified, default to now.
            endTime = DateTime.now();
        }

        if (startTime.isAfter(DateTime.now())) {
            throw new IllegalArgumentException("'startTime' is in the future.");
        } else if (endTime.isBefore(startTime)) {
            // This is an invalid range.
            throw new IllegalArgumentException("'endTime' is before 'startTime'");
        }

        DateTime futureCutoff = DateTime.now();
        // Go 5 minutes in future.
        futureCutoff = futureCutoff.plusMinutes(5);

        if (endTime.isAfter(futureCutoff)) {
            throw new IllegalArgumentException("'endTime' is in the future.");
        }

        return UniformPair.newInstance(startTime, endTime);
    }

}
