/*
 * Holds one permission request: the permission names and the PermissionHelper callback to notify,
 * in package-visible, non-final fields.
 */
package unnamed;

/**
 * Pairs the permissions of a request with the callback for that request, both kept as passed.
 */
final class PermissionRequest {
    String[] permissions;
    PermissionHelper.PermissionCallback callback;

    public PermissionRequest(String[] permissions, PermissionHelper.PermissionCallback callback) {
        super();

        this.permissions = permissions;
        this.callback = callback;
    }
}
