/*
 * Keeps every team in two in-memory indexes, one by lowercased name and one by member UUID, and
 * mirrors them to teams.yml by rewriting the whole file through saveTeams after each change.
 * Creating, renaming, joining, leaving and disbanding update both indexes, fix the diplomacy keys
 * and notifications held by other teams, then refresh nametags once a NametagManager has been set.
 * The config getters read plugin settings on each call and clamp them to fixed bounds. Per-player
 * action cooldowns and per-sender-target notification cooldowns are kept in memory as expiry
 * timestamps. A repeating task reminds online members of pending notification stacks, and
 * disbanding splits the team ender chest among online members.
 */
package dev.dordatia.manager;

import dev.dordatia.DordaTia;
import dev.dordatia.model.Team;
import dev.dordatia.model.TeamNotification;
import dev.dordatia.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TeamManager {

    @Getter
    private final DordaTia plugin;
    /**
     * Keyed by the lowercased team name. renameTeam and disbandTeam remove entries by
     * Team.getKey(), so that key has to match the map key.
     */
    private final Map<String, Team> teamsByName = new ConcurrentHashMap<>();
    /**
     * Reverse index from each member UUID to its team. It must hold exactly the members of the
     * teams in teamsByName, so areTeammates and getTeamByPlayer can answer without scanning.
     */
    private final Map<UUID, Team> playerTeamMap = new ConcurrentHashMap<>();

    /**
     * Maps "sender->target" keys to the epoch millisecond at which the next notification may be
     * sent.
     */
    private final Map<String, Long> notificationCooldowns = new ConcurrentHashMap<>();
    /**
     * Maps "uuid:action" keys to expiry times in epoch milliseconds. Both cooldown maps live only
     * in memory and are never written to teams.yml.
     */
    private final Map<String, Long> playerActionCooldowns = new ConcurrentHashMap<>();

    /**
     * Injected after construction through the Lombok setter. Every use checks for null, so display
     * refreshes are skipped until it is set.
     */
    @Setter
    private NametagManager nametagManager;

    /**
     * Set by loadTeams; saveTeams does nothing while data is still null.
     */
    private File file;
    private FileConfiguration data;

    /**
     * The sixteen named chat colors accepted by isValidColorInput, in lowercase.
     */
    private static final Set<String> VALID_NAMED_COLORS = Set.of(
            "white", "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow"
    );

    /**
     * Loads the saved teams before scheduling the reminder task, so the first reminder already
     * sees them.
     */
    public TeamManager(DordaTia plugin) {
        this.plugin = plugin;
        loadTeams();
        startNotificationReminderTask();
    }

    public boolean isOpRedBoldTablist() { return plugin.getConfig().getBoolean("tablist.op-red-bold", true); }
    public int getNotificationReminderSeconds() { return Math.max(0, plugin.getConfig().getInt("notifications.reminder-interval-seconds", 180)); }
    /**
     * Each getter reads the config on every call, so edited values apply on the next call.
     * Math.max turns negative config values into 0, and a 0 cooldown makes
     * checkAndApplyActionCooldown allow the action at once.
     */
    public int getCommandCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.command-execution-seconds", 1)); }
    public int getTeamCreateCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.team-create-seconds", 60)); }
    public int getTeamApplicationCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.team-application-seconds", 30)); }
    public int getTeamInviteCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.team-invite-seconds", 5)); }
    public int getLeaderTransferCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.leader-transfer-seconds", 30)); }
    public int getCustomizationCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.customization-apply-seconds", 10)); }
    public int getLocationModifyCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.location-modify-seconds", 5)); }
    /**
     * The fallback default is itself read from notifications.anti-spam-cooldown-seconds, whose own
     * default is 30, so the dedicated key wins when present.
     */
    public int getDiplomacyCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("cooldowns.diplomacy-action-seconds", plugin.getConfig().getInt("notifications.anti-spam-cooldown-seconds", 30))); }

    public boolean isMaxTeamSizeEnabled() { return plugin.getConfig().getBoolean("max-team-size.enabled", true); }
    /**
     * Never below 1, so a limit of 0 in config still allows one member.
     */
    public int getMaxTeamSizeLimit() { return Math.max(1, plugin.getConfig().getInt("max-team-size.limit", 10)); }

    public boolean isTeleportWarmupEnabled() { return plugin.getConfig().getBoolean("teleport-warmup.enabled", true); }
    public int getTeleportWarmupSeconds() { return Math.max(0, plugin.getConfig().getInt("teleport-warmup.seconds", 3)); }
    public boolean isCancelTpOnMove() { return plugin.getConfig().getBoolean("teleport-warmup.cancel-on-move", true); }
    public boolean isCancelTpOnDamage() { return plugin.getConfig().getBoolean("teleport-warmup.cancel-on-damage", true); }

    public boolean isTpaEnabled() { return plugin.getConfig().getBoolean("tpa.enabled", true); }
    /**
     * Clamped to at least 5 seconds, so a request can't expire almost at once.
     */
    public int getTpaExpireSeconds() { return Math.max(5, plugin.getConfig().getInt("tpa.request-expire-seconds", 60)); }
    public int getTeammateTpaCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("tpa.teammate-cooldown-seconds", 0)); }
    public int getTeammateTpaWarmupSeconds() { return Math.max(0, plugin.getConfig().getInt("tpa.teammate-warmup-seconds", 0)); }
    public int getNonTeammateTpaCooldownSeconds() { return Math.max(0, plugin.getConfig().getInt("tpa.non-teammate-cooldown-seconds", 30)); }
    public int getNonTeammateTpaWarmupSeconds() { return Math.max(0, plugin.getConfig().getInt("tpa.non-teammate-warmup-seconds", 3)); }

    public boolean isEnderChestEnabled() { return plugin.getConfig().getBoolean("enderchest.enabled", true); }
    /**
     * Rounds the configured size up to a whole row of 9 and clamps it to 1 to 6 rows. For example,
     * 20 becomes (28 / 9) * 9 = 27, 0 becomes 9 and 100 becomes 54.
     */
    public int getEnderChestSlots() {
        int raw = plugin.getConfig().getInt("enderchest.slots", 27);
        int rounded = ((raw + 8) / 9) * 9;
        return Math.max(9, Math.min(54, rounded));
    }

    public boolean isHomesEnabled() { return plugin.getConfig().getBoolean("homes.enabled", true); }
    public int getMaxHomesLimit() { return Math.max(1, plugin.getConfig().getInt("homes.max-limit", 2)); }

    public boolean isWarpsEnabled() { return plugin.getConfig().getBoolean("warps.enabled", true); }
    public int getMaxWarpsLimit() { return Math.max(1, plugin.getConfig().getInt("warps.max-limit", 5)); }

    public boolean isAlliesEnabled() { return plugin.getConfig().getBoolean("allies.enabled", true); }
    public boolean isAllyPvpPrevented() { return plugin.getConfig().getBoolean("allies.prevent-pvp", true); }
    public boolean isEnemiesEnabled() { return plugin.getConfig().getBoolean("enemies.enabled", true); }

    /**
     * Trims and lowercases first, so " Gold " and "#FFAA00" both pass. A hex code needs the
     * leading # and exactly six digits.
     */
    public boolean isValidColorInput(String color) {
        if (color == null) return false;
        String lower = color.trim().toLowerCase();
        return VALID_NAMED_COLORS.contains(lower) || lower.matches("^#[0-9a-f]{6}$");
    }

    /**
     * False when either id is null or the first player has no team. Two players are teammates only
     * when both map to an equal Team.
     */
    public boolean areTeammates(UUID playerA, UUID playerB) {
        if (playerA == null || playerB == null) return false;
        Team teamA = playerTeamMap.get(playerA);
        Team teamB = playerTeamMap.get(playerB);
        return teamA != null && teamA.equals(teamB);
    }

    /**
     * Returns true and starts the cooldown when the action is allowed. While the cooldown is still
     * running it messages the player and returns false. The key joins the player UUID and the
     * lowercased action key, so each action has its own timer per player.
     */
    public boolean checkAndApplyActionCooldown(Player player, String actionKey, int cooldownSeconds, String actionLabel) {
        if (cooldownSeconds <= 0) return true;

        String key = player.getUniqueId() + ":" + actionKey.toLowerCase();
        long now = System.currentTimeMillis();
        Long expiresAt = playerActionCooldowns.get(key);

        if (expiresAt != null && now < expiresAt) {
            // Rounds the remaining milliseconds up to whole seconds and never shows 0. For
            // example, 1500 ms gives (1500 + 999) / 1000 = 2.
            long remaining = Math.max(1L, (expiresAt - now + 999L) / 1000L);
            player.sendMessage(Component.text("Please wait " + remaining + "s before using " + actionLabel + " again!", NamedTextColor.RED));
            return false;
        }

        // A rejected attempt returns before this line, so repeated tries don't extend the wait.
        playerActionCooldowns.put(key, now + (cooldownSeconds * 1000L));
        return true;
    }

    /**
     * The key has a direction, so a cooldown from team A to team B doesn't block B sending to A.
     * Both parts are lowercased, so case variants share one timer.
     */
    public boolean checkAndApplyNotificationCooldown(Player sender, String senderKey, String targetKey) {
        int cooldownSeconds = getDiplomacyCooldownSeconds();
        if (cooldownSeconds <= 0) return true;

        String key = senderKey.toLowerCase() + "->" + targetKey.toLowerCase();
        long now = System.currentTimeMillis();
        Long expiresAt = notificationCooldowns.get(key);

        if (expiresAt != null && now < expiresAt) {
            long remaining = Math.max(1L, (expiresAt - now + 999L) / 1000L);
            sender.sendMessage(Component.text("Please wait " + remaining + "s before sending another notification to that target!", NamedTextColor.RED));
            return false;
        }

        notificationCooldowns.put(key, now + (cooldownSeconds * 1000L));
        return true;
    }

    /**
     * Private and called once from the constructor, so the interval is fixed when the manager is
     * built. A value of 0 schedules nothing.
     */
    private void startNotificationReminderTask() {
        int seconds = getNotificationReminderSeconds();
        if (seconds <= 0) return;

        // Seconds become server ticks at 20 per second; for example, 180 seconds gives a delay and
        // period of 3600 ticks.
        PlatformAdapter.runGlobalTimer(plugin, seconds * 20L, seconds * 20L, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                Team team = getTeamByPlayer(player.getUniqueId());
                // Only players whose team has at least one pending stack get the prompt. Because
                // no alert text is passed, only the count line is sent.
                if (team != null && !team.getNotifications().isEmpty()) {
                    sendClickableNotificationPrompt(player, team.getNotifications().size(), null);
                }
            }
        });
    }

    /**
     * Adds a notification to the target team, or stacks it onto a similar existing one, then saves
     * and alerts every online member.
     */
    public void pushNotification(Team targetTeam, TeamNotification.Type type, String senderTeamKey, UUID targetPlayerUuid, String message) {
        TeamNotification stacked = null;

        Iterator<TeamNotification> iterator = targetTeam.getNotifications().iterator();
        while (iterator.hasNext()) {
            TeamNotification existing = iterator.next();
            // At most one similar entry is stacked, because the loop stops at the first match.
            if (existing.isSimilar(type, senderTeamKey, targetPlayerUuid)) {
                existing.incrementCount(message);
                stacked = existing;
                // The matched entry is taken out here and put back at index 0 below, so the most
                // recently touched stack comes first in the list.
                iterator.remove();
                break;
            }
        }

        if (stacked != null) {
            targetTeam.getNotifications().add(0, stacked);
        } else {
            // New ids are the first 8 characters of a random UUID. saveTeams uses the id as a YAML
            // key.
            String id = UUID.randomUUID().toString().substring(0, 8);
            stacked = new TeamNotification(id, type, senderTeamKey, targetPlayerUuid, message, 1);
            targetTeam.getNotifications().add(0, stacked);
        }

        saveTeams();

        String displayAlert = stacked.getFormattedDisplayMessage();

        for (UUID memberId : targetTeam.getMembers()) {
            Player online = Bukkit.getPlayer(memberId);
            if (online != null && online.isOnline()) {
                // The count passed is the number of stacks, not the sum of their counts.
                sendClickableNotificationPrompt(online, targetTeam.getNotifications().size(), displayAlert);
            }
        }
    }

    /**
     * Sends the optional alert line, then a line with a button that runs /team notifications when
     * clicked.
     */
    public void sendClickableNotificationPrompt(Player player, int count, String newAlertText) {
        if (newAlertText != null) {
            player.sendMessage(Component.text("[DordaTia] ", NamedTextColor.GOLD)
                    .append(Component.text(newAlertText, NamedTextColor.YELLOW)));
        }

        Component button = Component.text("[View Notifications (" + count + ")]", NamedTextColor.AQUA, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/team notifications"))
                .hoverEvent(HoverEvent.showText(Component.text("Click to open your Team Notifications GUI", NamedTextColor.GREEN)));

        player.sendMessage(Component.text("You have " + count + " active team notification stack(s)! ", NamedTextColor.GRAY).append(button));
    }

    /**
     * Created with a null holder. isTeamEnderChest recognises these chests by comparing against
     * each team's stored inventory.
     */
    private Inventory createEnderChestInventory(String teamName) {
        return PlatformAdapter.createInventory(null, getEnderChestSlots(), Component.text("Team Enderchest: " + teamName, NamedTextColor.DARK_PURPLE));
    }

    /**
     * Returns null when the lowercased name is taken or the leader already belongs to a team, so
     * "Red" and "red" can't both exist.
     */
    public Team createTeam(String name, UUID leader) {
        String key = name.toLowerCase();
        if (teamsByName.containsKey(key) || playerTeamMap.containsKey(leader)) return null;

        // Withdraws the leader's pending invites, applications and application notifications in
        // every existing team.
        clearPlayerApplicationsAndInvites(leader);

        Team team = new Team(name, leader, createEnderChestInventory(name));
        teamsByName.put(key, team);
        playerTeamMap.put(leader, team);
        saveTeams();

        Player leaderPlayer = Bukkit.getPlayer(leader);
        if (leaderPlayer != null && nametagManager != null) {
            nametagManager.updatePlayerDisplay(leaderPlayer);
        }

        return team;
    }

    private void clearPlayerApplicationsAndInvites(UUID playerUuid) {
        for (Team t : teamsByName.values()) {
            t.getPendingInvites().remove(playerUuid);
            t.getPendingApplications().remove(playerUuid);
            // Only application notifications aimed at this player are dropped; other notification
            // types stay.
            t.getNotifications().removeIf(n -> n.getType() == TeamNotification.Type.TEAM_APPLICATION && playerUuid.equals(n.getTargetPlayerUuid()));
        }
    }

    /**
     * Returns false only when another team already uses the lowercased new name. A case-only
     * change such as "red" to "Red" keeps the same key and always succeeds.
     */
    public boolean renameTeam(Team team, String newName) {
        String oldKey = team.getKey();
        String newKey = newName.toLowerCase();
        if (!oldKey.equals(newKey) && teamsByName.containsKey(newKey)) return false;

        // Removing before putting matters for a case-only rename, where both keys are equal; the
        // reverse order would delete the entry just added.
        teamsByName.remove(oldKey);
        team.setName(newName);
        teamsByName.put(newKey, team);

        // Moves every diplomacy reference from the old key to the new one, notification senders
        // included, so alliances, enmities and ally requests survive the rename.
        for (Team other : teamsByName.values()) {
            if (other.getAllies().remove(oldKey)) other.getAllies().add(newKey);
            if (other.getPendingAllyRequests().remove(oldKey)) other.getPendingAllyRequests().add(newKey);
            if (other.getEnemies().remove(oldKey)) other.getEnemies().add(newKey);
            // Matching notifications are rebuilt with the same id, type, target, message and
            // count; only the sender key changes.
            other.getNotifications().replaceAll(n -> oldKey.equals(n.getSenderTeamKey()) ? new TeamNotification(n.getId(), n.getType(), newKey, n.getTargetPlayerUuid(), n.getMessage(), n.getCount()) : n);
        }
        saveTeams();
        if (nametagManager != null) nametagManager.updateTeamDisplays(team);
        return true;
    }

    /**
     * Handles a voluntary leave. A leader who is the only member disbands the team; otherwise a
     * random other member becomes leader.
     */
    public void handlePlayerLeave(Player player, Team team) {
        UUID uuid = player.getUniqueId();

        if (team.getLeader().equals(uuid)) {
            if (team.getMembers().size() <= 1) {
                disbandTeam(team);
                player.sendMessage(Component.text("You left as the final member. Team disbanded!", NamedTextColor.RED));
                return;
            }

            // Every member except the leaving leader is a candidate, and each is equally likely.
            List<UUID> candidates = team.getMembers().stream().filter(id -> !id.equals(uuid)).toList();
            UUID newLeader = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));

            // The old leader is removed before the new one is set. The later saveTeams writes the
            // new leader, because removeMember already saved once with the old value.
            removeMember(team, uuid);
            team.setLeader(newLeader);
            saveTeams();

            // Falls back to "a member" when the server has no name for the new leader.
            String newLeaderName = Optional.ofNullable(Bukkit.getOfflinePlayer(newLeader).getName()).orElse("a member");
            player.sendMessage(Component.text("You left " + team.getName() + ". Leadership was randomly transferred to " + newLeaderName + "!", NamedTextColor.YELLOW));

            // Runs after the removal, so the leaving player isn't sent this message.
            for (UUID memberId : team.getMembers()) {
                Player online = Bukkit.getPlayer(memberId);
                if (online != null) {
                    online.sendMessage(Component.text(player.getName() + " left the team! Leadership was transferred to " + newLeaderName + ".", NamedTextColor.GOLD));
                }
            }
        } else {
            // A plain member is just removed; the team keeps its leader and stays in place.
            removeMember(team, uuid);
            player.sendMessage(Component.text("You left " + team.getName() + ".", NamedTextColor.YELLOW));
        }
    }

    /**
     * Safely disbands a team, clears diplomacy, distributes items, and avoids
     * concurrent modification bugs when cleaning up team member lists.
     */
    public void disbandTeam(Team team) {
        // Runs first, so the chest is emptied and its viewers are closed while the team is still
        // indexed.
        distributeEnderChestItems(team);
        String key = team.getKey();

        // Removes this team's key from every other team's diplomacy sets, and its ally requests
        // from their notifications, so a later team of the same name can't be accepted instead.
        for (Team other : teamsByName.values()) {
            other.getAllies().remove(key);
            other.getPendingAllyRequests().remove(key);
            other.getEnemies().remove(key);
            other.getNotifications().removeIf(n -> n.getType() == TeamNotification.Type.ALLY_REQUEST && key.equals(n.getSenderTeamKey()));
        }

        // Copy the members before iterating to clear the map
        Set<UUID> formerMembers = new HashSet<>(team.getMembers());
        // The team's own members set is left unchanged; only the reverse index loses these
        // players.
        for (UUID member : formerMembers) {
            playerTeamMap.remove(member);
        }

        // Removed from the name index before saving, so saveTeams drops the team's section from
        // teams.yml.
        teamsByName.remove(key);
        saveTeams();

        // Trigger Nametag visual reset for everyone who was part of this team
        if (nametagManager != null) {
            for (UUID member : formerMembers) {
                Player online = Bukkit.getPlayer(member);
                if (online != null) {
                    nametagManager.updatePlayerDisplay(online);
                }
            }
        }
    }

    /**
     * Safe Enderchest Distribution handler.
     * Groups stackables by type to split remainders equitably and safely drops
     * items on the ground if players' inventories are full.
     */
    private void distributeEnderChestItems(Team team) {
        Inventory echest = team.getEnderChest();
        if (echest == null) return;

        // Copies the viewer list first, because closing an inventory changes that list while it is
        // being walked.
        new ArrayList<>(echest.getViewers()).forEach(HumanEntity::closeInventory);

        List<ItemStack> rawItems = new ArrayList<>();
        for (ItemStack item : echest.getContents()) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                // Clones are kept because clear() below empties the chest that holds the
                // originals.
                rawItems.add(item.clone());
            }
        }
        echest.clear();

        if (rawItems.isEmpty()) return;

        // Only members who are online right now receive items.
        List<Player> onlineMembers = team.getMembers().stream()
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .filter(OfflinePlayer::isOnline)
                .toList();

        if (onlineMembers.isEmpty()) return;

        Map<ItemStack, Integer> mergedStackables = new LinkedHashMap<>();
        List<ItemStack> unstackables = new ArrayList<>();

        for (ItemStack item : rawItems) {
            // Items that can't stack, such as tools, are handed out whole one at a time;
            // everything else is pooled by type.
            if (item.getMaxStackSize() <= 1) {
                unstackables.add(item);
            } else {
                ItemStack template = item.asOne(); // Single-count copy used as a grouping map key
                // Stacks of the same item spread over several slots add up to one total; for
                // example, 40 and 24 arrows give 64. The LinkedHashMap keeps the chest's order for
                // handing out.
                mergedStackables.merge(template, item.getAmount(), Integer::sum);
            }
        }

        int memberCount = onlineMembers.size();
        int roundRobinIndex = 0;

        // 1. Distribute stackable items safely across members in slices
        for (Map.Entry<ItemStack, Integer> entry : mergedStackables.entrySet()) {
            ItemStack template = entry.getKey();
            int totalAmount = entry.getValue();

            // For 10 arrows and 3 members, baseShare is 3 and remainder is 1.
            int baseShare = totalAmount / memberCount;
            int remainder = totalAmount % memberCount;

            for (int i = 0; i < memberCount; i++) {
                // Starting at roundRobinIndex, the first remainder members each get one extra.
                // With index 0 the split above is 4, 3, 3.
                int targetIndex = (roundRobinIndex + i) % memberCount;
                int amountToGive = baseShare + (i < remainder ? 1 : 0);

                // Skips members whose share is 0, which happens when there are fewer items than
                // members.
                if (amountToGive > 0) {
                    giveOrDrop(onlineMembers.get(targetIndex), template, amountToGive);
                }
            }
            // Moves the start past the members who got an extra. After the 4, 3, 3 split the next
            // item type starts at member 1, so the extras rotate across types.
            roundRobinIndex = (roundRobinIndex + remainder) % memberCount;
        }

        // 2. Distribute unstackable elements uniformly round-robin
        for (ItemStack singleItem : unstackables) {
            // Continues from where the stackable pass stopped, so unstackable items also spread
            // evenly.
            Player recipient = onlineMembers.get(roundRobinIndex % memberCount);
            giveOrDrop(recipient, singleItem, 1);
            roundRobinIndex = (roundRobinIndex + 1) % memberCount;
        }

        for (Player member : onlineMembers) {
            member.sendMessage(Component.text("Team Enderchest items were split evenly among online members!", NamedTextColor.GOLD));
        }
    }

    /**
     * Gives totalAmount in batches no larger than one stack; for example, 130 arrows with a stack
     * size of 64 become 64, 64 and 2. Whatever addItem can't fit is dropped at the player's
     * location.
     */
    private void giveOrDrop(Player player, ItemStack template, int totalAmount) {
        // Clamped to 1, so a zero stack size can't make every batch empty and the loop never end.
        int maxStack = Math.max(1, template.getMaxStackSize());
        int remaining = totalAmount;
        while (remaining > 0) {
            int batch = Math.min(remaining, maxStack);
            ItemStack stack = template.clone();
            stack.setAmount(batch);

            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack);
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
            remaining -= batch;
        }
    }

    /**
     * True while the member count is below the limit, so with a limit of 10 a team of 9 can still
     * accept one more. Always true when the limit is disabled.
     */
    public boolean canAddMoreMembers(Team team) {
        if (!isMaxTeamSizeEnabled()) return true;
        return team.getMembers().size() < getMaxTeamSizeLimit();
    }

    /**
     * Clears the player's invites and applications in every team, this one included, before
     * adding, so no old request remains once they join.
     */
    public void addMember(Team team, UUID playerUuid) {
        clearPlayerApplicationsAndInvites(playerUuid);
        team.getMembers().add(playerUuid);
        playerTeamMap.put(playerUuid, team);
        saveTeams();
        Player p = Bukkit.getPlayer(playerUuid);
        if (p != null && nametagManager != null) nametagManager.updatePlayerDisplay(p);
    }

    /**
     * Also deletes this team's notifications that target the player, such as their stacked
     * application entries.
     */
    public void removeMember(Team team, UUID playerUuid) {
        team.getMembers().remove(playerUuid);
        playerTeamMap.remove(playerUuid);
        team.getNotifications().removeIf(n -> playerUuid.equals(n.getTargetPlayerUuid()));
        saveTeams();
        Player p = Bukkit.getPlayer(playerUuid);
        if (p != null && nametagManager != null) nametagManager.updatePlayerDisplay(p);
    }

    /**
     * Checks only a's ally set for b's key. False when either team is null or allies are disabled
     * in config.
     */
    public boolean areAllied(Team a, Team b) {
        if (a == null || b == null || !isAlliesEnabled()) return false;
        return a.getAllies().contains(b.getKey());
    }

    public Team getTeamByPlayer(UUID playerUuid) {
        return playerTeamMap.get(playerUuid);
    }

    /**
     * Case-insensitive, because keys are stored lowercased.
     */
    public Team getTeamByName(String name) {
        return teamsByName.get(name.toLowerCase());
    }

    /**
     * Returns the live values view of the concurrent map, so it reflects later changes.
     */
    public Collection<Team> getAllTeams() { return teamsByName.values(); }

    /**
     * Collects every team holding a pending invite for the player, in the map's iteration order.
     */
    public List<Team> getInvitedTeams(UUID playerUuid) {
        return teamsByName.values().stream()
                .filter(t -> t.getPendingInvites().contains(playerUuid))
                .collect(Collectors.toList());
    }

    /**
     * reversed() applies to the whole comparator, so teams with the highest KDA come first and
     * ties go to the team with more kills.
     */
    public List<Team> getRankedTeamsByKda() {
        return teamsByName.values().stream()
                .sorted(Comparator.comparingDouble(Team::getKda).thenComparingInt(Team::getKills).reversed())
                .collect(Collectors.toList());
    }

    /**
     * A linear scan over all teams, matching the inventory by equals.
     */
    public boolean isTeamEnderChest(Inventory inventory) {
        for (Team team : teamsByName.values()) {
            if (team.getEnderChest() != null && team.getEnderChest().equals(inventory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an empty teams.yml on first run. An empty file has no teams section, so loading
     * stops before touching the indexes.
     */
    public synchronized void loadTeams() {
        file = new File(plugin.getDataFolder(), "teams.yml");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try { file.createNewFile(); } catch (IOException ignored) {}
        }
        data = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = data.getConfigurationSection("teams");
        if (section == null) return;

        // Read once, so every chest created below has the size this bound uses.
        int slots = getEnderChestSlots();

        for (String key : section.getKeys(false)) {
            ConfigurationSection tSec = section.getConfigurationSection(key);
            if (tSec == null) continue;

            // The YAML key is the lowercased name that saveTeams wrote. The name field keeps the
            // original case and falls back to the key.
            String name = tSec.getString("name", key);
            UUID leader = UUID.fromString(Objects.requireNonNull(tSec.getString("leader")));
            Inventory echest = createEnderChestInventory(name);
            Team team = new Team(name, leader, echest);

            team.setDisplayName(tSec.getString("displayName", name));
            team.setColor1(tSec.getString("color1", "white"));
            team.setColor2(tSec.getString("color2", "white"));
            team.setBold(tSec.getBoolean("bold", false));
            team.setItalic(tSec.getBoolean("italic", false));
            team.setStrikethrough(tSec.getBoolean("strikethrough", false));
            team.setFriendlyFire(tSec.getBoolean("friendlyFire", false));
            team.setKills(tSec.getInt("kills", 0));
            team.setDeaths(tSec.getInt("deaths", 0));

            // Each member is also put into the reverse index here, so both maps are built
            // together.
            for (String mStr : tSec.getStringList("members")) {
                UUID mUuid = UUID.fromString(mStr);
                team.getMembers().add(mUuid);
                playerTeamMap.put(mUuid, team);
            }
            for (String invStr : tSec.getStringList("pendingInvites")) {
                // A malformed invite or application id is skipped on its own instead of aborting
                // the team.
                try { team.getPendingInvites().add(UUID.fromString(invStr)); } catch (IllegalArgumentException ignored){}
            }
            for (String appStr : tSec.getStringList("pendingApplications")) {
                try { team.getPendingApplications().add(UUID.fromString(appStr)); } catch (IllegalArgumentException ignored){}
            }

            team.getAllies().addAll(tSec.getStringList("allies"));
            team.getEnemies().addAll(tSec.getStringList("enemies"));
            team.getPendingAllyRequests().addAll(tSec.getStringList("pendingAllyRequests"));

            ConfigurationSection notifSec = tSec.getConfigurationSection("notifications");
            if (notifSec != null) {
                for (String nId : notifSec.getKeys(false)) {
                    ConfigurationSection itemSec = notifSec.getConfigurationSection(nId);
                    if (itemSec == null) continue;
                    try {
                        // An unknown type or a malformed target UUID throws
                        // IllegalArgumentException and skips only that notification. A missing
                        // type is read as ALLY_REQUEST.
                        TeamNotification.Type type = TeamNotification.Type.valueOf(itemSec.getString("type", "ALLY_REQUEST"));
                        String senderKey = itemSec.getString("senderTeamKey");
                        String targetUuidStr = itemSec.getString("targetPlayerUuid");
                        // An empty string is how saveTeams stores a missing target, so it turns
                        // back into null here.
                        UUID targetUuid = (targetUuidStr != null && !targetUuidStr.isEmpty()) ? UUID.fromString(targetUuidStr) : null;
                        String msg = itemSec.getString("message", "");
                        int count = itemSec.getInt("count", 1);
                        team.getNotifications().add(new TeamNotification(nId, type, senderKey, targetUuid, msg, count));
                    } catch (IllegalArgumentException ignored) {}
                }
            }

            ConfigurationSection homesSec = tSec.getConfigurationSection("homes");
            if (homesSec != null) {
                for (String hKey : homesSec.getKeys(false)) {
                    Location loc = homesSec.getLocation(hKey);
                    // Home and warp names are lowercased on load, so lookups don't depend on case.
                    if (loc != null) team.getHomes().put(hKey.toLowerCase(), loc);
                }
            }

            ConfigurationSection warpsSec = tSec.getConfigurationSection("warps");
            if (warpsSec != null) {
                for (String wKey : warpsSec.getKeys(false)) {
                    Location loc = warpsSec.getLocation(wKey);
                    if (loc != null) team.getWarps().put(wKey.toLowerCase(), loc);
                }
            }

            ConfigurationSection ecSec = tSec.getConfigurationSection("enderchest");
            if (ecSec != null) {
                for (String slotStr : ecSec.getKeys(false)) {
                    try {
                        int slot = Integer.parseInt(slotStr);
                        // Only slots inside the current chest size are restored, so an index from
                        // a larger configured size can't go out of bounds.
                        if (slot >= 0 && slot < slots) {
                            echest.setItem(slot, ecSec.getItemStack(slotStr));
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }

            // Stored under the lowercased YAML key, which matches how createTeam and renameTeam
            // index teams.
            teamsByName.put(key.toLowerCase(), team);
        }
    }

    /**
     * Synchronized with loadTeams, so the shared YAML object isn't rebuilt and written at the same
     * time. Does nothing before loadTeams has set data.
     */
    public synchronized void saveTeams() {
        if (data == null) return;
        // Wiping the whole section first means teams, notifications, homes and warps removed in
        // memory also disappear from the file. Every team is then rewritten from scratch.
        data.set("teams", null);

        for (Map.Entry<String, Team> entry : teamsByName.entrySet()) {
            Team team = entry.getValue();
            String path = "teams." + entry.getKey();

            data.set(path + ".name", team.getName());
            data.set(path + ".displayName", team.getDisplayName());
            data.set(path + ".color1", team.getColor1());
            data.set(path + ".color2", team.getColor2());
            data.set(path + ".bold", team.isBold());
            data.set(path + ".italic", team.isItalic());
            data.set(path + ".strikethrough", team.isStrikethrough());
            data.set(path + ".leader", team.getLeader().toString());
            data.set(path + ".friendlyFire", team.isFriendlyFire());
            data.set(path + ".kills", team.getKills());
            data.set(path + ".deaths", team.getDeaths());

            data.set(path + ".members", team.getMembers().stream().map(UUID::toString).toList());
            data.set(path + ".pendingInvites", team.getPendingInvites().stream().map(UUID::toString).toList());
            data.set(path + ".pendingApplications", team.getPendingApplications().stream().map(UUID::toString).toList());

            data.set(path + ".allies", new ArrayList<>(team.getAllies()));
            data.set(path + ".enemies", new ArrayList<>(team.getEnemies()));
            data.set(path + ".pendingAllyRequests", new ArrayList<>(team.getPendingAllyRequests()));

            for (TeamNotification n : team.getNotifications()) {
                String nPath = path + ".notifications." + n.getId();
                data.set(nPath + ".type", n.getType().name());
                data.set(nPath + ".senderTeamKey", n.getSenderTeamKey());
                // A missing target is stored as an empty string, which loadTeams reads back as
                // null.
                data.set(nPath + ".targetPlayerUuid", n.getTargetPlayerUuid() != null ? n.getTargetPlayerUuid().toString() : "");
                data.set(nPath + ".message", n.getMessage());
                data.set(nPath + ".count", n.getCount());
            }

            for (Map.Entry<String, Location> hEntry : team.getHomes().entrySet()) {
                data.set(path + ".homes." + hEntry.getKey(), hEntry.getValue());
            }
            for (Map.Entry<String, Location> wEntry : team.getWarps().entrySet()) {
                data.set(path + ".warps." + wEntry.getKey(), wEntry.getValue());
            }

            Inventory echest = team.getEnderChest();
            if (echest != null) {
                // Only filled slots are written, keyed by slot index, which loadTeams parses back
                // with Integer.parseInt.
                for (int i = 0; i < echest.getSize(); i++) {
                    ItemStack item = echest.getItem(i);
                    if (item != null && !item.getType().isAir()) {
                        data.set(path + ".enderchest." + i, item);
                    }
                }
            }
        }

        try {
            // The whole file is written on the calling thread each time this method runs. A failed
            // write only prints the stack trace and leaves the in-memory state as it is.
            data.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
