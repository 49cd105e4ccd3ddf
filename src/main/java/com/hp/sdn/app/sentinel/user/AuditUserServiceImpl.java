/*
 * Collects audit user names in memory in a sorted set and hands them out as a JSON array. Both
 * methods lock the same instance, so a listing never runs while a name is being added.
 */
package com.hp.sdn.app.sentinel.user;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.app.sentinel.utils.Check;

import java.util.Set;
import java.util.TreeSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The names of the users seen in the audit log since the start, in alphabetical order.
 */
@Component(immediate = true)
@Service(AuditUserService.class)
public class AuditUserServiceImpl implements AuditUserService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * TreeSet keeps names in natural String order, which is case-sensitive ("Zed" sorts before
     * "amy"), and ignores a name already present.
     */
    private final Set<String> users = new TreeSet<>();

    @Override
    public synchronized void addUser(String userName) {
        Check.hasText(userName, "Parameter userName is empty");
        users.add(userName);
    }

    @Override
    public synchronized ArrayNode getAuditUsers() {
        ArrayNode names = MAPPER.createArrayNode();
        users.forEach(names::add);
        return names;
    }
}
