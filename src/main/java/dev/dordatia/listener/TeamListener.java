package dev.dordatia.listener;

import dev.dordatia.gui.TeamDialogGui;
import dev.dordatia.manager.NametagManager;
import dev.dordatia.manager.TeamManager;
import dev.dordatia.manager.TeleportManager;
import dev.dordatia.model.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Joins the server's events to the menus, teleports, nametags and team rules.
 */
public class TeamListener implements Listener {
    private final TeamManager teamManager;
    private final TeleportManager teleportManager;
    private final NametagManager nametagManager;
    private final TeamDialogGui gui;

    public TeamListener(TeamManager teamManager, TeleportManager teleportManager, NametagManager nametagManager, TeamDialogGui gui) {
        this.teamManager = teamManager;
        this.teleportManager = teleportManager;
        this.nametagManager = nametagManager;
        this.gui = gui;
    }

    /**
     * A click in a chest menu is cancelled, so no item moves into or out of the menu.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && gui.handleFallbackInventoryClick(player, event.getInventory(), event.getRawSlot())) {
            event.setCancelled(true);
        }
    }

    /**
     * The chat event that Paper and Spigot both fire, since the chat prompts serve servers without
     * dialogs. An answer to a prompt is not broadcast.
     */
    @SuppressWarnings("deprecation")
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (gui.handleFallbackChatInput(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        gui.cleanupPlayer(event.getPlayer().getUniqueId());
        teleportManager.cancelTeleport(event.getPlayer().getUniqueId(), null);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        nametagManager.updatePlayerDisplay(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        teleportManager.handleMove(event.getPlayer(), event.getTo());
    }

    /**
     * Runs last and skips cancelled hits, so a blocked teammate hit does not cancel a warmup.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            teleportManager.handleDamage(player);
        }
    }

    /**
     * The chest's items live in memory, so closing it writes them to teams.yml.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (teamManager.isTeamEnderChest(event.getInventory())) {
            teamManager.saveTeams();
        }
    }

    @EventHandler
    public void onPlayerHitPlayer(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim) || !(event.getDamager() instanceof Player attacker)) return;
        Team victimTeam = teamManager.getTeamByPlayer(victim.getUniqueId());
        Team attackerTeam = teamManager.getTeamByPlayer(attacker.getUniqueId());
        if (victimTeam == null || attackerTeam == null) return;

        if (victimTeam.equals(attackerTeam)) {
            if (!victimTeam.isFriendlyFire()) event.setCancelled(true);
        } else if (teamManager.isAllyPvpPrevented() && teamManager.areAllied(attackerTeam, victimTeam)) {
            event.setCancelled(true);
        }
    }

    /**
     * A kill for the killer's team and a death for the victim's, as the leaderboard's KDA counts.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer == null || killer.equals(victim)) return;

        Team killerTeam = teamManager.getTeamByPlayer(killer.getUniqueId());
        Team victimTeam = teamManager.getTeamByPlayer(victim.getUniqueId());
        if (killerTeam != null) killerTeam.setKills(killerTeam.getKills() + 1);
        if (victimTeam != null) victimTeam.setDeaths(victimTeam.getDeaths() + 1);
        if (killerTeam != null || victimTeam != null) teamManager.saveTeams();
    }
}
