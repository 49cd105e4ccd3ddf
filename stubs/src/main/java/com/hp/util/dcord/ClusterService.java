// Stand-in for the SDN controller SDK: com.hp.util.dcord.ClusterService.
package com.hp.util.dcord;

import java.util.Set;

/**
 * Membership of the controller cluster (team).
 */
public interface ClusterService {

    /** The nodes configured in the cluster; a single node when the controller is not teamed. */
    Set<Node> getConfiguredNodes();
}
