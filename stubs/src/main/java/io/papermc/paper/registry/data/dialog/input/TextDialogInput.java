// Stand-in of the Paper API, for running this plugin without a server: Paper's dialog API.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, Component label) implements DialogInput {
    public static final class Builder {
        private final String key;
        private final Component label;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label);
        }
    }
}
