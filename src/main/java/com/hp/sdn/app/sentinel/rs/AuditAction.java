package com.hp.sdn.app.sentinel.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Enumeration defining the supported audit actions.
 */
public enum AuditAction {
  /**
   * The constant names serve as the resource-bundle keys and as the values the audit log action
   * filter accepts. Renaming one breaks both.
   */
  created, updated, deleted;

  private static final String AUDIT_ACTIONS_FILE = "AuditActions";
  private static final ResourceBundle auditActions;
  static {
    // Loaded once, at class initialization, with a fixed English locale. If the bundle is missing,
    // the first use of this enum fails.
    auditActions = ResourceBundle.getBundle( AUDIT_ACTIONS_FILE, Locale.ENGLISH );
  }

  /**
   * Returns the list of audit actions as a JSON array, with each array element
   * being a {@link ObjectNode} encoded as follows:
   * 
   * <pre>
   * <code>([
   *         {
   *             "value": "A",
   *             "description": "a",
   *         },
   *         {
   *             "value": "B",
   *             "description": "b",
   *         },
   *         {
   *             "value": "C",
   *             "description": "c",
   *         }
   *        ])
   * </code>
   * </pre>
   * 
   * @return An array node containing the audit actions
   */
  public static ArrayNode getAuditActions() {
    ObjectMapper mapper = new ObjectMapper();
    ArrayNode actions = mapper.createArrayNode();
    for ( AuditAction action : AuditAction.values() ) {
      ObjectNode a = mapper.createObjectNode();
      a.put( AuditLogResource.AUDIT_VALUE, action.toString() );
      String desc = null;
      try {
        // A missing key falls back to the constant name rather than failing the whole list.
        desc = auditActions.getString( action.toString() );
      } catch ( MissingResourceException ex ) {
        // ignore
      }
      a.put( AuditLogResource.AUDIT_DESCRIPTION, desc == null ? action.toString() : desc );
      actions.add( a );
    }
    return actions;
  }

  /**
   * Retrieves a localized text for the provided {@link AuditAction}.
   * 
   * @param action
   *          Audit action value
   * @return Its text value
   */
  public static String getAuditActivity( AuditAction action ) {
    // Unlike getAuditActions, a missing key here throws MissingResourceException.
    return auditActions.getString( action.toString() );
  }
}
