// Stand-in for the controller's cluster coordination service: this node, plus the team members
// named by the system property sentinel.team.members (comma-separated IP addresses).
package com.hp.sdn.host;

import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;

import java.util.LinkedHashSet;
import java.util.Set;

final class ClusterStandIn implements CoordinationService, ClusterService {

    @Override
    public ClusterService getClusterService() {
        return this;
    }

    @Override
    public Set<Node> getConfiguredNodes() {
        Set<Node> nodes = new LinkedHashSet<>();
        nodes.add(new Node(IpAddress.valueOf("127.0.0.1")));
        for (String member : System.getProperty("sentinel.team.members", "").split(",")) {
            if (!member.isBlank()) nodes.add(new Node(IpAddress.valueOf(member.trim())));
        }
        return nodes;
    }
}
