// Stand-in for the SDN controller SDK: com.hp.util.dcord.CoordinationService.
package com.hp.util.dcord;

/**
 * Distributed coordination among the controllers of a cluster.
 */
public interface CoordinationService {

    ClusterService getClusterService();
}
