// Stand-in of the Paper API, for running this plugin without a server: a player whose screen is printed as
// text lines tagged with the player's name.
package org.bukkit.entity;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Screens become printed lines, and a player counts as online only once setOnline(true) is called;
 * unlike Paper, teleports and opened chests fire no events.
 */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final Server server;
    private final UUID uuid;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online;
    private boolean op;
    private Location location;
    private InventoryView openView;
    private DialogLike dialog;
    private Component playerListName;
    private Player killer;

    public Player(Server server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.location = new Location(server.getWorld(), 0.5, 64, 0.5);
        this.playerListName = Component.text(name != null ? name : "");
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    /** Only players who joined have a name here. */
    @Override public boolean hasPlayedBefore() { return name != null; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    /** Stand-in: the server marks a player online on join and offline on quit. */
    public void setOnline(boolean online) { this.online = online; }

    @Override public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }
    @Override public void sendMessage(Component message) { print(plain(message)); }
    @Override public void sendActionBar(Component message) { print("(action bar) " + plain(message)); }

    public Spigot spigot() {
        return new Spigot() {
            @Override public void sendMessage(BaseComponent... components) { Player.this.sendMessage(BaseComponent.toLegacyText(components)); }
            @Override public void sendMessage(ChatMessageType position, BaseComponent... components) { sendMessage(components); }
        };
    }

    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }

    /**
     * Always moves the player and returns true; Paper first fires PlayerTeleportEvent, which a
     * listener can cancel so that the call returns false.
     */
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location destination) { return CompletableFuture.completedFuture(teleport(destination)); }

    public PlayerInventory getInventory() { return inventory; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public Component playerListName() { return playerListName; }
    public void playerListName(Component name) { playerListName = name; }
    public void setPlayerListName(String name) { playerListName = LegacyComponentSerializer.legacySection().deserialize(name); }

    /** The open chest, or null while none is open. */
    public InventoryView getOpenInventory() { return openView; }

    /**
     * Paper fires InventoryOpenEvent here and opens nothing if it is cancelled; this stub opens
     * the chest without any event.
     */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        top.getViewers().add(this);
        print("opened chest \"" + plain(top.title()) + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) print("  slot " + slot + ": " + top.getItem(slot));
        }
        return openView;
    }

    /**
     * After this getOpenInventory gives null, where Paper's never does: with no chest open it
     * gives the player's own crafting view.
     */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        view.getTopInventory().getViewers().remove(this);
        print("closed the chest");
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    /** The dialog shown, kept until a button is pressed, so the person can press one. */
    public DialogLike getShownDialog() { return dialog; }

    @Override
    public void showDialog(DialogLike shown) {
        dialog = shown;
        if (!(shown instanceof DialogRegistryEntry entry)) return;
        print("dialog \"" + plain(entry.base().title()) + "\"");
        for (DialogBody body : entry.base().body()) {
            if (body instanceof PlainMessageDialogBody message) print("  " + plain(message.contents()));
        }
        for (DialogInput input : entry.base().inputs()) {
            if (input instanceof TextDialogInput text) print("  input " + text.key() + ": " + plain(text.label()));
        }
        List<ActionButton> buttons = ((MultiActionType) entry.type()).actions();
        for (int i = 0; i < buttons.size(); i++) {
            ActionButton button = buttons.get(i);
            print("  button " + (i + 1) + ": " + plain(button.label()) + (button.tooltip() != null ? " - " + plain(button.tooltip()) : ""));
        }
    }

    @Override
    public void closeDialog() { dialog = null; }

    /** Prints one line of what this player sees; an offline player sees nothing. */
    public void print(String line) {
        if (online) server.getOut().println("[" + name + "] " + line);
    }

    /** Plain text, with the command that a click runs beside the text it is on. */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent part) text.append(part.content());
        for (Component child : component.children()) text.append(plain(child));
        if (component.clickEvent() != null) text.append(" <click: ").append(component.clickEvent().value()).append('>');
        return text.toString();
    }

    /** The chat that Spigot servers send as BungeeCord components. */
    public static class Spigot {
        public void sendMessage(BaseComponent... components) {
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
        }
    }
}
