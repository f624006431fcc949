/*
 * Handles the plugin's commands for players. A console or other non-player sender gets an error.
 * Every player command first passes the shared action cooldown. The command's registered name then
 * picks the TPA accept, deny or cancel action on TeleportManager or, for /team, a TeamDialogGui
 * menu.
 */
package dev.dordatia.command;

import dev.dordatia.gui.TeamDialogGui;
import dev.dordatia.manager.TeamManager;
import dev.dordatia.manager.TeleportManager;
import dev.dordatia.model.Team;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /team, /team notifications, and the TPA commands that the TPA messages and menu name.
 */
public class TeamCommand implements CommandExecutor {
    private final TeamManager teamManager;
    private final TeleportManager teleportManager;
    private final TeamDialogGui gui;

    public TeamCommand(TeamManager teamManager, TeleportManager teleportManager, TeamDialogGui gui) {
        this.teamManager = teamManager;
        this.teleportManager = teleportManager;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can use DordaTia commands!", NamedTextColor.RED));
            return true;
        }
        // One cooldown across all of the plugin's commands.
        if (!teamManager.checkAndApplyActionCooldown(player, "command", teamManager.getCommandCooldownSeconds(), "commands")) {
            return true;
        }

        // Switches on the registered name, not the typed label, so aliases reach the same case.
        // Any name other than the three TPA ones opens the team menus.
        switch (command.getName().toLowerCase()) {
            case "tpaaccept" -> teleportManager.acceptTpaRequest(player);
            case "tpadeny" -> teleportManager.denyTpaRequest(player);
            case "tpacancel" -> teleportManager.cancelSentTpaRequest(player);
            default -> {
                // Only the first argument is read, ignoring case; any other argument, or none,
                // opens the main menu.
                if (args.length > 0 && args[0].equalsIgnoreCase("notifications")) {
                    Team team = teamManager.getTeamByPlayer(player.getUniqueId());
                    if (team == null) {
                        player.sendMessage(Component.text("You are not in a team!", NamedTextColor.RED));
                    } else {
                        gui.openNotificationsDialog(player, team);
                    }
                } else {
                    gui.openMainMenu(player);
                }
            }
        }
        // Always true, so Bukkit never prints the command's usage text.
        return true;
    }
}
