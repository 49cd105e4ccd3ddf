/*
 * Serves the audit log over REST: the root GET turns query strings into an AuditLogFilter, reads
 * one page of entries newest first from AuditLogService and returns them as JSON with paging links
 * and a total count. The /filters GET lists the users and AuditAction values a client can filter
 * by. Missing time bounds default to the last 24 hours, and a startIndex that is not a multiple of
 * maxReturn is handled by over-reading from page 0 and trimming. Every entry serialized through
 * one instance shares the date formatter field.
 */
package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.rsdoc.RsDocIgnore;
import com.hp.sdn.adm.auditlog.AuditLogService;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.auditlog.AuditLogEntry;
import com.hp.sdn.auditlog.AuditLogFilter;
import com.hp.sdn.auditlog.AuditLogSortAttribute;
import com.hp.util.Interval;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortOrder;
import com.hp.util.SortSpecification;
import com.hp.util.filter.IntervalCondition;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit logs endpoint to browse system audit log entries.
 */
@Path( "/auditlog" )
public class AuditLogResource extends AppResource {

  private static final Logger LOG = LoggerFactory.getLogger( AuditLogResource.class );

  // Common string constants
  static final String LOGS = "logs";
  public static final String ID = "id";
  public static final String MESSAGE = "message";
  public static final String TIMESTAMP = "timestamp";
  public static final String ACTION = "action";
  public static final String USER = "user";
  public static final String TOTAL_COUNT = "totalCount";
  static final String LINKS = "links";
  static final String RELATION = "rel";
  static final String HREF = "href";
  static final String NEXT = "next";
  static final String PREVIOUS = "prev";

  public static final String AUDIT_USERS = "auditUsers";
  public static final String AUDIT_USER_NAME = "name";

  public static final String AUDIT_ACTIONS = "auditActions";
  /**
   * Keys for each element of the actions array; AuditAction.getAuditActions writes the enum name
   * under "value" and its bundle text, or the name again when the bundle has none, under
   * "description".
   */
  public static final String AUDIT_VALUE = "value";
  public static final String AUDIT_DESCRIPTION = "description";

  /**
   * Template with two %d slots, in the order startIndex then maxReturn, handed to
   * ResourceUtils.serializeLinks for the paging links.
   */
  static final String LINK_PLACEHOLDER = "/sdn/networkprotector/v1.1/auditlog?startIndex=%d&maxReturn=%d";

  static final String SYSTEM_UUID = "system.uuid";

  /**
   * The quoted 'Z' is a literal, so the suffix is only accurate because the constructor pins this
   * formatter to GMT; an entry stamped 14:05 UTC renders with T14:05:00Z.
   */
  final SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH );

  public AuditLogResource() {
    super( LOG );
    dateFormatter.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
  }

  /**
   * Returns a list of filtered audit logs
   */
  @GET
  @Produces( MediaType.APPLICATION_JSON )
  public Response getAuditLogs( @QueryParam( "startTime" ) final String startTime,
                                @QueryParam( "endTime" ) final String endTime,
                                @QueryParam( "user" ) final String user,
                                @QueryParam( "action" ) final String action,
                                @QueryParam( "startIndex" ) @DefaultValue( "0" ) final int startIndex,
                                @QueryParam( "maxReturn" ) @DefaultValue( "20" ) final int maxReturn ) {

    LOG.debug( "Method: GET" );
    LOG.debug( "URL: /auditlog?startTime={}&endTime={}&user={}&action={}&startIndex={}&maxReturn={}", startTime, endTime, user,
      action, startIndex, maxReturn );

    Calendar start;
    Calendar end;

    // Validate parameters
    if ( startTime != null && startTime.length() > 0 ) {
      try {
        // parseDateTime takes the xsd:dateTime lexical form; its failure is rethrown with a
        // message naming the parameter.
        start = DatatypeConverter.parseDateTime( startTime );
      } catch ( IllegalArgumentException e ) {
        throw new IllegalArgumentException( "Parameter startTime is invalid" );
      }
    } else {
      // With no startTime the window opens 24 hours before the request, measured on the server
      // clock.
      start = Calendar.getInstance();
      start.add( Calendar.HOUR_OF_DAY, -24 );
    }

    if ( endTime != null && endTime.length() > 0 ) {
      try {
        end = DatatypeConverter.parseDateTime( endTime );
      } catch ( IllegalArgumentException e ) {
        throw new IllegalArgumentException( "Paramter endTime is invalid" );
      }
    } else {
      // end defaults to now, so sending only startTime asks for everything from that instant up to
      // the request.
      end = Calendar.getInstance();
    }

    // Equal times pass, giving a zero-length window that the closed interval below still matches
    // at that one instant.
    if ( end.before( start ) ) {
      throw new IllegalArgumentException( "Parameter endTime is invalid: endTime is before startTime" );
    }

    AuditAction auditAction = null;
    if ( action != null && action.length() > 0 ) {
      try {
        // valueOf is case-sensitive against the constant names, so only "created", "updated" or
        // "deleted" pass; "Created" is rejected.
        auditAction = AuditAction.valueOf( action );
      } catch ( IllegalArgumentException e ) {
        throw new IllegalArgumentException( "Parameter action is invalid" );
      }
    }

    // Retrieve data...
    AuditLogService als = get( AuditLogService.class );

    AuditLogFilter alf = new AuditLogFilter();
    // Closed interval: entries stamped exactly at start or at end are included.
    Interval<Date> dateInterval = Interval.valueOfClosed( start.getTime(), end.getTime() );
    alf.setTimestampCondition( new IntervalCondition<Date>( dateInterval, IntervalCondition.Mode.IN ) );
    if ( user != null && user.length() > 0 ) {
      alf.setUserCondition( user );
    }
    if ( auditAction != null ) {
      alf.setActivityCondition( auditAction.toString() );
    }

    // Build response
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode auditResponse = mapper.createObjectNode();

    // Local adaptation of the start index and return count for the systems pagination logic. This code solves the
    // problem where startIndex is not a multiple of maxReturn: the first startIndex + maxReturn entries are read, and
    // the first startIndex of them are trimmed.
    int page;
    int pageReturn;
    boolean trimResponse;
    // In the aligned case, startIndex 40 and maxReturn 20 give page 2 of 20 with nothing trimmed.
    if ( maxReturn < 1 ) {
      throw new IllegalArgumentException( "Parameter maxReturn is invalid" );
    }
    // The maxReturn check above keeps this modulo and the division below from dividing by zero.
    if ( startIndex % maxReturn == 0 ) {
      page = startIndex / maxReturn;
      pageReturn = maxReturn;
      trimResponse = false;

    } else {
      // Unaligned example: startIndex 30 and maxReturn 20 give 30 % 20 = 10, so page 0 of size 50
      // is read and the first 30 rows are dropped below, leaving rows 30 to 49.
      page = 0;
      pageReturn = startIndex + maxReturn;
      trimResponse = true;
    }

    PageRequest pageRequest = new PageRequest( page, pageReturn );
    SortSpecification<AuditLogSortAttribute> sort = new SortSpecification<AuditLogSortAttribute>();
    // Descending timestamp order is what makes startIndex count back from the newest matching
    // entry.
    sort.addSortComponent( AuditLogSortAttribute.TIMESTAMP, SortOrder.DESCENDING );
    final Page<AuditLogEntry> pagedResponse = als.find( alf, sort, pageRequest );
    List<AuditLogEntry> logEntries = pagedResponse.getData();

    // If the "starIndex" is not a multiple of "maxReturn", the response must be adjusted. The format of the URL
    // (front-end contract) establishes this adjustment must be done at "startIndex".
    if ( trimResponse ) {
      // If fewer rows come back than startIndex, the page is empty, as past the end of an aligned one.
      logEntries = logEntries.subList( Math.min( startIndex, logEntries.size() ), logEntries.size() );
    }

    ArrayNode jsonLogEntries = mapper.createArrayNode();
    for ( AuditLogEntry entry : logEntries ) {
      jsonLogEntries.add( serializeAuditLog( mapper, entry ) );
    }

    auditResponse.put( LOGS, jsonLogEntries );
    // Links and totalCount use the service's record count for the whole filter, not the size of
    // the possibly trimmed list, and the caller's own startIndex and maxReturn rather than the
    // adapted page values.
    auditResponse.put( LINKS,
      ResourceUtils.serializeLinks( mapper, pagedResponse.getRecordCount(), startIndex, maxReturn, LINK_PLACEHOLDER ) );
    auditResponse.put( TOTAL_COUNT, pagedResponse.getRecordCount() );
    return ok( auditResponse.toString() ).build();
  }

  /**
   * Feeds a client's filter choices: users come from AuditUserService and actions from the
   * AuditAction bundle, under the keys auditUsers and auditActions.
   */
  @GET
  @Path( "/filters" )
  @Produces( MediaType.APPLICATION_JSON )
  @RsDocIgnore
  public Response getAuditLogParameters() {
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode filters = mapper.createObjectNode();

    AuditUserService auditUserManager = getAuditSvc();
    // Compose audit users
    filters.put( AUDIT_USERS, auditUserManager.getAuditUsers() );

    // Compose audit actions
    filters.put( AUDIT_ACTIONS, AuditAction.getAuditActions() );

    return Response.ok( filters.toString() ).build();
  }

  private ObjectNode serializeAuditLog( ObjectMapper mapper, AuditLogEntry entry ) {
    ObjectNode auditLog = mapper.createObjectNode();
    // The entry ID's value is cast to UUID, so an ID holding any other type throws
    // ClassCastException here.
    auditLog.put( ID, ((UUID) entry.getId().getValue()).toString() );
    auditLog.put( MESSAGE, entry.getDescription() );
    auditLog.put( TIMESTAMP, dateFormatter.format( entry.getTimestamp() ) );
    auditLog.put( ACTION, entry.getActivity() );
    auditLog.put( USER, entry.getUser() );

    return auditLog;
  }

  ConfigProperties getProps() {
    // Reads the application configuration from the ApplicationContext service.
    return get( ApplicationContext.class ).config();
  }

  AuditUserService getAuditSvc() {
    // getAuditLogParameters obtains the user service only through this accessor.
    return get( AuditUserService.class );
  }

}
