// Stand-in of the Paper API, for running this plugin without a server: Paper's dialog API.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** Stand-in: keeps the callback, which the server runs when the button is pressed. */
    record CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) implements DialogAction {
    }
}
