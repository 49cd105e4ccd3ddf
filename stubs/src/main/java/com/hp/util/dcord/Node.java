// Stand-in for the SDN controller SDK: com.hp.util.dcord.Node, a controller in the cluster (team).
package com.hp.util.dcord;

import com.hp.util.ip.IpAddress;

/**
 * A configured cluster node, compared by its host address.
 */
public final class Node {

    /** The host a node runs on. */
    public static final class Host {
        private final IpAddress address;

        private Host(IpAddress address) {
            this.address = address;
        }

        public IpAddress address() {
            return address;
        }
    }

    private final Host host;

    public Node(IpAddress address) {
        this.host = new Host(address);
    }

    public Host getHost() {
        return host;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && host.address.equals(((Node) o).host.address);
    }

    @Override
    public int hashCode() {
        return host.address.hashCode();
    }
}
