package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.lic.LicenseComplInfo;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.reports.Reports;
import com.hp.sdn.app.sentinel.rs.customerrors.CustomBadRequestBuilder;
import com.hp.sdn.app.sentinel.rs.resource.AppResource;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sf.jasperreports.engine.JRException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("license")
public class LicenseResource extends AppResource
{
    private static final Logger LOG = LoggerFactory.getLogger(LicenseResource.class);

    static final String LICENSED_QTY = "licensedqty";
    static final String QTY_IN_USE = "concurrentusercount";
    static final String COMPLIANCE_STATUS = "compliancestatus";

    public LicenseResource()
    {
        super(LOG);
    }

    //Get the installation ID (GET)
    @GET
    @Path("installid")
    @Produces(MediaType.TEXT_PLAIN)
    public Response installid()
    {
        final LicensingService licMgr = get(LicensingService.class);

        String installId = licMgr.getInstallId();

        return ok(installId).build();
    }

    //Is Sentinel Licensed (GET)
    @GET
    @Path("islicensed")
    @Produces(MediaType.TEXT_PLAIN)
    public Response isLicensed()
    {
        final LicensingService licMgr = get(LicensingService.class);

        boolean b = licMgr.isLicensed();

        return ok(String.valueOf(b)).build();
    }

    //Retrieve quantity of licensed endpoints (GET)
    @GET
    @Path(LICENSED_QTY)
    @Produces(MediaType.TEXT_PLAIN)
    public Response licenseQty()
    {
        final LicensingService licMgr = get(LicensingService.class);

        int licQty = licMgr.getLicensedQty();

        return ok(String.valueOf(licQty)).build();
    }

    //Retrieve compliance information (GET)
    @GET
    @Path("complianceinfo")
    @Produces(MediaType.APPLICATION_JSON)
    public Response complianceInfo()
    {
        final LicensingService licMgr = get(LicensingService.class);

        ObjectMapper mapper = new ObjectMapper();
        LicenseComplInfo complianceInfo = licMgr.getComplianceInfo();
        ObjectNode setupJson = mapper.createObjectNode();
        setupJson.put(LICENSED_QTY, String.valueOf(complianceInfo.getLicensedQty()));
        setupJson.put(QTY_IN_USE, String.valueOf(complianceInfo.getQtyInUse()));
        setupJson.put(COMPLIANCE_STATUS, complianceInfo.getComplianceStatus().getString());

        return Response.ok(setupJson.toString()).build();
    }

    /**
     * Get a Sentinel report on system license compliance.
     *
     * @param startTime The date/time to start our historical compliance report.
     * @param endTime   The date/time to end our historical compliance report.
     * @return
     *         A response object containing the following HTTP status code
     *         according to the following conditions:
     *             200 OK - Successfully created the specified report.
     *             400 Bad Request - Invalid start or end time.
     *             500 Internal Server Error - Failed compile the compliance
     *                      report.
     */
    @GET
    @Path("compliancereport")
    public Response complianceReport(@QueryParam("startTime") String startTime,
                               @QueryParam("endTime") String endTime)
    {
        try
        {
            final ReportService report = get(ReportService.class);

            //resolves the start and end times of the report
            UniformPair<DateTime, DateTime> dates =
                    ResourceUtils.getTimeBoundaries(startTime, endTime);

            //report gets generated here.
            UniformPair<String, File> complianceReportInfo =
                    report.getLicenseComplianceReport(dates.getFirst().toGregorianCalendar(),
                            dates.getSecond().toGregorianCalendar());

            if (complianceReportInfo.getSecond() == null) //Report generation must have failed
            {
                return Response.serverError().build();
            }
            else //Report was successful
            {
                //adds a location header so that the user can get the report by the given id
                return Response.ok(complianceReportInfo.getSecond(), "application/pdf")
                               .header("Location", "/license/compliancereport/"
                                       + complianceReportInfo.getFirst()).build();
            }

        }
        catch (JRException e)
        {
            LOG.error("Error generating license compliance report: " + e.getMessage());
            return Response.serverError().build();
        }
        catch (IllegalArgumentException e)
        {
            throw new CustomBadRequestBuilder(CustomBadRequestBuilder.ErrorCode.INVALID_PARAM,
                    e.getLocalizedMessage()).build();
        }
    }

    /**
     * Gets the compliance report with the associated id.
     *
     * @param location the id of the report
     *
     * @return
     *         A response object containing the following HTTP status code
     *         according to the following conditions:
     *             200 OK - Found the report and sent it back in PDF form.
     *             404 Not Found - Could not the find the report with the
     *                      given id
     */
    @GET
    @Path("compliancereport/{location}")
    public Response complianceReportPdf(@PathParam("location") String location)
    {
        try
        {
            File complianceReport = Reports.getCachedReport(location);
            return Response.ok(complianceReport, "application/pdf").build();
        }
        catch (NullPointerException e)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
