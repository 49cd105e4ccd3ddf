// Stand-in for the controller's own services: registers the host's service stand-ins in the
// ServiceLocator and in the OSGi registry, as the controller does before it loads the bundle.
package com.hp.sdn.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.api.auth.Authentication;
import com.hp.api.auth.AuthenticationService;
import com.hp.sdn.adm.auditlog.AuditLogService;
import com.hp.sdn.adm.log.LogService;
import com.hp.sdn.adm.rsdoc.RSDocRegistry;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.rs.misc.ServiceLocator;
import com.hp.util.dcord.CoordinationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;

final class HostServices {

    private HostServices() {
    }

    static void registerLocators(String identityUrl) {
        ServiceLocator.INSTANCE.register(AuthenticationService.class, new IdentityAuthentication(identityUrl),
                Collections.emptyMap());
    }

    static void registerOsgi(BundleContext ctx) {
        ctx.registerService(CoordinationService.class, new ClusterStandIn(), null);
        ctx.registerService(AuditLogService.class, new AuditLogStandIn(), null);
        ctx.registerService(LogService.class, new LogStandIn(new File(System.getProperty("sentinel.data.dir"), "logs")), null);
        ctx.registerService(RSDocRegistry.class, new RsDocRegistryStandIn(), null);
        ctx.registerService(LicenseService.class, new LicenseStandIn(new File(System.getProperty("sentinel.data.dir"))), null);
    }

    /** Validates tokens by asking the identity server whom they belong to. */
    static final class IdentityAuthentication implements AuthenticationService {
        private static final ObjectMapper MAPPER = new ObjectMapper();
        private final String url;

        IdentityAuthentication(String url) {
            this.url = url;
        }

        @Override
        public Authentication validate(String token) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/tokens/"
                        + URLEncoder.encode(token, StandardCharsets.UTF_8)).openConnection();
                // Any status other than 200, and any IOException below, gives null, which the
                // AuthenticationService contract reads as an unknown or expired token.
                if (c.getResponseCode() != 200) {
                    return null;
                }
                JsonNode access;
                try (InputStream in = c.getInputStream()) {
                    access = MAPPER.readTree(in).path("access");
                }
                Set<String> roles = new LinkedHashSet<>();
                access.path("user").path("roles").forEach(r -> roles.add(r.path("name").asText()));
                return new Authentication(access.path("user").path("id").asText(),
                        access.path("user").path("name").asText(),
                        access.path("token").path("tenant").path("name").asText(), roles);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
