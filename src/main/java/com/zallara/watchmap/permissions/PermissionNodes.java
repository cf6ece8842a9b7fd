/*
 * Holds the permission node strings as public constants, so other code can refer to them by field
 * instead of repeating literals; the class only groups constants and cannot be instantiated. Every
 * node shares one dotted prefix. The dashboard section and action nodes add a web segment, and the
 * action nodes go one level deeper again.
 */
package com.zallara.watchmap.permissions;

/**
 * Centralized permission node strings.
 */
public final class PermissionNodes {

    private PermissionNodes() {}

    // Plugin-level
    public static final String COMMAND      = "snkawatchmap.command";
    public static final String ADMIN        = "snkawatchmap.admin";
    public static final String RELOAD       = "snkawatchmap.reload";
    public static final String RENDER       = "snkawatchmap.render";
    public static final String DEBUG        = "snkawatchmap.debug";

    // Web dashboard sections
    public static final String WEB_LOGIN           = "snkawatchmap.web.login";
    /**
     * Section nodes all share the web segment after the common prefix.
     */
    public static final String WEB_VIEW            = "snkawatchmap.web.view";
    public static final String WEB_PLAYERS         = "snkawatchmap.web.players";
    public static final String WEB_INVENTORY       = "snkawatchmap.web.inventory";
    public static final String WEB_ENDERCHEST      = "snkawatchmap.web.enderchest";
    public static final String WEB_UNDERGROUND     = "snkawatchmap.web.underground";
    public static final String WEB_ORES            = "snkawatchmap.web.ores";
    public static final String WEB_ANTICHEAT       = "snkawatchmap.web.anticheat";
    public static final String WEB_AUDIT           = "snkawatchmap.web.audit";

    // Web dashboard actions
    public static final String ACTION_TELEPORT     = "snkawatchmap.web.actions.teleport";
    /**
     * Action nodes add an actions segment under the web prefix, which keeps their names apart from
     * the section nodes above.
     */
    public static final String ACTION_MESSAGE      = "snkawatchmap.web.actions.message";
    public static final String ACTION_FREEZE       = "snkawatchmap.web.actions.freeze";
}
