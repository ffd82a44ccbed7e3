package me.dt.easypermition.callback;

/** A finished permission request, handed to {@link PermissionListener#onPermissionResult}. */
public class PermissionRequest {
}
