/*
 * Runs warmup-delayed teleports and player-to-player TPA requests, with toggles and timings read
 * from TeamManager. Every teleport goes through scheduleWarmupTeleport, which stores a
 * PendingTeleport holding the scheduled task's cancel action and the starting block. handleMove,
 * handleDamage and cancelTeleport use that entry to stop the teleport. TPA state lives in two
 * mirrored maps, incoming keyed by target and outgoing keyed by sender, and each accept, deny,
 * cancel and expiry path removes both sides. Cooldowns are per sender, with separate maps for
 * teammate and non-teammate requests.
 */
package dev.dordatia.manager;

import dev.dordatia.DordaTia;
import dev.dordatia.platform.PlatformAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TeleportManager {
    private final DordaTia plugin;
    private final TeamManager teamManager;

    /**
     * Keyed by player UUID. A player has at most one warmup here, because scheduling a new one
     * cancels the previous one first.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new ConcurrentHashMap<>();

    /**
     * Holds one request per target, so a newer request from any sender replaces the older one.
     */
    private final Map<UUID, TpaRequest> incomingTpaRequests = new ConcurrentHashMap<>();
    /**
     * Maps sender to target. An entry may point at a slot that another sender has since
     * overwritten, which getValidOutgoingRequest detects by comparing the sender.
     */
    private final Map<UUID, UUID> outgoingTpaTargets = new ConcurrentHashMap<>();

    /**
     * Values are absolute expiry times in System.currentTimeMillis milliseconds.
     */
    private final Map<UUID, Long> teammateTpaCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> nonTeammateTpaCooldowns = new ConcurrentHashMap<>();

    /**
     * Start coordinates are block coordinates, so small movement within the same block does not
     * count as moving.
     */
    public record PendingTeleport(Runnable cancelAction, int startX, int startY, int startZ) {}
    public record TpaRequest(UUID senderUuid, String senderName, UUID targetUuid, String targetName, long expiresAt) {}

    public TeleportManager(DordaTia plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    public void teleport(Player player, Location destination, String destinationName) {
        if (destination == null || destination.getWorld() == null) {
            player.sendMessage(Component.text("That location is no longer valid!", NamedTextColor.RED));
            return;
        }
        // With warmup disabled the value is 0, which makes scheduleWarmupTeleport teleport
        // immediately.
        int warmup = teamManager.isTeleportWarmupEnabled() ? teamManager.getTeleportWarmupSeconds() : 0;
        // The fixed destination is wrapped in a supplier; TPA instead passes a supplier that reads
        // the target's live location.
        scheduleWarmupTeleport(player, () -> destination, destinationName, warmup);
    }

    public void scheduleWarmupTeleport(Player player, Supplier<Location> destinationSupplier, String destinationName, int warmupSeconds) {
        // Any earlier pending teleport is cancelled silently (null reason), so the new one
        // replaces it.
        cancelTeleport(player.getUniqueId(), null);

        // A zero or negative warmup teleports at once and stores no pending entry, so movement or
        // damage cannot cancel it. A null destination is dropped without a message.
        if (warmupSeconds <= 0) {
            Location dest = destinationSupplier.get();
            if (dest != null) {
                executeTeleport(player, dest, destinationName);
            }
            return;
        }

        Location start = player.getLocation();
        player.sendMessage(Component.text("Teleporting to " + destinationName + " in " + warmupSeconds + "s... Do not move!", NamedTextColor.YELLOW));

        // Seconds are converted to server ticks at 20 per second, e.g. 3s becomes 60 ticks. The
        // returned Runnable is kept so the task can be cancelled.
        Runnable cancelTask = PlatformAdapter.runPlayerDelayed(plugin, player, warmupSeconds * 20L, () -> {
            // The task removes its own entry first, so a later move or damage event does not try
            // to cancel a task that already ran.
            pendingTeleports.remove(player.getUniqueId());
            if (!player.isOnline()) return;

            // The supplier is evaluated when the task fires, so a TPA lands where the target
            // stands after the warmup, or fails if the target left.
            Location finalDest = destinationSupplier.get();
            if (finalDest == null || finalDest.getWorld() == null) {
                player.sendMessage(Component.text("Teleport failed because the target is no longer available!", NamedTextColor.RED));
                return;
            }

            executeTeleport(player, finalDest, destinationName);
        });

        pendingTeleports.put(player.getUniqueId(), new PendingTeleport(cancelTask, start.getBlockX(), start.getBlockY(), start.getBlockZ()));
    }

    private void executeTeleport(Player player, Location destination, String destinationName) {
        // The success message is sent only when the platform reports success; a failure is silent.
        PlatformAdapter.teleport(player, destination, success -> {
            if (success) {
                player.sendMessage(Component.text("Teleported to " + destinationName + "!", NamedTextColor.GREEN));
            }
        });
    }

    public void sendTpaRequest(Player sender, Player target) {
        if (!teamManager.isTpaEnabled()) {
            sender.sendMessage(Component.text("TPA is currently disabled on this server!", NamedTextColor.RED));
            return;
        }

        if (sender.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(Component.text("You cannot send a TPA request to yourself!", NamedTextColor.RED));
            return;
        }

        boolean sameTeam = teamManager.areTeammates(sender.getUniqueId(), target.getUniqueId());
        // Teammate status picks both the cooldown length and which cooldown map is used.
        int cooldownSec = sameTeam ? teamManager.getTeammateTpaCooldownSeconds() : teamManager.getNonTeammateTpaCooldownSeconds();

        Map<UUID, Long> cooldownMap = sameTeam ? teammateTpaCooldowns : nonTeammateTpaCooldowns;
        // A cooldown of 0 or less skips both the check and the recording below.
        if (cooldownSec > 0) {
            Long expires = cooldownMap.get(sender.getUniqueId());
            long now = System.currentTimeMillis();
            if (expires != null && now < expires) {
                // Rounds up to whole seconds. For example, 1500 ms left gives (1500+999)/1000 =
                // 2s.
                long remaining = Math.max(1, (expires - now + 999) / 1000);
                sender.sendMessage(Component.text("You must wait " + remaining + "s before sending another " + (sameTeam ? "teammate" : "non-team") + " TPA!", NamedTextColor.RED));
                return;
            }
        }

        // A sender has only one outgoing request. The old one is withdrawn only if the target's
        // slot still holds this sender's request, so another sender's newer request is not
        // deleted.
        UUID previousTarget = outgoingTpaTargets.remove(sender.getUniqueId());
        if (previousTarget != null) {
            TpaRequest oldReq = incomingTpaRequests.get(previousTarget);
            if (oldReq != null && oldReq.senderUuid().equals(sender.getUniqueId())) {
                incomingTpaRequests.remove(previousTarget);
            }
        }

        int expireSeconds = teamManager.getTpaExpireSeconds();
        // For example, an expiry of 60 seconds gives now + 60000 ms.
        long expiresAt = System.currentTimeMillis() + (expireSeconds * 1000L);
        TpaRequest request = new TpaRequest(
                sender.getUniqueId(), sender.getName(),
                target.getUniqueId(), target.getName(),
                expiresAt
        );

        // This overwrites any request another sender had pending for this target. That sender's
        // outgoing entry is left behind and is cleared later by getValidOutgoingRequest.
        incomingTpaRequests.put(target.getUniqueId(), request);
        outgoingTpaTargets.put(sender.getUniqueId(), target.getUniqueId());

        // The cooldown starts only once a request is actually stored; the early returns above
        // never start one.
        if (cooldownSec > 0) {
            cooldownMap.put(sender.getUniqueId(), System.currentTimeMillis() + (cooldownSec * 1000L));
        }

        Component relationBadge;
        if (sameTeam) {
            relationBadge = Component.text(" [TEAMMATE]", NamedTextColor.GREEN, TextDecoration.BOLD);
        } else {
            relationBadge = Component.text(" [OUTSIDER]", NamedTextColor.YELLOW);
        }

        // Clicking the button makes the client run /tpacancel as the player.
        Component cancelBtn = Component.text("[Cancel TPA]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/tpacancel"))
                .hoverEvent(HoverEvent.showText(Component.text("Click to cancel your TPA request (/tpacancel)", NamedTextColor.RED)));

        sender.sendMessage(Component.text("Sent a TPA request to " + target.getName(), NamedTextColor.GREEN)
                .append(relationBadge)
                .append(Component.text(" (expires in " + expireSeconds + "s). ", NamedTextColor.GRAY))
                .append(cancelBtn));

        Component acceptBtn = Component.text("[Accept TPA]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/tpaaccept"))
                .hoverEvent(HoverEvent.showText(Component.text("Click to accept (/tpaaccept or /tpyes)", NamedTextColor.GREEN)));

        Component denyBtn = Component.text("[Deny TPA]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/tpadeny"))
                .hoverEvent(HoverEvent.showText(Component.text("Click to deny (/tpadeny or /tpno)", NamedTextColor.RED)));

        target.sendMessage(Component.text("[DordaTia] ", NamedTextColor.GOLD)
                .append(Component.text(sender.getName(), NamedTextColor.AQUA))
                .append(relationBadge)
                .append(Component.text(" wants to teleport to you! ", NamedTextColor.YELLOW))
                .append(acceptBtn)
                .append(Component.space())
                .append(denyBtn));
    }

    public void acceptTpaRequest(Player target) {
        if (!teamManager.isTpaEnabled()) {
            target.sendMessage(Component.text("TPA is currently disabled!", NamedTextColor.RED));
            return;
        }

        // Besides the lookup, this purges the request from both maps if it has expired.
        TpaRequest req = getValidIncomingRequest(target.getUniqueId());
        if (req == null) {
            target.sendMessage(Component.text("You have no pending or non-expired TPA requests to accept!", NamedTextColor.RED));
            return;
        }

        // Both map entries are removed before checking the sender, so the request is used up even
        // if the sender has gone offline.
        incomingTpaRequests.remove(target.getUniqueId());
        outgoingTpaTargets.remove(req.senderUuid());

        Player sender = Bukkit.getPlayer(req.senderUuid());
        if (sender != null && sender.isOnline()) {
            // Teammate status is checked again at accept time, and it selects the warmup length.
            boolean sameTeam = teamManager.areTeammates(sender.getUniqueId(), target.getUniqueId());
            int bufferSeconds = sameTeam ? teamManager.getTeammateTpaWarmupSeconds() : teamManager.getNonTeammateTpaWarmupSeconds();

            target.sendMessage(Component.text("Accepted " + sender.getName() + "'s TPA request!", NamedTextColor.GREEN));
            sender.sendMessage(Component.text(target.getName() + " accepted your TPA request!", NamedTextColor.GREEN));

            // The sender is the one teleported, to the target. If the target is offline when the
            // task fires, the supplier returns null and the failure message is shown.
            scheduleWarmupTeleport(sender, () -> target.isOnline() ? target.getLocation() : null, target.getName(), bufferSeconds);
        } else {
            target.sendMessage(Component.text(req.senderName() + " is no longer online!", NamedTextColor.RED));
        }
    }

    public void denyTpaRequest(Player target) {
        // Unlike accept, deny works even while TPA is disabled.
        TpaRequest req = getValidIncomingRequest(target.getUniqueId());
        if (req == null) {
            target.sendMessage(Component.text("You have no pending TPA requests to deny!", NamedTextColor.RED));
            return;
        }

        incomingTpaRequests.remove(target.getUniqueId());
        outgoingTpaTargets.remove(req.senderUuid());

        target.sendMessage(Component.text("Denied " + req.senderName() + "'s TPA request.", NamedTextColor.YELLOW));

        Player sender = Bukkit.getPlayer(req.senderUuid());
        if (sender != null && sender.isOnline()) {
            sender.sendMessage(Component.text(target.getName() + " denied your TPA request.", NamedTextColor.RED));
        }
    }

    public void cancelSentTpaRequest(Player sender) {
        // The outgoing entry is validated against the target's slot, which also purges expired or
        // overwritten entries.
        TpaRequest req = getValidOutgoingRequest(sender.getUniqueId());
        if (req == null) {
            sender.sendMessage(Component.text("You do not have any active outgoing TPA requests to cancel!", NamedTextColor.RED));
            return;
        }

        outgoingTpaTargets.remove(sender.getUniqueId());
        // The request matched this sender, so removing the target's slot removes only this
        // sender's request.
        incomingTpaRequests.remove(req.targetUuid());

        sender.sendMessage(Component.text("Cancelled your TPA request to " + req.targetName() + ".", NamedTextColor.YELLOW));

        Player target = Bukkit.getPlayer(req.targetUuid());
        if (target != null && target.isOnline()) {
            target.sendMessage(Component.text(sender.getName() + " cancelled their TPA request to you.", NamedTextColor.GRAY));
        }
    }

    public TpaRequest getValidIncomingRequest(UUID targetUuid) {
        TpaRequest req = incomingTpaRequests.get(targetUuid);
        if (req == null) return null;
        // The comparison is strict, so a request checked exactly at expiresAt is still valid. An
        // expired request is removed from both maps.
        if (System.currentTimeMillis() > req.expiresAt()) {
            incomingTpaRequests.remove(targetUuid);
            outgoingTpaTargets.remove(req.senderUuid());
            return null;
        }
        return req;
    }

    public TpaRequest getValidOutgoingRequest(UUID senderUuid) {
        UUID targetUuid = outgoingTpaTargets.get(senderUuid);
        if (targetUuid == null) return null;

        TpaRequest req = getValidIncomingRequest(targetUuid);
        if (req != null && req.senderUuid().equals(senderUuid)) {
            return req;
        }

        // Reached when the request expired or the target's slot now belongs to another sender; the
        // stale outgoing entry is dropped.
        outgoingTpaTargets.remove(senderUuid);
        return null;
    }

    public void handleMove(Player player, Location to) {
        if (!teamManager.isCancelTpOnMove()) {
            return;
        }

        PendingTeleport pending = pendingTeleports.get(player.getUniqueId());
        if (pending == null) return;
        // Only block coordinates are compared, so turning the camera or moving within the start
        // block does not cancel; the world is not compared.
        if (to.getBlockX() != pending.startX() || to.getBlockY() != pending.startY() || to.getBlockZ() != pending.startZ()) {
            cancelTeleport(player.getUniqueId(), "Teleport cancelled because you moved!");
        }
    }

    public void handleDamage(Player player) {
        if (!teamManager.isCancelTpOnDamage()) {
            return;
        }

        // Any damage cancels a pending warmup, whatever the amount.
        if (pendingTeleports.containsKey(player.getUniqueId())) {
            cancelTeleport(player.getUniqueId(), "Teleport cancelled because you took damage!");
        }
    }

    public void cancelTeleport(UUID playerUuid, String reason) {
        // The entry is removed before the task is cancelled, so calling this with no pending
        // teleport does nothing.
        PendingTeleport pending = pendingTeleports.remove(playerUuid);
        if (pending != null) {
            pending.cancelAction().run();
            // A null reason cancels silently; scheduleWarmupTeleport uses this when it replaces a
            // teleport.
            if (reason != null) {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null && player.isOnline()) {
                    player.sendMessage(Component.text(reason, NamedTextColor.RED));
                }
            }
        }
    }
}
