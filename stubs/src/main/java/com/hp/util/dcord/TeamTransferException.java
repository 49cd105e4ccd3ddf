// Stand-in for the SDN controller SDK: com.hp.util.dcord.TeamTransferException.
package com.hp.util.dcord;

/**
 * Thrown when a request cannot be served while the cluster (team) is changing over.
 */
public class TeamTransferException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TeamTransferException(String message) {
        super(message);
    }
}
