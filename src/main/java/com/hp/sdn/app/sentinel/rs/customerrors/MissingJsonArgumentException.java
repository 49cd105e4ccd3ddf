/*
 * Checked exception whose message names the missing JSON parameter, e.g. "Parameter port is
 * required".
 */
package com.hp.sdn.app.sentinel.rs.customerrors;

public class MissingJsonArgumentException extends Exception {
    private static final long serialVersionUID = -2175560210179778399L;

    public MissingJsonArgumentException(String parameter) {
        super("Parameter " + parameter + " is required");
    }
}
