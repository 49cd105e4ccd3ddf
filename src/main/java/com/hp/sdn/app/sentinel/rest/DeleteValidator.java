/*
 * Finds the policies that still use a list artifact, so that a delete can be refused. It walks
 * each policy type the catalog reports, asks that type's contributor for usages of the given id
 * and artifact kind, and returns the first non-empty result, or an empty list if none is found.
 */
package com.hp.sdn.app.sentinel.rest;

import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DeleteValidator {
    private final PolicyCatalogService policyCatalog;

    public DeleteValidator(PolicyCatalogService policyCatalog) {
        this.policyCatalog = policyCatalog;
    }
    
    List<String> getArtifactUsage(String id, PolicyArtifact artifact) {
        Set<PolicyType> types = policyCatalog.getContributedTypes();
        for(PolicyType ptype:types) {
            PolicyContributor contrib = policyCatalog.getContributor(ptype);
            // Only the first non-empty usage list is returned, so usages under later policy types
            // are not merged in. Which type's result wins depends on the iteration order of the
            // set.
            List<String> usage = contrib.usesArtifact(id, artifact);
            if(!usage.isEmpty()) {
                return usage;
            }
        }

        return Collections.emptyList();
    }
}
