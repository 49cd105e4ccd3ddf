// Stand-in for the SDN controller SDK: com.hp.sdn.system.SystemInformation.
package com.hp.sdn.system;

/**
 * A controller system; its identifier is an {@code Id<SystemInformation, UUID>}.
 */
public interface SystemInformation {
}
