package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that asks for permissions through its PermissionManager and forwards Android's
 * answers to it.
 */
public interface ManagedPermissionActivity {

   PermissionManager getPermissionManager();
}
