package com.hp.sdn.app.sentinel.resolver;

/**
 * An entry of one of the dictionaries DNS requests are resolved against.
 */
public interface Entry {

    /** The dictionaries. */
    enum DictionaryType {
        CUSTOM_BLACKLIST, CUSTOM_GRAYLIST, CUSTOM_WHITELIST, TIPPING_POINT
    }

    /** What is done with a request that matches an entry. */
    enum Action {
        ALLOW("allow", "Allowed"),
        BLOCK("block", "Blocked"),
        REDIRECT("redirect", "Redirected"),
        MONITOR("monitor", "Monitored");

        private final String action;
        private final String actionString;

        Action(String action, String actionString) {
            this.action = action;
            this.actionString = actionString;
        }

        /** @return the action's name in requests and responses, e.g. "block" */
        public String getAction() {
            return action;
        }

        /** @return the action as reported for an endpoint it was taken on, e.g. "Blocked" */
        public String actionString() {
            return actionString;
        }
    }

    DictionaryType getDictionaryType();
}
