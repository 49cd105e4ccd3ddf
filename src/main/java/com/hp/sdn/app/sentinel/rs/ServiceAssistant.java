/*
 * Registers each UserManagementService that Declarative Services binds to this immediate component
 * with the ServiceLocator singleton, under the UserManagementService interface and with the
 * service's properties, and unregisters it on unbind. The dynamic, optional-multiple reference
 * lets zero or more such services come and go while the component stays active.
 */
package com.hp.sdn.app.sentinel.rs;

import com.hp.sdn.app.sentinel.api.user.UserManagementService;
import com.hp.sdn.rs.misc.ServiceLocator;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;

/**
 * This class assists in registering and unregistering
 * user management services with the service locator
 */
@Component(immediate=true, specVersion = "1.1")
@References(value={
 @Reference(name = "UserManagementService",
  referenceInterface = UserManagementService.class,
  policy = ReferencePolicy.DYNAMIC,
  cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE)})


public class ServiceAssistant {
    // Shared singleton locator: whatever is registered here is visible to every other caller of
    // ServiceLocator.INSTANCE.
    private ServiceLocator sl = ServiceLocator.INSTANCE;

    // SCR bind method, found by the "bind" + reference-name convention; the properties map is
    // forwarded so lookups can filter on it.
    protected void bindUserManagementService(UserManagementService s,
            Map<String, Object> properties) {
        sl.register(UserManagementService.class, s, properties);
    }

    protected void unbindUserManagementService(UserManagementService s) {
        sl.unregister(UserManagementService.class, s);
    }
}
