/*
 * Probes once, at class load, which server APIs exist (Folia regions, Paper dialogs, Paper
 * Adventure methods, async teleport, cached offline lookup, dust particle name) and stores each
 * answer in a final static flag. Every public helper branches on those flags: chat, action bar,
 * inventory titles, item names and scoreboard prefixes use Adventure components directly when
 * present. Otherwise they go through JSON into BungeeCord components or through legacy
 * section-sign text from the shared serializer. Scheduling helpers reach Folia's region and entity
 * schedulers by reflection on Folia and use the Bukkit scheduler elsewhere.
 */
package dev.dordatia.platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Unified adapter for Paper/Spigot runtime features while keeping Paper and Folia compile/runtime paths safe.
 */
public final class PlatformAdapter {
    private static final boolean IS_FOLIA;
    private static final boolean HAS_DIALOG_API;
    private static final boolean HAS_PAPER_ADVENTURE;
    private static final boolean HAS_TELEPORT_ASYNC;
    private static final boolean HAS_CACHED_OFFLINE_PLAYER;
    private static final Particle DUST_PARTICLE;
    /**
     * Serializer shared by every legacy fallback; it writes hex colors in the repeated
     * section-sign x form so RGB colors survive on paths that only accept legacy strings.
     */
    private static final net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
            LEGACY_HEX = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.builder()
            .character('\u00a7')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    static {
        // Each probe catches Throwable, so linkage errors count as absent just like a missing
        // class or method, and the flags never change afterwards.
        IS_FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");
        HAS_DIALOG_API = classExists("io.papermc.paper.dialog.Dialog")
                && classExists("io.papermc.paper.registry.data.dialog.type.DialogType");
        // Both Adventure entry points must exist; a server with only one of them takes every
        // legacy fallback below.
        HAS_PAPER_ADVENTURE = methodExists(CommandSender.class, "sendMessage", Component.class)
                && methodExists(ItemMeta.class, "displayName", Component.class);
        HAS_TELEPORT_ASYNC = methodExists(Player.class, "teleportAsync", Location.class);
        HAS_CACHED_OFFLINE_PLAYER = methodExists(Bukkit.class, "getOfflinePlayerIfCached", String.class);
        DUST_PARTICLE = resolveDustParticle();
    }

    public record ResolvedPlayer(UUID uuid, String name, boolean online, Player onlinePlayer) {
    }

    private PlatformAdapter() {
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean methodExists(Class<?> clazz, String method, Class<?>... params) {
        try {
            clazz.getMethod(method, params);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the newer constant name first and the older one second; if neither exists it returns
     * the enum's first constant, so the field is never null.
     */
    private static Particle resolveDustParticle() {
        String[] candidates = new String[]{"DUST", "REDSTONE"};
        for (String name : candidates) {
            try {
                return Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Particle.values()[0];
    }

    public static Particle getDustParticle() {
        return DUST_PARTICLE;
    }

    public static boolean isFolia() {
        return IS_FOLIA;
    }

    public static boolean hasDialogApi() {
        return HAS_DIALOG_API;
    }

    public static boolean hasPaperAdventure() {
        return HAS_PAPER_ADVENTURE;
    }

    public static boolean isServerOnlineMode() {
        return Bukkit.getOnlineMode();
    }

    public static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    public static double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }

    /**
     * Null yields an empty string, which keeps the legacy setters from receiving null titles or
     * lore lines.
     */
    public static String toLegacy(Component component) {
        if (component == null) {
            return "";
        }
        return LEGACY_HEX.serialize(component);
    }

    public static void sendMessage(CommandSender sender, Component message) {
        if (sender == null || message == null) {
            return;
        }
        if (HAS_PAPER_ADVENTURE) {
            sender.sendMessage(message);
        } else if (sender instanceof Player player) {
            try {
                String json = net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().serialize(message);
                player.spigot().sendMessage(net.md_5.bungee.chat.ComponentSerializer.parse(json));
            } catch (Throwable t) {
                player.sendMessage(toLegacy(message));
            }
        } else {
            // Senders that are not players, such as the console, always receive legacy text on
            // this path.
            sender.sendMessage(toLegacy(message));
        }
    }

    public static void sendActionBar(Player player, Component message) {
        if (player == null || message == null) {
            return;
        }
        if (HAS_PAPER_ADVENTURE) {
            player.sendActionBar(message);
        } else {
            try {
                // Same JSON round trip as sendMessage but on the action bar channel; the fallback
                // sends ordinary chat, so the text moves to chat rather than being dropped.
                String json = net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().serialize(message);
                player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, net.md_5.bungee.chat.ComponentSerializer.parse(json));
            } catch (Throwable t) {
                player.sendMessage(toLegacy(message));
            }
        }
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (HAS_PAPER_ADVENTURE) {
            return Bukkit.createInventory(owner, size, title);
        }
        return Bukkit.createInventory(owner, size, toLegacy(title));
    }

    /**
     * A null displayName or lore leaves that part of the meta untouched rather than clearing it;
     * legacy lore is converted line by line in the same order.
     */
    public static void setItemDisplay(ItemMeta meta, Component displayName, List<Component> lore) {
        if (meta == null) {
            return;
        }

        if (HAS_PAPER_ADVENTURE) {
            if (displayName != null) {
                meta.displayName(displayName);
            }
            if (lore != null) {
                meta.lore(lore);
            }
            return;
        }

        if (displayName != null) {
            meta.setDisplayName(toLegacy(displayName));
        }
        if (lore != null) {
            List<String> legacyLore = new ArrayList<>(lore.size());
            for (Component line : lore) {
                legacyLore.add(toLegacy(line));
            }
            meta.setLore(legacyLore);
        }
    }

    /**
     * Tab list name and scoreboard prefix are applied in separate try blocks, so a failed tab list
     * update does not stop the prefix update, and failures in either are swallowed.
     */
    public static void updateNametagAndTablist(Player player, Component prefix, Component tabListName) {
        if (player == null) return;
        try {
            if (HAS_PAPER_ADVENTURE) {
                player.playerListName(tabListName);
            } else {
                player.setPlayerListName(toLegacy(tabListName));
            }
        } catch (Throwable ignored) {}

        if (IS_FOLIA) return; // No main scoreboard changes on Folia

        try {
            org.bukkit.scoreboard.ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null) return;
            org.bukkit.scoreboard.Scoreboard scoreboard = manager.getMainScoreboard();
            // One scoreboard team per player, named from the first twelve characters of the UUID
            // text: 123e4567-e89b-... gives pt_123e4567-e89; later calls find that team and only
            // update it.
            String sbTeamName = "pt_" + player.getUniqueId().toString().substring(0, 12);
            org.bukkit.scoreboard.Team sbTeam = scoreboard.getTeam(sbTeamName);
            if (sbTeam == null) {
                sbTeam = scoreboard.registerNewTeam(sbTeamName);
            }
            // The entry check makes repeated calls for the same player leave the membership
            // unchanged.
            if (!sbTeam.hasEntry(player.getName())) {
                sbTeam.addEntry(player.getName());
            }
            if (HAS_PAPER_ADVENTURE) {
                sbTeam.prefix(prefix);
                sbTeam.color(NamedTextColor.WHITE);
            } else {
                String legacyPrefix = toLegacy(prefix);
                // Legacy prefixes longer than 64 characters are cut to their first 64 characters.
                if (legacyPrefix.length() > 64) {
                    legacyPrefix = legacyPrefix.substring(0, 64);
                }
                sbTeam.setPrefix(legacyPrefix);
                sbTeam.setColor(org.bukkit.ChatColor.WHITE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Resolution order is exact online name, then the offline cache, or a case-insensitive scan of
     * all known offline players where the cache method is missing, then a name-derived UUID on
     * offline-mode servers. Blank input, and names not found on an online-mode server, return
     * null.
     */
    public static ResolvedPlayer resolvePlayer(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return null;
        }

        String cleanName = rawName.trim();
        Player online = Bukkit.getPlayerExact(cleanName);
        if (online != null && online.isOnline()) {
            return new ResolvedPlayer(online.getUniqueId(), online.getName(), true, online);
        }

        if (HAS_CACHED_OFFLINE_PLAYER) {
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(cleanName);
            // A cached entry counts only if the player joined before or is online; otherwise
            // lookup falls through to the offline-mode step.
            if (cached != null && (cached.hasPlayedBefore() || cached.isOnline())) {
                String resolvedName = cached.getName() != null ? cached.getName() : cleanName;
                return new ResolvedPlayer(cached.getUniqueId(), resolvedName, cached.isOnline(), cached.getPlayer());
            }
        } else {
            for (OfflinePlayer off : Bukkit.getOfflinePlayers()) {
                if (off.getName() != null && off.getName().equalsIgnoreCase(cleanName)) {
                    return new ResolvedPlayer(off.getUniqueId(), off.getName(), off.isOnline(), off.getPlayer());
                }
            }
        }

        if (!isServerOnlineMode()) {
            // Builds a name-based UUID from the UTF-8 bytes of the prefix plus the trimmed name,
            // the derivation Bukkit uses for offline-mode players, so no lookup is needed; the
            // name is used as typed, so a different letter case gives a different UUID.
            UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + cleanName).getBytes(StandardCharsets.UTF_8));
            return new ResolvedPlayer(offlineUuid, cleanName, false, null);
        }

        return null;
    }

    /**
     * With async teleport the callback runs later, when the returned future completes; otherwise
     * it runs before this method returns, with the synchronous result.
     */
    public static void teleport(Player player, Location location, Consumer<Boolean> callback) {
        if (HAS_TELEPORT_ASYNC) {
            player.teleportAsync(location).thenAccept(callback);
        } else {
            callback.accept(player.teleport(location));
        }
    }

    /**
     * Returns a Runnable that cancels the scheduled task. On Folia the player's entity scheduler
     * is found and called by reflection with the delay raised to at least one tick; if runDelayed
     * returns null or any reflective step throws, nothing is scheduled and a no-op canceller comes
     * back. Elsewhere the Bukkit scheduler gets delayTicks unchanged.
     */
    public static Runnable runPlayerDelayed(Plugin plugin, Player player, long delayTicks, Runnable task) {
        if (IS_FOLIA) {
            try {
                Object entityScheduler = Player.class.getMethod("getScheduler").invoke(player);
                java.lang.reflect.Method runDelayed = entityScheduler.getClass().getMethod(
                    "runDelayed",
                    Plugin.class,
                    Consumer.class,
                    Runnable.class,
                    long.class
                );
                // Folia hands the scheduled task to a Consumer, so the plain Runnable is wrapped
                // and that argument ignored; the null passed next fills the Runnable parameter.
                Consumer<Object> consumer = scheduledTask -> task.run();
                Object scheduled = runDelayed.invoke(entityScheduler, plugin, consumer, null, Math.max(1L, delayTicks));
                if (scheduled == null) {
                    return () -> {
                    };
                }
                // The cancel method is looked up on the returned task's runtime class, and errors
                // while cancelling are swallowed.
                java.lang.reflect.Method cancelMethod = scheduled.getClass().getMethod("cancel");
                return () -> {
                    try {
                        cancelMethod.invoke(scheduled);
                    } catch (Throwable ignored) {
                    }
                };
            } catch (Throwable t) {
                return () -> {
                };
            }
        }

        BukkitTask bukkitTask = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        return bukkitTask::cancel;
    }

    /**
     * Repeating task: on Folia both delay and period are raised to at least one tick and
     * reflective failures are swallowed, leaving no timer; the Bukkit path passes them as given.
     * No handle is returned, so this helper offers no way to cancel the timer.
     */
    public static void runGlobalTimer(Plugin plugin, long delayTicks, long periodTicks, Runnable task) {
        if (IS_FOLIA) {
            try {
                Object globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                java.lang.reflect.Method runAtFixedRate = globalScheduler.getClass().getMethod(
                    "runAtFixedRate",
                    Plugin.class,
                    Consumer.class,
                    long.class,
                    long.class
                );
                Consumer<Object> consumer = scheduledTask -> task.run();
                runAtFixedRate.invoke(globalScheduler, plugin, consumer, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
            } catch (Throwable ignored) {
            }
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        }
    }

    /**
     * Runs once on Folia's global region, or on a later main-thread tick elsewhere; on Folia a
     * reflective failure means the task never runs.
     */
    public static void runGlobal(Plugin plugin, Runnable task) {
        if (IS_FOLIA) {
            try {
                Object globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                java.lang.reflect.Method execute = globalScheduler.getClass().getMethod(
                    "execute",
                    Plugin.class,
                    Runnable.class
                );
                execute.invoke(globalScheduler, plugin, task);
            } catch (Throwable ignored) {
            }
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        // Runs on CompletableFuture's default executor, the common ForkJoinPool, independent of
        // the server scheduler.
        java.util.concurrent.CompletableFuture.runAsync(task);
    }

    public static void runOnPlayer(Plugin plugin, Player player, Runnable task) {
        // Always goes through a one-tick delayed schedule instead of running inline, so on Folia
        // the task runs on the player's entity scheduler; the cancel handle is discarded.
        runPlayerDelayed(plugin, player, 1L, task);
    }
}
