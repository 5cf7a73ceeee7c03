package unnamed;

/**
 * Pairs a set of choice items with the callback for that request, both kept as passed.
 */
final class ChoiceRequest {
    String[] items;
    PermissionHelper.PermissionCallback listener;

    public ChoiceRequest(String[] items, PermissionHelper.PermissionCallback listener) {
        super();

        this.items = items;
        this.listener = listener;
    }
}
