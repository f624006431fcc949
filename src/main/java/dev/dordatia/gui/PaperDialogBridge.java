package dev.dordatia.gui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;

/**
 * Shows a TeamDialogGui menu as one native Paper multi-action dialog. It is the only class that
 * links against Paper's dialog API, and TeamDialogGui calls it only where
 * PlatformAdapter.hasDialogApi() is true, so servers without that API never load it.
 */
final class PaperDialogBridge {
    // Paper's default button width.
    private static final int BUTTON_WIDTH = 150;

    private PaperDialogBridge() {
    }

    static void showNativeDialog(Player player, Component title, List<Component> bodyLines, List<TeamDialogGui.GuiInput> inputs, List<TeamDialogGui.GuiButton> buttons, int columns) {
        List<DialogBody> body = new ArrayList<>();
        for (Component line : bodyLines) {
            body.add(DialogBody.plainMessage(line));
        }
        List<DialogInput> dialogInputs = new ArrayList<>();
        for (TeamDialogGui.GuiInput input : inputs) {
            dialogInputs.add(DialogInput.text(input.key(), input.label()).build());
        }

        List<ActionButton> actions = new ArrayList<>();
        for (TeamDialogGui.GuiButton button : buttons) {
            // Every button sends the text of every input, keyed as the chat prompts key it.
            DialogAction action = DialogAction.customClick((response, audience) -> {
                Map<String, String> values = new HashMap<>();
                for (TeamDialogGui.GuiInput input : inputs) {
                    String text = response.getText(input.key());
                    if (text != null) values.put(input.key(), text);
                }
                button.action().execute(values);
            }, ClickCallback.Options.builder().build());
            actions.add(ActionButton.create(button.label(), button.tooltip(), BUTTON_WIDTH, action));
        }

        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(title).body(body).inputs(dialogInputs).build())
                .type(DialogType.multiAction(actions, null, columns)));
        player.showDialog(dialog);
    }
}
