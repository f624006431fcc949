/*
 * Builds each online player's nametag prefix and tab-list name from their team in TeamManager,
 * then pushes both through PlatformAdapter. The two bulk methods only choose which online players
 * to refresh, and updatePlayerDisplay does the per-player work.
 */
package dev.dordatia.manager;

import dev.dordatia.model.Team;
import dev.dordatia.platform.PlatformAdapter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class NametagManager {
    private final TeamManager teamManager;

    public NametagManager(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    public void updateAllOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerDisplay(player);
        }
    }

    public void updateTeamDisplays(Team team) {
        if (team == null) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (team.getMembers().contains(player.getUniqueId())) {
                updatePlayerDisplay(player);
            }
        }
    }

    public void updatePlayerDisplay(Player player) {
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());

        // A player with no team gets an empty prefix, so their tab entry is just their username.
        Component prefix = team != null
                ? team.getFormattedBracketTag().append(Component.space())
                : Component.empty();

        // Operators are shown in bold red only when the TeamManager toggle is on; every other case
        // uses plain white.
        boolean opRedBold = player.isOp() && teamManager.isOpRedBoldTablist();
        Component tabUsername = opRedBold
                ? Component.text(player.getName(), NamedTextColor.RED, TextDecoration.BOLD)
                : Component.text(player.getName(), NamedTextColor.WHITE);

        // The nametag gets the prefix alone, while the tab list gets the prefix followed by the
        // coloured username.
        PlatformAdapter.updateNametagAndTablist(player, prefix, prefix.append(tabUsername));
    }
}
