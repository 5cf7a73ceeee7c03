/*
 * Settings rows as GuidedActions that carry a long value: SettingItemBuilder collects the fields,
 * and build() creates the item with that value and then copies id, title, description and the
 * multi-line option onto it through a private subclass of leanback's BuilderBase.
 */
package unnamed;

import androidx.leanback.widget.GuidedAction;

/**
 * One selectable row of a settings screen: a leanback GuidedAction that carries the value the
 * screen stores or returns when the row is picked.
 */
public final class SettingItem extends GuidedAction {
    private static final String LOGTAG = SettingItem.class.getCanonicalName();

    /**
     * A long, because the Internet Lock screen returns it as the long extra
     * "ExtraResultSelectedID". It is also the row's action id.
     */
    public final long value;

    SettingItem(final long value) {
        // Only the value is set here; every display field is filled in by build().
        this.value = value;
    }

    /**
     * Collects a row's fields before build(). Of flags only bit 2, leanback's multi-line
     * description flag, is used.
     */
    public static final class SettingItemBuilder {
        public long value;
        public String title;
        public String mDescription;
        public int flags;

        public SettingItem build() {
            final SettingItem item = new SettingItem(value);
            new Values().id(value).title(title).description(mDescription)
                    .multilineDescription((flags & 2) != 0).applyTo(item);
            return item;
        }
    }

    /**
     * Leanback's builder copies its fields onto an action only from a subclass, and gives the
     * action the enabled and focusable flags a row needs.
     */
    private static final class Values extends GuidedAction.BuilderBase<Values> {
        Values() {
            super(null);
        }

        void applyTo(final GuidedAction action) {
            // applyValues is protected in BuilderBase, so this wrapper is what lets build() reach
            // it.
            applyValues(action);
        }
    }
}
