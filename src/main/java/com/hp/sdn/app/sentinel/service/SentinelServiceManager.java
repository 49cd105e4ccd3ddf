/*
 * Publishes in a static flag whether every service declared as a reference below is bound. With
 * the default @Reference settings each reference is mandatory and static, so Declarative Services
 * activates this immediate component only once all of them are available and deactivates it as
 * soon as any one goes away. activate and deactivate do nothing but set the flag, and isActive
 * exposes it to callers that have no handle on the component instance. The fields are not read in
 * this class; declaring them is what ties the flag to the services being present.
 */
package com.hp.sdn.app.sentinel.service;

import com.hp.sdn.app.sentinel.api.user.UserManagementService;
import com.hp.sdn.app.sentinel.notif.NotificationConfig;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.PacketInspectionService;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.bl.api.config.AppSetupService;
import com.hp.sdn.app.sentinel.svcs.app.LogConfig;
import com.hp.sdn.app.sentinel.svcs.codec.json.JsonCodecRegistry;
import com.hp.sdn.app.sentinel.user.map.UserMapService;
import com.hp.sdn.sins.dd.SnmpKeyService;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;

/**
 * Active while the services the REST resources look up are registered: SCR activates this
 * component once all its references are bound and deactivates it when one goes away.
 */
@Component(immediate = true)
public class SentinelServiceManager {

    /**
     * Static so it can be read without the instance, volatile so a request thread sees the value
     * written by the thread that runs activate or deactivate, without locking.
     */
    private static volatile boolean active;

    /**
     * Each reference here is mandatory: while any one of these services is missing, the component
     * stays inactive and the flag stays false.
     */
    @Reference
    private JsonCodecRegistry codecRegistry;
    @Reference
    private ApplicationContext applicationContext;
    @Reference
    private UserManagementService userManagement;
    @Reference
    private CustomListConfigService customListConfigService;
    @Reference
    private ScheduleConfigService scheduleConfigService;
    @Reference
    private HolidaysConfigService holidaysConfigService;
    @Reference
    private VlanGroupService vlanGroupService;
    @Reference
    private EndPointService endPointService;
    @Reference
    private PacketInspectionService packetInspectionService;
    @Reference
    private PolicyCatalogService policyCatalogService;
    @Reference
    private AppSetupService appSetupService;
    @Reference
    private LogConfig logConfig;
    @Reference
    private AuditUserService auditUserService;
    @Reference
    private NotificationService notificationService;
    @Reference
    private NotificationConfig notificationConfig;
    @Reference
    private UserMapService userMapService;
    @Reference
    private StatisticsService statisticsService;
    @Reference
    private DeviceManagement deviceManagement;
    @Reference
    private SnmpKeyService snmpKeyService;
    @Reference
    private TippingPointService tippingPointService;
    @Reference
    private TPDBService tpDbService;
    @Reference
    private TPFiltersService tpFiltersService;
    @Reference
    private LicensingService licensingService;

    /**
     * Same rule as the fields above: losing this service also deactivates the component.
     */
    @Reference
    private ReportService reportService;

    /** Tells whether all the services the application needs are bound. */
    public static boolean isActive() {
        // False before the first activation and again after any reference is unbound; it may
        // become true again once a replacement service is bound.
        return active;
    }

    @Activate
    protected void activate() {
        // Runs only after every reference above has been bound.
        active = true;
    }

    @Deactivate
    protected void deactivate() {
        // Runs when any mandatory reference is lost or the component is stopped.
        active = false;
    }
}
