// Stand-in of the Paper API, for running this plugin without a server: Paper's dialog API.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    DialogBase base();
    DialogType type();

    /** Stand-in: the dialog that Dialog.create builds is this builder itself. */
    class Builder implements DialogRegistryEntry, Dialog {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase dialogBase) {
            base = dialogBase;
            return this;
        }

        public Builder type(DialogType dialogType) {
            type = dialogType;
            return this;
        }

        @Override public DialogBase base() { return base; }
        @Override public DialogType type() { return type; }
    }
}
