// Stand-in of the Paper API, for running this plugin without a server: Paper's dialog API.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {
    public static Builder builder(Component title) {
        return new Builder(title);
    }

    /**
     * This builder sets only body and inputs, while Paper's also sets the external title, escape
     * closing, pause and after-action.
     */
    public static final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<? extends DialogBody> dialogBody) {
            body = List.copyOf(dialogBody);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> dialogInputs) {
            inputs = List.copyOf(dialogInputs);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, body, inputs);
        }
    }
}
