/*
 * Builds statistics reports as PDF files and serves reports already built. getReports checks its
 * query parameters in a fixed order: granularity, type list, time bounds, report type, then graph
 * type for graphs. The first failure is thrown as a bad-request error. It then maps the interval
 * to a QueryInterval and asks ReportService for a pair of a name and a file. It returns that file
 * as a PDF, with a Location header naming the cached report, which getReport later returns by that
 * name through Reports.getCachedReport.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.reports.Reports;
import com.hp.sdn.app.sentinel.rest.StatisticsResource.TimeInterval;
import com.hp.sdn.app.sentinel.rest.StatisticsResource.Type;
import com.hp.sdn.app.sentinel.rs.ResourceUtils;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder.ErrorCode;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;
import com.hp.sdn.app.sentinel.stats.QueryInterval;

import java.io.File;
import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/statistics/reports")
public class ReportResource extends AppResource {
	private static final Logger LOG = LoggerFactory.getLogger(ReportResource.class);

	/**
	 * Used whenever the timeInterval query parameter is omitted.
	 */
	static final TimeInterval DEFAULT_INTERVAL = TimeInterval.hour;

	public ReportResource() {
		super(LOG);
	}

	public static enum ReportType {
		graph, table
	}

	public static enum GraphType {
		line, bar, pie, none
	}

	/**
	 * Private class for reading comma separated lists from query parameters and creating a List
	 */
	private static class TypeList extends ArrayList<Type> {

		private static final long serialVersionUID = 2136187089456172870L;

		/**
		 * Splits on commas, trims each piece and keeps only values that Type.fromValue maps to a
		 * non-null type. For example, " a ,b" is tried as "a" and "b". A null string leaves the
		 * list empty.
		 */
		public TypeList(String s) {
			if (s == null) return;
			for (String v : s.split(",")) {
				Type type = Type.fromValue(v.trim());
				if (type != null){
					add(type);
				}
			}
		}
	}

	/**
	 * Collects the validated request values in one place before the service call.
	 */
	private static final class AllParameters{
		@edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
		public String id;
		public TypeList types;
		public DateTime startTime;
		public DateTime endTime;
		public TimeInterval timeInterval;
		public ReportType reportType;
		public GraphType graphType;
	}

	/**
	 * @param typeListString - a comma separated list of required statistics for the report
	 * @param id - name of the device
	 */
	@GET
	public Response getReports(
			@QueryParam("granularity") StatisticsResource.Granularity granularity,
			@QueryParam("id") String id,
			@QueryParam("type") String typeListString,
			@QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime,
			@QueryParam("timeInterval") TimeInterval timeInterval,
			@QueryParam("reportType") ReportType reportType,
			@QueryParam("graphType") GraphType graphType
	) throws Exception {
		LOG.debug("Method: GET");
		LOG.debug("URL: /reports granularity={} id={} type={} startTime={} endTime={} timeInterval={} format={} reportType={} sortOn={} graphType={}",
				granularity, id, typeListString, startTime, endTime, timeInterval, reportType, graphType
				);

		AllParameters allData = new AllParameters();
		CustomBadRequestBuilder badRequest = null;

		if (granularity == null) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM,
					"Rejecting empty granularity parameter");
			LOG.info("Rejecting empty granularity parameter");
			throw badRequest.build();
		}

		// An absent parameter and a list with no recognized names both end up empty and are
		// rejected as MISSING_PARAM.
		allData.types = new TypeList(typeListString);
		if (allData.types.isEmpty()) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM,
					"Rejecting empty type list parameter");
			LOG.info("Rejecting empty type list parameter");
			throw badRequest.build();
		}

		try {
			// Start and end times come from ResourceUtils.getTimeBoundaries. Its
			// IllegalArgumentException is reported as INVALID_PARAM with the same message.
			UniformPair<DateTime, DateTime> times = ResourceUtils.getTimeBoundaries(startTime,endTime);
			allData.startTime = times.getFirst();
			allData.endTime = times.getSecond();
		} catch (IllegalArgumentException e) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.INVALID_PARAM, e.getMessage());
			LOG.info("Error reading dates {}", e.getMessage());
			throw badRequest.build();
		}

		allData.timeInterval = (timeInterval == null) ? DEFAULT_INTERVAL : timeInterval;
		allData.id = id; // name can be empty
		allData.reportType = reportType;
		if (reportType == null) {
			badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM,
					"Rejecting empty report type parameter");
			LOG.info("Rejecting empty report type parameter");
			throw badRequest.build();
		}
		// The graph type is required and recorded only for graph reports. For table reports it
		// stays null.
		if (reportType.equals(ReportType.graph)) {
			allData.graphType = graphType;
			if (graphType == null) {
				badRequest = new CustomBadRequestBuilder(ErrorCode.MISSING_PARAM,
						"Rejecting empty graph type parameter");
				LOG.info("Rejecting empty graph type parameter");
				throw badRequest.build();
			}
		}

		QueryInterval interval = toQueryInterval(allData.timeInterval);

		LOG.info("Interval: {}", interval);
		final ReportService report = get(ReportService.class);
		UniformPair<String,File> pdfFileInfo;

		// Table reports send the literal "none" as graph type, because allData.graphType is null
		// for them. The raw comma-separated type string is forwarded to the service, not the
		// parsed list.
		if (reportType.equals(ReportType.table)) {
			pdfFileInfo = report.getReport(typeListString, allData.startTime.toGregorianCalendar(),
					allData.endTime.toGregorianCalendar(),
					interval,
					allData.reportType.toString(),
					"none");
		} else {
			pdfFileInfo = report.getReport(typeListString, allData.startTime.toGregorianCalendar(),
					allData.endTime.toGregorianCalendar(),
					interval,
					allData.reportType.toString(),
					allData.graphType.toString());
		}
		// A null file in the returned pair yields an empty 500 response.
		if (pdfFileInfo.getSecond() == null)  {
			return Response.serverError().build();
		} else {
			// The first element of the pair becomes the last path segment of the Location, which
			// is the name getReport accepts.
			return Response.ok(pdfFileInfo.getSecond(), "application/pdf")
					.header("Location", "/statistics/reports/" + pdfFileInfo.getFirst()).build();
		}
	}

	@GET
	@Path("/{location}")
	public Response getReport(@PathParam("location") String location){
		// A NullPointerException raised during the cached lookup or building the response is
		// answered with 404 Not Found.
		try {
			File reportPdf = Reports.getCachedReport(location);
			return Response.ok(reportPdf, "application/pdf").build();
		}catch (NullPointerException e){
			return Response.status(Status.NOT_FOUND).build();
		}
	}

	/**
	 * Converts each of the four listed TimeInterval constants to the QueryInterval of the same
	 * name.
	 */
	private QueryInterval toQueryInterval(TimeInterval timeInterval) {
		QueryInterval res = null;
		switch (timeInterval) {
			case hour:
				res = QueryInterval.hour;
				break;
			case day:
				res = QueryInterval.day;
				break;
			case week:
				res = QueryInterval.week;
				break;
			case month:
				res = QueryInterval.month;
				break;
		}

		// The result stays null only for a constant the switch does not list, which is rejected
		// here. The caller has already replaced a null interval with the default hour, so the
		// switch never receives null from it.
		if (res == null) {
			LOG.info("TimeInterval = null");
			throw new IllegalArgumentException("Unsupported timeInterval: "+timeInterval);
		}

		return res;
	}
}
