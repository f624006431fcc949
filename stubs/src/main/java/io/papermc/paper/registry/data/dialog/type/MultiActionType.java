// Stand-in of the Paper API, for running this plugin without a server: Paper's dialog API.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public record MultiActionType(List<ActionButton> actions, ActionButton exitAction, int columns) implements DialogType {
}
