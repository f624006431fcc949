/*
 * Builds every team menu screen and shows it either as a native dialog or as a chest inventory
 * whose buttons gather any typed inputs one chat message at a time. Each open method puts together
 * body lines, optional text inputs and buttons. Each button's lambda calls into TeamManager,
 * TeleportManager or NametagManager when clicked and then usually opens another screen, so moving
 * between screens is a chain of these lambdas. showMultiActionDialog chooses the path. On the
 * chest path a per-player session goes into fallbackMenus, which handleFallbackInventoryClick
 * consumes. If the clicked button needs inputs, a PendingChatPrompt goes into chatPrompts, and
 * handleFallbackChatInput advances it answer by answer before running the action. Both handlers
 * only take effect when they are called with the player's clicks and chat lines, and cleanupPlayer
 * drops a player's entries from both maps.
 */
package dev.dordatia.gui;

import dev.dordatia.manager.NametagManager;
import dev.dordatia.manager.TeamManager;
import dev.dordatia.manager.TeleportManager;
import dev.dordatia.model.Team;
import dev.dordatia.model.TeamNotification;
import dev.dordatia.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TeamDialogGui {
    /**
     * The managers are only used inside button lambdas when they run, not while a screen is being
     * built. Team state read at click time can therefore differ from what the screen showed when
     * it opened.
     */
    private final TeamManager teamManager;
    private final TeleportManager teleportManager;
    private final NametagManager nametagManager;

    public TeamDialogGui(TeamManager teamManager, TeleportManager teleportManager, NametagManager nametagManager) {
        this.teamManager = teamManager;
        this.teleportManager = teleportManager;
        this.nametagManager = nametagManager;
    }

    /**
     * Receives the typed values keyed by GuiInput.key. The chest path passes an empty map when a
     * button does not require inputs or the screen has none, so every action that reads values
     * checks for null or blank before using them.
     */
    @FunctionalInterface
    public interface GuiAction {
        void execute(Map<String, String> inputValues);
    }

    /**
     * The key names the entry the action reads back from the value map. requiredByAllButtons is
     * passed on only to the native dialog bridge; the chat path asks for every input of the screen
     * in list order whenever the clicked button requires inputs.
     */
    public record GuiInput(String key, Component label, boolean requiredByAllButtons) {}
    /**
     * The tooltip may be null, as on the Back buttons. requiresInputs decides whether the chest
     * path collects chat answers before running the action or runs it at once with no values.
     */
    public record GuiButton(Component label, Component tooltip, boolean requiresInputs, GuiAction action) {}

    /**
     * Entry point used by every screen. The columns value is passed on only to the native dialog;
     * the chest layout places one button per slot and ignores it.
     */
    public void showMultiActionDialog(Player player, Component title, List<Component> bodyLines, List<GuiInput> inputs, List<GuiButton> buttons, int columns) {
        // The platform check runs on every call, so each screen is shown through whichever API the
        // running server offers.
        if (PlatformAdapter.hasDialogApi()) {
            PaperDialogBridge.showNativeDialog(player, title, bodyLines, inputs, buttons, columns);
        } else {
            openFallbackChestGui(player, title, bodyLines, inputs, buttons);
        }
    }

    // slotActions maps inventory slot index to its corresponding GuiButton
    public record FallbackSession(Inventory inventory, Map<Integer, GuiButton> slotActions, List<GuiInput> inputs) {}
    
    /**
     * Holds at most one open chest menu per player UUID. Each fallback open replaces the previous
     * entry, and an entry is removed when one of its buttons is clicked or when cleanupPlayer
     * runs. A concurrent map is used because the handlers and screen openers can be called from
     * different threads.
     */
    private final Map<UUID, FallbackSession> fallbackMenus = new ConcurrentHashMap<>();
    
    /**
     * The index points at the input whose answer is awaited next. The collected map is the same
     * mutable HashMap carried from one prompt record to the next, so answers build up across
     * messages until the final action receives all of them.
     */
    public record PendingChatPrompt(List<GuiInput> inputs, int index, Map<String, String> collected,
            GuiAction finalAction) {}
    
    /**
     * Holds at most one chat prompt chain per player. It is filled when a chest button needs
     * inputs and emptied as each answer is read.
     */
    private final Map<UUID, PendingChatPrompt> chatPrompts = new ConcurrentHashMap<>();

    /**
     * The chest layout reserves the top row for an information book and places buttons one per
     * slot from the second row onward. Screens with no button that requires inputs run their
     * actions on click with no chat step.
     */
    private void openFallbackChestGui(Player player, Component title, List<Component> bodyLines, List<GuiInput> inputs, List<GuiButton> buttons) {
        // The row count is ceil((buttons + 9) / 9), clamped to between 2 and 6. For example, 5
        // buttons give (5+17)/9 = 2 rows (18 slots, buttons in 9 to 13), and 10 buttons give 27/9
        // = 3 rows. With 46 or more buttons the count is capped at 6 rows (54 slots), so buttons
        // beyond slot 53 are not placed.
        int rows = Math.min(6, Math.max(2, (buttons.size() + 9 + 8) / 9));
        // The inventory is created with a null holder. Later clicks are matched to this menu by
        // comparing against the stored inventory object rather than by holder.
        Inventory inv = PlatformAdapter.createInventory(null, rows * 9, title);
        
        // 1. Add bodyLines as a Book info display item in slot 4
        ItemStack infoBook = new ItemStack(Material.BOOK);
        // getItemMeta can return null, and in that case the book is placed without a name or lore.
        ItemMeta bookMeta = infoBook.getItemMeta();
        if (bookMeta != null) {
            // The body lines go onto the book as its description under a fixed heading, because a
            // chest inventory has no other place for free text.
            PlatformAdapter.setItemDisplay(bookMeta, 
                    Component.text("♥ DordaTia Overview", NamedTextColor.AQUA, TextDecoration.BOLD), 
                    bodyLines);
            infoBook.setItemMeta(bookMeta);
        }
        // Slot 4 is the middle of the nine-slot top row.
        inv.setItem(4, infoBook);

        // 2. Add Buttons to row 2 onwards (slots 9 and beyond)
        Map<Integer, GuiButton> slotMap = new HashMap<>();
        // Buttons start at slot 9 so that the first row holds only the book.
        int slot = 9;
        for (GuiButton btn : buttons) {
            // The break stops placement once the inventory is full, so any remaining buttons get
            // no slot and cannot be clicked.
            if (slot >= inv.getSize()) break;
            ItemStack icon = new ItemStack(Material.PAPER);
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                // A null tooltip is passed on as null lore, so that button shows only its label.
                PlatformAdapter.setItemDisplay(meta, btn.label(), btn.tooltip() != null ? List.of(btn.tooltip()) : null);
                icon.setItemMeta(meta);
            }
            inv.setItem(slot, icon);
            // The slot-to-button map is the only link between a clicked slot and the action it
            // runs.
            slotMap.put(slot, btn);
            slot++;
        }

        // The session is stored before the inventory opens, so the click handler can find it for
        // the first click. It also replaces any older session this player still had.
        fallbackMenus.put(player.getUniqueId(), new FallbackSession(inv, slotMap, inputs));
        player.openInventory(inv);
    }

    /**
     * Returns true when the click belongs to this player's current fallback menu and false
     * otherwise. A false result leaves the click to other code.
     */
    public boolean handleFallbackInventoryClick(Player player, Inventory clickedInv, int rawSlot) {
        FallbackSession session = fallbackMenus.get(player.getUniqueId());
        // The inventory equality check makes a click in any other inventory fall through, even
        // when the player still has a stored session.
        if (session == null || !session.inventory().equals(clickedInv)) return false;
        
        GuiButton btn = session.slotActions().get(rawSlot);
        if (btn == null) return true; // Click on empty slot is still handled by this menu
        
        // The menu is closed and the session removed before the action runs. A screen opened by
        // the action therefore registers its own fresh session, and this removal does not wipe it
        // out afterwards.
        player.closeInventory();
        fallbackMenus.remove(player.getUniqueId());
        
        // A button that requires inputs still runs at once when the screen has no inputs, because
        // there would be nothing to ask for.
        if (btn.requiresInputs() && !session.inputs().isEmpty()) {
            // Trigger sequential chat-prompt inputs
            PendingChatPrompt prompt = new PendingChatPrompt(session.inputs(), 0, new HashMap<>(), btn.action());
            // The prompt is stored before the first question is sent, so an answer that arrives
            // right away is matched to it.
            chatPrompts.put(player.getUniqueId(), prompt);
            // Questions always start at index 0 and follow the screen's input order. For example,
            // the customize screen asks for display name, then colour 1, then colour 2.
            GuiInput first = session.inputs().get(0);
            player.sendMessage(Component.text("[DordaTia] Enter ", NamedTextColor.GOLD)
                    .append(first.label())
                    .append(Component.text(" in chat (or type 'cancel'):", NamedTextColor.YELLOW)));
        } else {
            // Execute immediately
            btn.action().execute(Collections.emptyMap());
        }
        // A click on a button slot always counts as handled, whether the action ran or a prompt
        // started.
        return true;
    }

    /**
     * Returns true when the message was consumed as an answer or as a cancel. The entry is removed
     * up front, so an answer is never read twice, and the chain only continues if a new record is
     * put back.
     */
    public boolean handleFallbackChatInput(Player player, String message) {
        PendingChatPrompt prompt = chatPrompts.remove(player.getUniqueId());
        if (prompt == null) return false;
        
        // "cancel" is matched ignoring case. Because the prompt was already removed, this ends the
        // chain and drops the collected answers, so the literal word cancel cannot be entered as a
        // value.
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(Component.text("Action cancelled.", NamedTextColor.RED));
            return true;
        }
        
        GuiInput currentInput = prompt.inputs().get(prompt.index());
        // The answer is stored trimmed. A message of only spaces becomes "", which the customize
        // action's isBlank checks treat as "keep the current value".
        prompt.collected().put(currentInput.key(), message.trim());
        
        // For example, with three inputs, the answers at index 0 and index 1 each put a new record
        // pointing at the next input. The answer at index 2 makes nextIndex equal to the size, 3,
        // so the action runs.
        int nextIndex = prompt.index() + 1;
        if (nextIndex < prompt.inputs().size()) {
            // Prompt for next input
            chatPrompts.put(player.getUniqueId(), new PendingChatPrompt(prompt.inputs(), nextIndex, prompt.collected(), prompt.finalAction()));
            GuiInput next = prompt.inputs().get(nextIndex);
            player.sendMessage(Component.text("[DordaTia] Enter ", NamedTextColor.GOLD)
                    .append(next.label())
                    .append(Component.text(" in chat (or type 'cancel'):", NamedTextColor.YELLOW)));
        } else {
            // Run the action on the player's scheduler
            PlatformAdapter.runOnPlayer(teamManager.getPlugin(), player, () -> prompt.finalAction().execute(prompt.collected()));
        }
        // A non-cancel answer always counts as handled, whether it asked the next question or ran
        // the action.
        return true;
    }

    /**
     * Drops any open chest session and any unfinished prompt chain for the UUID, and the answers
     * collected so far are lost. It does nothing when the player has neither.
     */
    public void cleanupPlayer(UUID uuid) {
        fallbackMenus.remove(uuid);
        chatPrompts.remove(uuid);
    }

    // --- Core Menu Screens ---

    public void openMainMenu(Player player) {
        // Routes by current membership, so every Back button that leads here lands on the correct
        // screen even after the player joined or left a team.
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            openNoTeamDialog(player);
        } else {
            openTeamDashboardDialog(player, team);
        }
    }

    /**
     * Screen for players without a team. Its only input is the team name, which is used only by
     * the Create button; every other button runs without asking for it.
     */
    private void openNoTeamDialog(Player player) {
        List<Component> body = List.of(
                Component.text("You are currently fighting solo.", NamedTextColor.GRAY),
                Component.text("Create a team below, apply to a team in Team List, or view the KDA Leaderboard.", NamedTextColor.YELLOW)
        );

        // The input is marked required, and the Create button requires inputs, so on the chat path
        // the player is asked for the name before creation runs.
        GuiInput nameInput = new GuiInput("team_name", Component.text("New Team Name (3-12 chars)"), true);
        List<GuiInput> inputs = List.of(nameInput);

        List<GuiButton> actions = new ArrayList<>();
        // The checks run in order: name format, name taken, cooldown, then creation. The cooldown
        // call is reached only after both name checks pass, so a rejected name returns before any
        // cooldown is involved.
        actions.add(new GuiButton(Component.text("Create Team", NamedTextColor.GREEN), Component.text("Create a new team"), true, values -> {
            String rawName = values.get("team_name");
            // The name must be 3 to 12 ASCII letters or digits. For example, "Red1" passes, while
            // "ab" (too short) and "Red_1" (underscore) fail, and so does a null value from an
            // empty map.
            if (rawName == null || !rawName.matches("^[a-zA-Z0-9]{3,12}$")) {
                player.sendMessage(Component.text("Team name must be 3-12 alphanumeric characters!", NamedTextColor.RED));
                return;
            }
            if (teamManager.getTeamByName(rawName) != null) {
                player.sendMessage(Component.text("That team name is already taken!", NamedTextColor.RED));
                return;
            }
            // A false result ends the action without a message here; any message to the player is
            // left to checkAndApplyActionCooldown.
            if (!teamManager.checkAndApplyActionCooldown(player, "team_create", teamManager.getTeamCreateCooldownSeconds(), "Team Creation")) {
                return;
            }
            Team created = teamManager.createTeam(rawName, player.getUniqueId());
            // Null when the player joined a team while this menu or prompt stayed open.
            if (created == null) {
                player.sendMessage(Component.text("You are already in a team!", NamedTextColor.RED));
                return;
            }
            player.sendMessage(Component.text("Team " + created.getName() + " created!", NamedTextColor.GREEN));
            openTeamDashboardDialog(player, created);
        }));

        // Invites are counted when the screen is built, so the number in the label can be out of
        // date by the time the button is clicked.
        List<Team> invites = teamManager.getInvitedTeams(player.getUniqueId());
        actions.add(new GuiButton(Component.text("Pending Invites (" + invites.size() + ")", NamedTextColor.AQUA), Component.text("View team invitations"), false, v -> openInvitesDialog(player)));

        // The TPA button is only present if the feature is enabled when the screen is built.
        if (teamManager.isTpaEnabled()) {
            actions.add(new GuiButton(Component.text("Player TPA", NamedTextColor.LIGHT_PURPLE), Component.text("Send, accept, deny, or cancel teleport requests"), false, v -> openTpaDialog(player)));
        }
        actions.add(new GuiButton(Component.text("Team List & Apply", NamedTextColor.BLUE), Component.text("Browse teams and submit join applications"), false, v -> openTeamListDialog(player)));
        actions.add(new GuiButton(Component.text("KDA Leaderboard", NamedTextColor.GOLD), Component.text("View top KDA teams"), false, v -> openLeaderboardDialog(player)));

        showMultiActionDialog(player, Component.text("DordaTia - Solo Menu", NamedTextColor.GOLD, TextDecoration.BOLD), body, inputs, actions, 2);
    }

    /**
     * Team members' main screen. isLeader is fixed when the screen is built, so the leader-only
     * buttons appear or not based on leadership at that moment.
     */
    public void openTeamDashboardDialog(Player player, Team team) {
        boolean isLeader = team.getLeader().equals(player.getUniqueId());

        // For example, with 3 members and a limit of 5 this shows "3/5"; with the limit disabled
        // it shows just "3".
        String memberCap = teamManager.isMaxTeamSizeEnabled() ? 
                team.getMembers().size() + "/" + teamManager.getMaxTeamSizeLimit() : String.valueOf(team.getMembers().size());
        
        List<Component> body = new ArrayList<>();
        // The preview puts the team's formatted bracket tag in front of the viewer's name.
        body.add(Component.text("Tag Preview: ", NamedTextColor.GRAY).append(team.getFormattedBracketTag()).append(Component.space()).append(Component.text(player.getName(), NamedTextColor.WHITE)));
        body.add(Component.text("Kills: ", NamedTextColor.GRAY).append(Component.text(team.getKills(), NamedTextColor.GREEN))
                .append(Component.text(" | Deaths: ", NamedTextColor.GRAY)).append(Component.text(team.getDeaths(), NamedTextColor.RED))
                .append(Component.text(" | KDA: ", NamedTextColor.GRAY)).append(Component.text(team.getKda(), NamedTextColor.GOLD)));
        
        body.add(Component.text("Roster (" + memberCap + "):", NamedTextColor.YELLOW));
        // Lists every member by UUID. A name the server does not know shows as "Unknown", and the
        // online badge reflects the moment the screen was built.
        for (UUID memberId : team.getMembers()) {
            OfflinePlayer off = Bukkit.getOfflinePlayer(memberId);
            String mName = off.getName() != null ? off.getName() : "Unknown";
            boolean online = off.isOnline();
            
            // The leader is marked with a star, and every other member gets a bullet.
            String rolePrefix = team.getLeader().equals(memberId) ? " ★ " : " • ";
            Component statusBadge = online ? Component.text(" [ONLINE]", NamedTextColor.GREEN) : Component.text(" [OFFLINE]", NamedTextColor.DARK_GRAY);
            body.add(Component.text(rolePrefix, NamedTextColor.GOLD).append(Component.text(mName, online ? NamedTextColor.WHITE : NamedTextColor.GRAY)).append(statusBadge));
        }

        List<GuiButton> actions = new ArrayList<>();

        // The button opens the team's ender chest inventory object directly, so everyone who opens
        // it works on the same contents.
        if (teamManager.isEnderChestEnabled()) {
            actions.add(new GuiButton(Component.text("Team Enderchest", NamedTextColor.LIGHT_PURPLE), Component.text("Open shared team storage"), false, v -> {
                player.openInventory(team.getEnderChest());
            }));
        }

        // One button covers both features, and openHomesAndWarpsTab then lists homes and warps
        // separately according to which of them is enabled.
        if (teamManager.isHomesEnabled() || teamManager.isWarpsEnabled()) {
            actions.add(new GuiButton(Component.text("Homes & Warps", NamedTextColor.AQUA), Component.text("Teleport to or manage team Homes and Warps"), false, v -> openHomesAndWarpsTab(player, team, false)));
        }
        if (teamManager.isTpaEnabled()) {
            actions.add(new GuiButton(Component.text("Player TPA", NamedTextColor.GREEN), Component.text("Teleport to teammates or other players"), false, v -> openTpaDialog(player)));
            
        }

        // Only the tooltip changes for operators; the button opens the same team list for
        // everyone, and that screen adds the operator controls.
        actions.add(new GuiButton(Component.text("Team List", NamedTextColor.BLUE), Component.text(player.isOp() ? "Browse and OP-Edit any server team" : "Browse all teams on the server"), false, v -> openTeamListDialog(player)));
        actions.add(new GuiButton(Component.text("Leaderboard & Diplomacy", NamedTextColor.GOLD), Component.text("View KDA rankings and manage Allies/Enemies"), false, v -> openLeaderboardDialog(player)));
        
        // The count is taken when the screen is built, in the same way as the invite count.
        int notifCount = team.getNotifications().size();
        actions.add(new GuiButton(Component.text("Notifications (" + notifCount + ")", NamedTextColor.YELLOW), Component.text("View Applications, Ally requests, Ownership transfers, and Alerts"), false, v -> openNotificationsDialog(player, team)));

        // These two buttons are added only for the leader. Both screens are opened with the
        // operator override off, so cooldowns apply there.
        if (isLeader) {
            actions.add(new GuiButton(Component.text("Customize Team Display", NamedTextColor.GREEN), Component.text("Edit MiniMessage gradient colors, tag text, and styles"), false, v -> openCustomizeDialog(player, team, false)));
            actions.add(new GuiButton(Component.text("Manage Roster & Transfer", NamedTextColor.DARK_AQUA), Component.text("Invite (Online/Offline), Kick, Friendly Fire, or Transfer Ownership"), false, v -> openLeaderRosterDialog(player, team, false)));
        }

        // Leaving always goes through a confirmation screen. The tooltip only changes its wording
        // for the leader.
        actions.add(new GuiButton(Component.text("Leave Team", NamedTextColor.RED), Component.text(isLeader ? "Opens confirmation to leave and transfer leadership" : "Opens confirmation to leave your team"), false, v -> openLeaveConfirmDialog(player, team)));
        if (isLeader) {
            actions.add(new GuiButton(Component.text("Disband Team", NamedTextColor.DARK_RED), Component.text("Opens confirmation to permanently disband team"), false, v -> openDisbandConfirmDialog(player, team)));
        }

        // The dashboard has no inputs, so on the chest path every button runs as soon as it is
        // clicked.
        showMultiActionDialog(player, Component.text("Team Dashboard - ", NamedTextColor.GOLD, TextDecoration.BOLD).append(team.getFormattedBracketTag()), body, List.of(), actions, 2);
    }




    // --- Confirmation Dialogs ---

    private void openLeaveConfirmDialog(Player player, Team team) {
        // The whole leave is delegated to teamManager.handlePlayerLeave. This screen only chooses
        // which warning to show, based on leadership and member count at build time.
        boolean isLeader = team.getLeader().equals(player.getUniqueId());
        List<Component> body = new ArrayList<>();
        body.add(Component.text("Are you sure you want to leave ", NamedTextColor.YELLOW).append(team.getFormattedBracketTag()).append(Component.text("?", NamedTextColor.YELLOW)));
        
        if (isLeader) {
            // A leader who is the only member, for example with a member count of 1, gets the
            // disband warning instead of the leadership-transfer note.
            if (team.getMembers().size() <= 1) {
                body.add(Component.text("WARNING: You are the only member! Leaving will permanently DISBAND the team.", NamedTextColor.RED, TextDecoration.BOLD));
            } else {
                body.add(Component.text("NOTE: Because you are the Leader, leadership will be randomly transferred to another team member.", NamedTextColor.GOLD));
            }
        }

        GuiButton confirmBtn = new GuiButton(Component.text("Confirm Leave Team", NamedTextColor.RED), Component.text("Click to confirm leaving the team"), false, v -> {
            teamManager.handlePlayerLeave(player, team);
        });
        // Cancel returns to the dashboard with the Team object captured when the screen was built.
        GuiButton cancelBtn = new GuiButton(Component.text("Cancel (Stay in Team)", NamedTextColor.GREEN), Component.text("Return to Team Dashboard"), false, v -> openTeamDashboardDialog(player, team));

        showMultiActionDialog(player, Component.text("Confirm Leave Team", NamedTextColor.RED, TextDecoration.BOLD), body, List.of(), List.of(confirmBtn, cancelBtn), 2);
    }

    /**
     * The leader check happens only when the screen opens. A non-leader gets no screen and no
     * message, and the confirm button itself does not check again.
     */
    private void openDisbandConfirmDialog(Player player, Team team) {
        if (!team.getLeader().equals(player.getUniqueId())) return;

        List<Component> body = List.of(
                Component.text("Are you sure you want to permanently DISBAND ", NamedTextColor.RED).append(team.getFormattedBracketTag()).append(Component.text("?", NamedTextColor.RED)),
                Component.text("• All Homes, Warps, Allies, and KDA stats will be deleted.", NamedTextColor.GRAY),
                Component.text("• All items in the Team Enderchest will be split evenly among online members.", NamedTextColor.GOLD)
        );

        // After the team is disbanded no screen is reopened; the player only gets the chat
        // message.
        GuiButton confirmBtn = new GuiButton(Component.text("Confirm Disband Team", NamedTextColor.DARK_RED), Component.text("Permanently delete this team"), false, v -> {
            teamManager.disbandTeam(team);
            player.sendMessage(Component.text("Your team has been permanently disbanded.", NamedTextColor.RED));
        });
        GuiButton cancelBtn = new GuiButton(Component.text("Cancel (Keep Team)", NamedTextColor.GREEN), Component.text("Return to Team Dashboard"), false, v -> openTeamDashboardDialog(player, team));

        showMultiActionDialog(player, Component.text("Confirm Disband Team", NamedTextColor.DARK_RED, TextDecoration.BOLD), body, List.of(), List.of(confirmBtn, cancelBtn), 2);
    }

    /**
     * The incoming and outgoing requests are read once while the screen is built, and the Accept,
     * Deny and Cancel buttons exist only if a request was found then.
     */
    private void openTpaDialog(Player player) {
        TeleportManager.TpaRequest incoming = teleportManager.getValidIncomingRequest(player.getUniqueId());
        TeleportManager.TpaRequest outgoing = teleportManager.getValidOutgoingRequest(player.getUniqueId());

        List<Component> body = new ArrayList<>();
        // Shows the configured cooldown and warmup seconds for teammate and non-teammate requests
        // so the player knows the delay before sending.
        body.add(Component.text("Teammate TPA: " + teamManager.getTeammateTpaCooldownSeconds() + "s Cooldown | " + teamManager.getTeammateTpaWarmupSeconds() + "s Buffer", NamedTextColor.GREEN));
        body.add(Component.text("Non-Team TPA: " + teamManager.getNonTeammateTpaCooldownSeconds() + "s Cooldown | " + teamManager.getNonTeammateTpaWarmupSeconds() + "s Buffer", NamedTextColor.YELLOW));

        if (incoming != null) {
            body.add(Component.text("Incoming Request from: " + incoming.senderName(), NamedTextColor.AQUA, TextDecoration.BOLD));
        }
        if (outgoing != null) {
            body.add(Component.text("Sent Request to: " + outgoing.targetName() + " (Pending)", NamedTextColor.GOLD));
        }

        // A single input holds the target name, and only the Send button reads it.
        List<GuiInput> inputs = List.of(new GuiInput("tpa_target", Component.text("Online Player Username to TPA"), true));
        List<GuiButton> actions = new ArrayList<>();

        // Bukkit.getPlayerExact matches the whole name rather than a prefix, so a partial name
        // finds no player and gets the not-online message.
        actions.add(new GuiButton(Component.text("Send TPA Request", NamedTextColor.GREEN), Component.text("Sends a teleport request to the player typed above"), true, values -> {
            String targetName = values.get("tpa_target");
            Player target = targetName != null ? Bukkit.getPlayerExact(targetName) : null;
            if (target == null || !target.isOnline()) {
                player.sendMessage(Component.text("Player '" + targetName + "' is not online!", NamedTextColor.RED));
                return;
            }
            teleportManager.sendTpaRequest(player, target);
        }));

        if (incoming != null) {
            // Accept does not reopen the menu afterward, while Deny and Cancel reopen it so the
            // player sees the updated request state.
            actions.add(new GuiButton(Component.text("Accept TPA (" + incoming.senderName() + ")", NamedTextColor.AQUA), Component.text("Alias: /tpaaccept or /tpyes"), false, v -> {
                teleportManager.acceptTpaRequest(player);
            }));
            actions.add(new GuiButton(Component.text("Deny TPA (" + incoming.senderName() + ")", NamedTextColor.RED), Component.text("Alias: /tpadeny or /tpno"), false, v -> {
                teleportManager.denyTpaRequest(player);
                openTpaDialog(player);
            }));
        }
        if (outgoing != null) {
            actions.add(new GuiButton(Component.text("Cancel Sent TPA (" + outgoing.targetName() + ")", NamedTextColor.GOLD), Component.text("Alias: /tpacancel"), false, v -> {
                teleportManager.cancelSentTpaRequest(player);
                openTpaDialog(player);
            }));
        }
        // Back goes through openMainMenu, which picks the solo or team screen from current
        // membership.
        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> openMainMenu(player)));

        showMultiActionDialog(player, Component.text("Player TPA Menu", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD), body, inputs, actions, 2);
    }

    /**
     * Used by the leader from the dashboard and by operators from the operator editor.
     * isOpOverride skips the customization cooldown and sends Back to the operator editor instead
     * of the dashboard.
     */
    private void openCustomizeDialog(Player player, Team team, boolean isOpOverride) {
        List<Component> body = List.of(
                Component.text("Live Overhead Preview: ", NamedTextColor.GRAY).append(team.getFormattedBracketTag()).append(Component.space()).append(Component.text(player.getName(), NamedTextColor.WHITE)),
                Component.text("Colors: " + team.getColor1() + " -> " + team.getColor2() + " | Bold: " + team.isBold() + " | Italic: " + team.isItalic() + " | Strike: " + team.isStrikethrough(), NamedTextColor.YELLOW),
                Component.text("Use color names (white, aqua, gold, red) or hex (#ff5555). Glitch text is disabled.", NamedTextColor.GRAY)
        );

        // All three inputs are optional: a blank answer leaves that field unchanged. The current
        // display name is written into the label so the player can see it while typing.
        GuiInput displayInput = new GuiInput("display_name", Component.text("Display Tag (Max 12 chars, currently: " + team.getDisplayName() + ")"), false);
        GuiInput color1Input = new GuiInput("color_1", Component.text("Gradient Color 1 (default: white)"), false);
        GuiInput color2Input = new GuiInput("color_2", Component.text("Gradient Color 2 (default: white)"), false);
        List<GuiInput> inputs = List.of(displayInput, color1Input, color2Input);

        List<GuiButton> actions = new ArrayList<>();

        // The cooldown call comes before any validation, so it runs even when an input is rejected
        // further down.
        actions.add(new GuiButton(Component.text("Apply Text & Gradient", NamedTextColor.GREEN), Component.text("Save tag text and gradient colors"), true, values -> {
            if (!isOpOverride && !teamManager.checkAndApplyActionCooldown(player, "customize", teamManager.getCustomizationCooldownSeconds(), "Team Customization")) {
                return;
            }
            
            String rawDisplay = values.get("display_name");
            String stripped = null;
            if (rawDisplay != null && !rawDisplay.isBlank()) {
                // MiniMessage tags are removed before the length check and before storing. For
                // example, "<red>Hi</red>" becomes "Hi", which is 2 characters, and only the plain
                // text is kept.
                stripped = MiniMessage.miniMessage().stripTags(rawDisplay.trim());
                // A value that contains nothing but tags, such as "<bold></bold>", strips to ""
                // and is rejected. A value over 12 plain characters is rejected as well.
                if (stripped.isEmpty() || stripped.length() > 12) {
                    player.sendMessage(Component.text("Display name must be 1 to 12 plain characters!", NamedTextColor.RED));
                    return;
                }
            }

            String c1 = values.get("color_1");
            if (c1 != null && !c1.isBlank()) {
                // The colour is checked as typed, while the stored value is trimmed and lowercased
                // further down.
                if (!teamManager.isValidColorInput(c1)) {
                    player.sendMessage(Component.text("Invalid Color 1! Use a color name or hex (#00ffff).", NamedTextColor.RED));
                    return;
                }
            }

            String c2 = values.get("color_2");
            if (c2 != null && !c2.isBlank()) {
                if (!teamManager.isValidColorInput(c2)) {
                    player.sendMessage(Component.text("Invalid Color 2! Use a color name or hex (#ffaa00).", NamedTextColor.RED));
                    return;
                }
            }

            // Fields are set only once all of them passed, so a refused apply changes nothing.
            if (stripped != null) team.setDisplayName(stripped);
            // For example, "Gold" is stored as "gold" and "#FF5555" as "#ff5555", so the stored
            // colours always use the same case.
            if (c1 != null && !c1.isBlank()) team.setColor1(c1.trim().toLowerCase());
            if (c2 != null && !c2.isBlank()) team.setColor2(c2.trim().toLowerCase());

            // The teams are saved before the nametags are refreshed, so the displayed tag matches
            // what is persisted.
            teamManager.saveTeams();
            nametagManager.updateTeamDisplays(team);
            player.sendMessage(Component.text("Updated team customization!", NamedTextColor.GREEN));
            // Reopening with the same override flag rebuilds the preview and the toggle labels
            // from the new values.
            openCustomizeDialog(player, team, isOpOverride);
        }));


        // Reset runs with no cooldown. It restores white colours and turns off all three styles,
        // but leaves the display name as it is.
        actions.add(new GuiButton(Component.text("Reset to Full White", NamedTextColor.WHITE), Component.text("Reset colors and formatting to default white"), false, v -> {
            team.setColor1("white");
            team.setColor2("white");
            team.setBold(false);
            team.setItalic(false);
            team.setStrikethrough(false);
            teamManager.saveTeams();
            nametagManager.updateTeamDisplays(team);
            openCustomizeDialog(player, team, isOpOverride);
        }));

        // The ON/OFF label shows the state when the screen was built. Each click flips the team's
        // current value and rebuilds the screen, so the label is refreshed.
        actions.add(new GuiButton(Component.text("Toggle Bold (" + (team.isBold() ? "ON" : "OFF") + ")", NamedTextColor.GOLD), null, false, v -> {
            team.setBold(!team.isBold());
            teamManager.saveTeams();
            nametagManager.updateTeamDisplays(team);
            openCustomizeDialog(player, team, isOpOverride);
        }));

        actions.add(new GuiButton(Component.text("Toggle Italic (" + (team.isItalic() ? "ON" : "OFF") + ")", NamedTextColor.AQUA), null, false, v -> {
            team.setItalic(!team.isItalic());
            teamManager.saveTeams();
            nametagManager.updateTeamDisplays(team);
            openCustomizeDialog(player, team, isOpOverride);
        }));

        actions.add(new GuiButton(Component.text("Toggle Strikethrough (" + (team.isStrikethrough() ? "ON" : "OFF") + ")", NamedTextColor.LIGHT_PURPLE), null, false, v -> {
            team.setStrikethrough(!team.isStrikethrough());
            teamManager.saveTeams();
            nametagManager.updateTeamDisplays(team);
            openCustomizeDialog(player, team, isOpOverride);
        }));

        // Back follows the same override flag that opened this screen, so operators return to the
        // operator editor.
        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> {
            if (isOpOverride) openOpTeamEditDialog(player, team);
            else openTeamDashboardDialog(player, team);
        }));

        showMultiActionDialog(player, Component.text("Customize Team Display", NamedTextColor.GREEN, TextDecoration.BOLD), body, inputs, actions, 2);
    }

    /**
     * One shared input holds the target player name for Invite, Kick and Ownership Transfer. With
     * isOpOverride set, the invite cooldown is skipped and an ownership transfer takes effect
     * immediately.
     */
    private void openLeaderRosterDialog(Player player, Team team, boolean isOpOverride) {
        Component ffStatus = team.isFriendlyFire() ? Component.text("ENABLED", NamedTextColor.RED) : Component.text("DISABLED", NamedTextColor.GREEN);
        List<Component> body = List.of(
                Component.text("Friendly Fire: ", NamedTextColor.GRAY).append(ffStatus),
                Component.text("Enter a player name below (auto-detects Online & Offline players).", NamedTextColor.YELLOW)
        );

        GuiInput targetInput = new GuiInput("target_player", Component.text("Player Username (Online or Offline)"), true);
        List<GuiInput> inputs = List.of(targetInput);
        List<GuiButton> actions = new ArrayList<>();

        // Capacity is checked first, then the cooldown, then the name, so a full team is rejected
        // before any cooldown call.
        actions.add(new GuiButton(Component.text("Invite Player", NamedTextColor.GREEN), Component.text("Works for both Online and Offline players"), true, values -> {
            if (!teamManager.canAddMoreMembers(team)) {
                player.sendMessage(Component.text("Team is at max capacity!", NamedTextColor.RED));
                return;
            }
            if (!isOpOverride && !teamManager.checkAndApplyActionCooldown(player, "team_invite", teamManager.getTeamInviteCooldownSeconds(), "Team Invite")) {
                return;
            }
            String targetName = values.get("target_player");
            // Offline players are resolved too. A null result is reported as a player who has
            // never joined the server.
            PlatformAdapter.ResolvedPlayer resolved = PlatformAdapter.resolvePlayer(targetName);
            if (resolved == null) {
                player.sendMessage(Component.text("Player '" + targetName + "' has never joined this server!", NamedTextColor.RED));
                return;
            }
            // Anyone already in a team is refused, because a player may only belong to one team.
            if (teamManager.getTeamByPlayer(resolved.uuid()) != null) {
                player.sendMessage(Component.text(resolved.name() + " is already in a team!", NamedTextColor.RED));
                return;
            }
            // The invite is saved right away, which keeps an invite to an offline player across
            // restarts.
            team.getPendingInvites().add(resolved.uuid());
            teamManager.saveTeams();
            // A chat notice is sent only when the resolved entry is online and carries a player
            // object; otherwise the inviter is told the invite was stored for an offline player.
            if (resolved.online() && resolved.onlinePlayer() != null) {
                player.sendMessage(Component.text("Invited " + resolved.name() + " [ONLINE]!", NamedTextColor.GREEN));
                resolved.onlinePlayer().sendMessage(Component.text("You were invited to join " + team.getName() + "! Type /team to accept.", NamedTextColor.AQUA));
            } else {
                player.sendMessage(Component.text("Invited " + resolved.name() + " [OFFLINE]! Saved across restarts.", NamedTextColor.GREEN));
            }
        }));

        // Kick has no cooldown. It refuses names that cannot be resolved, players who are not
        // members, and the leader, then reopens the screen with the same override flag.
        actions.add(new GuiButton(Component.text("Kick Member", NamedTextColor.RED), Component.text("Kick an Online or Offline team member"), true, values -> {
            String targetName = values.get("target_player");
            PlatformAdapter.ResolvedPlayer resolved = PlatformAdapter.resolvePlayer(targetName);
            if (resolved == null || !team.getMembers().contains(resolved.uuid()) || team.getLeader().equals(resolved.uuid())) {
                player.sendMessage(Component.text("Cannot kick that player!", NamedTextColor.RED));
                return;
            }
            teamManager.removeMember(team, resolved.uuid());
            player.sendMessage(Component.text("Kicked " + resolved.name() + " (" + (resolved.online() ? "ONLINE" : "OFFLINE") + ") from the team.", NamedTextColor.YELLOW));
            openLeaderRosterDialog(player, team, isOpOverride);
        }));

        // Under the operator override, leadership changes at once and the operator returns to the
        // operator editor. Otherwise a cooldown applies and a notification is pushed whose target
        // UUID is the chosen member.
        actions.add(new GuiButton(Component.text("Request Ownership Transfer", NamedTextColor.GOLD), Component.text("Sends a stacked notification to an Online or Offline member"), true, values -> {
            String targetName = values.get("target_player");
            PlatformAdapter.ResolvedPlayer resolved = PlatformAdapter.resolvePlayer(targetName);
            if (resolved == null || !team.getMembers().contains(resolved.uuid()) || team.getLeader().equals(resolved.uuid())) {
                player.sendMessage(Component.text("Target must be an existing member of your team!", NamedTextColor.RED));
                return;
            }
            if (isOpOverride) {
                team.setLeader(resolved.uuid());
                teamManager.saveTeams();
                player.sendMessage(Component.text("[OP] Force-transferred leadership to " + resolved.name() + "!", NamedTextColor.GREEN));
                openOpTeamEditDialog(player, team);
                return;
            }
            if (!teamManager.checkAndApplyActionCooldown(player, "leader_transfer", teamManager.getLeaderTransferCooldownSeconds(), "Leadership Transfer")) {
                return;
            }
            // The target UUID is what openNotificationsDialog compares against the viewer, so the
            // Accept Team Leadership button appears only for that member.
            teamManager.pushNotification(team, TeamNotification.Type.OWNERSHIP_TRANSFER, team.getKey(), resolved.uuid(), player.getName() + " offered Team Leadership to " + resolved.name() + "!");
            player.sendMessage(Component.text("Sent Ownership Transfer Request to " + resolved.name() + " (" + (resolved.online() ? "ONLINE" : "OFFLINE") + ")!", NamedTextColor.GREEN));
        }));

        // The toggle flips friendly fire for the whole team with no cooldown, saves, and reopens
        // the screen so the status line updates.
        actions.add(new GuiButton(Component.text("Toggle Friendly Fire", NamedTextColor.LIGHT_PURPLE), null, false, v -> {
            team.setFriendlyFire(!team.isFriendlyFire());
            teamManager.saveTeams();
            openLeaderRosterDialog(player, team, isOpOverride);
        }));

        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> {
            if (isOpOverride) openOpTeamEditDialog(player, team);
            else openTeamDashboardDialog(player, team);
        }));

        showMultiActionDialog(player, Component.text("Roster & Ownership Management", NamedTextColor.DARK_AQUA, TextDecoration.BOLD), body, inputs, actions, 2);
    }

    /**
     * Anyone who can open this screen can teleport with it. Setting and deleting are offered only
     * when canManage holds, meaning the viewer is the leader at build time or is on the operator
     * path.
     */
    private void openHomesAndWarpsTab(Player player, Team team, boolean isOpOverride) {
        boolean canManage = isOpOverride || team.getLeader().equals(player.getUniqueId());
        List<Component> body = List.of(
                Component.text("Homes: " + team.getHomes().size() + "/" + teamManager.getMaxHomesLimit() + " | Warps: " + team.getWarps().size() + "/" + teamManager.getMaxWarpsLimit(), NamedTextColor.GRAY)
        );

        List<GuiButton> actions = new ArrayList<>();

        // One teleport button per stored home. Each button uses the Location captured when the
        // screen was built, not one looked up again at click time.
        if (teamManager.isHomesEnabled()) {
            for (Map.Entry<String, Location> entry : team.getHomes().entrySet()) {
                final String hName = entry.getKey();
                final Location loc = entry.getValue();
                actions.add(new GuiButton(Component.text("Home: " + hName, NamedTextColor.AQUA), Component.text("Teleport to Home '" + hName + "'"), false, v -> {
                    teleportManager.teleport(player, loc, "Home '" + hName + "'");
                }));
            }
        }

        if (teamManager.isWarpsEnabled()) {
            for (Map.Entry<String, Location> entry : team.getWarps().entrySet()) {
                final String wName = entry.getKey();
                final Location loc = entry.getValue();
                actions.add(new GuiButton(Component.text("Warp: " + wName, NamedTextColor.DARK_AQUA), Component.text("Teleport to Warp '" + wName + "'"), false, v -> {
                    teleportManager.teleport(player, loc, "Warp '" + wName + "'");
                }));
            }
        }

        // Non-managers get no inputs, so on the chest path their teleport buttons run at once.
        List<GuiInput> inputs = new ArrayList<>();
        if (canManage) {
            // The single name input is shared by all four set and delete buttons.
            inputs.add(new GuiInput("loc_name", Component.text("Home or Warp Name (1-12 chars)"), true));
            if (teamManager.isHomesEnabled()) {
                actions.add(new GuiButton(Component.text("Set Home Here", NamedTextColor.GREEN), null, true, values -> {
                    // All four buttons share the "loc_mod" cooldown key, so setting a home also
                    // delays deleting a warp.
                    if (!isOpOverride && !teamManager.checkAndApplyActionCooldown(player, "loc_mod", teamManager.getLocationModifyCooldownSeconds(), "Home/Warp Modification")) return;
                    modifyLocation(player, team, values.get("loc_name"), true, false);
                    // The screen is reopened whether or not the change succeeded, so the button
                    // list and counts are rebuilt.
                    openHomesAndWarpsTab(player, team, isOpOverride);
                }));
                actions.add(new GuiButton(Component.text("Delete Home", NamedTextColor.RED), null, true, values -> {
                    if (!isOpOverride && !teamManager.checkAndApplyActionCooldown(player, "loc_mod", teamManager.getLocationModifyCooldownSeconds(), "Home/Warp Modification")) return;
                    modifyLocation(player, team, values.get("loc_name"), true, true);
                    openHomesAndWarpsTab(player, team, isOpOverride);
                }));
            }
            if (teamManager.isWarpsEnabled()) {
                actions.add(new GuiButton(Component.text("Set Warp Here", NamedTextColor.GREEN), null, true, values -> {
                    if (!isOpOverride && !teamManager.checkAndApplyActionCooldown(player, "loc_mod", teamManager.getLocationModifyCooldownSeconds(), "Home/Warp Modification")) return;
                    modifyLocation(player, team, values.get("loc_name"), false, false);
                    openHomesAndWarpsTab(player, team, isOpOverride);
                }));
                actions.add(new GuiButton(Component.text("Delete Warp", NamedTextColor.RED), null, true, values -> {
                    if (!isOpOverride && !teamManager.checkAndApplyActionCooldown(player, "loc_mod", teamManager.getLocationModifyCooldownSeconds(), "Home/Warp Modification")) return;
                    modifyLocation(player, team, values.get("loc_name"), false, true);
                    openHomesAndWarpsTab(player, team, isOpOverride);
                }));
            }
        }

        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> {
            if (isOpOverride) openOpTeamEditDialog(player, team);
            else openTeamDashboardDialog(player, team);
        }));

        showMultiActionDialog(player, Component.text(team.getName() + " - Homes & Warps", NamedTextColor.AQUA, TextDecoration.BOLD), body, inputs, actions, 2);
    }

    /**
     * Validates the name, folds it to lower case, then either deletes it or saves the player's
     * current location under it. The maximum is enforced only when the set would add a new name.
     */
    private void modifyLocation(Player player, Team team, String rawName, boolean isHome, boolean delete) {
        String label = isHome ? "Home" : "Warp";
        Map<String, Location> map = isHome ? team.getHomes() : team.getWarps();
        int max = isHome ? teamManager.getMaxHomesLimit() : teamManager.getMaxWarpsLimit();

        // The name must be 1 to 12 ASCII letters or digits. A null value from an empty map also
        // fails.
        if (rawName == null || !rawName.matches("^[a-zA-Z0-9]{1,12}$")) {
            player.sendMessage(Component.text(label + " name must be 1-12 alphanumeric characters!", NamedTextColor.RED));
            return;
        }
        // Lowercasing makes "Base" and "base" refer to the same entry.
        String key = rawName.toLowerCase();

        if (delete) {
            // Map.remove returns null when no entry has that name, and that result chooses the
            // "not found" message.
            if (map.remove(key) != null) {
                teamManager.saveTeams();
                player.sendMessage(Component.text("Deleted " + label + " '" + key + "'.", NamedTextColor.YELLOW));
            } else {
                player.sendMessage(Component.text("No " + label + " found with that name!", NamedTextColor.RED));
            }
        } else {
            // For example, with a maximum of 3 and homes {a, b, c}, setting "B" overwrites "b",
            // while setting "d" is refused.
            if (!map.containsKey(key) && map.size() >= max) {
                player.sendMessage(Component.text("Max " + label + " limit (" + max + ") reached!", NamedTextColor.RED));
                return;
            }
            // The stored position is wherever the player is standing when the action runs.
            map.put(key, player.getLocation());
            teamManager.saveTeams();
            player.sendMessage(Component.text("Saved " + label + " '" + key + "'!", NamedTextColor.GREEN));
        }
    }

    /**
     * isSolo is fixed when the screen is built; the Apply buttons still check membership again
     * when clicked.
     */
    private void openTeamListDialog(Player player) {
        Collection<Team> allTeams = teamManager.getAllTeams();
        Team playerTeam = teamManager.getTeamByPlayer(player.getUniqueId());
        boolean isSolo = playerTeam == null;

        List<Component> body = new ArrayList<>();
        if (allTeams.isEmpty()) {
            body.add(Component.text("No teams currently exist on the server.", NamedTextColor.GRAY));
        } else {
            if (player.isOp()) {
                body.add(Component.text("OP Mode Active: Use [OP Edit] buttons to manage any team.", NamedTextColor.RED));
            }
            if (isSolo) {
                body.add(Component.text("Click an [Apply] button below to apply to join a team!", NamedTextColor.GREEN));
            }
            // Each team gets one summary line, with an [APPLIED] badge when this player's UUID is
            // among that team's pending applications.
            for (Team t : allTeams) {
                String cap = teamManager.isMaxTeamSizeEnabled() ? 
                        t.getMembers().size() + "/" + teamManager.getMaxTeamSizeLimit() : String.valueOf(t.getMembers().size());
                boolean applied = t.getPendingApplications().contains(player.getUniqueId());
                Component appBadge = applied ? Component.text(" [APPLIED]", NamedTextColor.AQUA) : Component.empty();
                body.add(t.getFormattedBracketTag()
                        .append(Component.text(" (" + t.getName() + ") - Members: " + cap + " | Kills: " + t.getKills(), NamedTextColor.GRAY))
                        .append(appBadge));
            }
        }

        List<GuiButton> actions = new ArrayList<>();
        // Apply buttons are listed only for players without a team. A team that already has this
        // player's application shows "Re-Apply" instead of "Apply".
        if (isSolo) {
            for (Team t : allTeams) {
                boolean alreadyApplied = t.getPendingApplications().contains(player.getUniqueId());
                actions.add(new GuiButton(Component.text((alreadyApplied ? "Re-Apply: " : "Apply: ") + t.getName(), alreadyApplied ? NamedTextColor.AQUA : NamedTextColor.GREEN), 
                        Component.text("Send a join application to " + t.getName()), false, v -> {
                    // Membership is checked again here because the player may have joined a team
                    // after this screen was built.
                    if (teamManager.getTeamByPlayer(player.getUniqueId()) != null) {
                        player.sendMessage(Component.text("You are already in a team!", NamedTextColor.RED));
                        return;
                    }
                    if (!teamManager.canAddMoreMembers(t)) {
                        player.sendMessage(Component.text("Team " + t.getName() + " is currently full!", NamedTextColor.RED));
                        return;
                    }
                    // The cooldown key includes the team key, so applying to one team does not
                    // delay an application to another.
                    if (!teamManager.checkAndApplyActionCooldown(player, "team_apply_" + t.getKey(), teamManager.getTeamApplicationCooldownSeconds(), "Team Application")) {
                        return;
                    }
                    // The applicant's UUID goes into the notification's target field, which is
                    // what the Accept App and Deny App buttons later read.
                    t.getPendingApplications().add(player.getUniqueId());
                    teamManager.pushNotification(t, TeamNotification.Type.TEAM_APPLICATION, null, player.getUniqueId(), player.getName() + " applied to join your team!");
                    player.sendMessage(Component.text("Submitted your application to join " + t.getName() + "!", NamedTextColor.GREEN));
                    openTeamListDialog(player);
                }));
            }
        }

        // Operators get an edit button for every team, including their own, whether or not they
        // are in a team.
        if (player.isOp()) {
            for (Team t : allTeams) {
                actions.add(new GuiButton(Component.text("[OP Edit] " + t.getName(), NamedTextColor.RED), Component.text("Edit name, style, Echest, warps/homes, and members"), false, v -> openOpTeamEditDialog(player, t)));
            }
        }

        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> openMainMenu(player)));
        // The title shows the team count. The screen has no inputs, so on the chest path every
        // button runs when clicked.
        showMultiActionDialog(player, Component.text("Server Team List (" + allTeams.size() + ")", NamedTextColor.BLUE, TextDecoration.BOLD), body, List.of(), actions, 2);
    }

    /**
     * The operator check happens only when the screen opens; the buttons built here do not check
     * again.
     */
    private void openOpTeamEditDialog(Player player, Team targetTeam) {
        if (!player.isOp()) return;

        List<Component> body = List.of(
                Component.text("OP Editing Team: ", NamedTextColor.RED).append(targetTeam.getFormattedBracketTag()).append(Component.text(" (ID: " + targetTeam.getName() + ")", NamedTextColor.GRAY))
        );

        // One input serves both the rename button and the force-add button.
        GuiInput targetInput = new GuiInput("target_input", Component.text("New Team Name OR Player Username (Online/Offline)"), true);
        List<GuiInput> inputs = List.of(targetInput);

        List<GuiButton> actions = new ArrayList<>();
        // The new name follows the same 3 to 12 character letters-and-digits rule as team
        // creation. A false result from renameTeam is reported as a name clash.
        actions.add(new GuiButton(Component.text("Rename Team ID", NamedTextColor.GOLD), Component.text("Renames the team using the input box"), true, values -> {
            String newName = values.get("target_input");
            if (newName == null || !newName.matches("^[a-zA-Z0-9]{3,12}$")) {
                player.sendMessage(Component.text("New name must be 3-12 alphanumeric chars!", NamedTextColor.RED));
                return;
            }
            if (!teamManager.renameTeam(targetTeam, newName)) {
                player.sendMessage(Component.text("A team with that name already exists!", NamedTextColor.RED));
                return;
            }
            player.sendMessage(Component.text("[OP] Renamed team to " + newName + "!", NamedTextColor.GREEN));
            openOpTeamEditDialog(player, targetTeam);
        }));

        // Force-add does not check capacity or cooldown. It refuses only unknown players and
        // players who are already in a team.
        actions.add(new GuiButton(Component.text("Force-Add Member", NamedTextColor.GREEN), Component.text("Adds the Online or Offline player typed in the input box"), true, values -> {
            String pName = values.get("target_input");
            PlatformAdapter.ResolvedPlayer resolved = PlatformAdapter.resolvePlayer(pName);
            if (resolved == null) {
                player.sendMessage(Component.text("Player '" + pName + "' not found in server records!", NamedTextColor.RED));
                return;
            }
            if (teamManager.getTeamByPlayer(resolved.uuid()) != null) {
                player.sendMessage(Component.text(resolved.name() + " is already in a team!", NamedTextColor.RED));
                return;
            }
            teamManager.addMember(targetTeam, resolved.uuid());
            player.sendMessage(Component.text("[OP] Added " + resolved.name() + " (" + (resolved.online() ? "ONLINE" : "OFFLINE") + ") to " + targetTeam.getName() + "!", NamedTextColor.GREEN));
            openOpTeamEditDialog(player, targetTeam);
        }));

        // Opening the customize screen with the override flag skips the cooldown there and makes
        // its Back button return here.
        actions.add(new GuiButton(Component.text("Edit Display & Colors", NamedTextColor.AQUA), null, false, v -> openCustomizeDialog(player, targetTeam, true)));

        actions.add(new GuiButton(Component.text("Open Team Enderchest", NamedTextColor.LIGHT_PURPLE), null, false, v -> player.openInventory(targetTeam.getEnderChest())));
        actions.add(new GuiButton(Component.text("Edit / TP Homes & Warps", NamedTextColor.DARK_AQUA), null, false, v -> openHomesAndWarpsTab(player, targetTeam, true)));
        actions.add(new GuiButton(Component.text("Kick / Set Leader", NamedTextColor.YELLOW), null, false, v -> openLeaderRosterDialog(player, targetTeam, true)));
        // The team is disbanded first, then the message uses the team name still held by the
        // captured Team object, and the team list is reopened.
        actions.add(new GuiButton(Component.text("Force-Disband Team", NamedTextColor.DARK_RED), null, false, v -> {
            teamManager.disbandTeam(targetTeam);
            player.sendMessage(Component.text("[OP] Disbanded team " + targetTeam.getName() + ".", NamedTextColor.RED));
            openTeamListDialog(player);
        }));
        actions.add(new GuiButton(Component.text("Back to Team List", NamedTextColor.GRAY), null, false, v -> openTeamListDialog(player)));

        showMultiActionDialog(player, Component.text("OP Admin Editor: " + targetTeam.getName(), NamedTextColor.RED, TextDecoration.BOLD), body, inputs, actions, 2);
    }

    /**
     * Shows teams in the order returned by getRankedTeamsByKda, numbered from 1. Only a viewer who
     * leads a team gets diplomacy buttons.
     */
    private void openLeaderboardDialog(Player player) {
        Team viewerTeam = teamManager.getTeamByPlayer(player.getUniqueId());
        boolean isViewerLeader = viewerTeam != null && viewerTeam.getLeader().equals(player.getUniqueId());

        List<Team> ranked = teamManager.getRankedTeamsByKda();
        List<Component> body = new ArrayList<>();
        
        if (ranked.isEmpty()) {
            body.add(Component.text("No teams ranked yet.", NamedTextColor.GRAY));
        } else {
            body.add(Component.text(isViewerLeader ? "Ranked by KDA. Click any rival team button below to manage Diplomacy with them:" : "Server Teams Ranked by KDA:", NamedTextColor.YELLOW));
            int rank = 1;
            for (Team t : ranked) {
                Component relationBadge = Component.empty();
                // Badges show only for teams other than the viewer's own. Ally takes precedence,
                // so a team listed in both sets shows as [ALLY].
                if (viewerTeam != null && !viewerTeam.equals(t)) {
                    if (viewerTeam.getAllies().contains(t.getKey())) relationBadge = Component.text(" [ALLY]", NamedTextColor.AQUA);
                    else if (viewerTeam.getEnemies().contains(t.getKey())) relationBadge = Component.text(" [ENEMY]", NamedTextColor.RED);
                }
                body.add(Component.text("#" + rank + " ", NamedTextColor.GOLD)
                        .append(t.getFormattedBracketTag())
                        .append(Component.text(" - KDA: " + t.getKda() + " (" + t.getKills() + "K/" + t.getDeaths() + "D)", NamedTextColor.WHITE))
                        .append(relationBadge));
                rank++;
            }
        }

        List<GuiButton> actions = new ArrayList<>();
        // Diplomacy buttons appear when the viewer is a leader and at least one of the two
        // features is enabled. The viewer's own team is skipped.
        if (isViewerLeader && (teamManager.isAlliesEnabled() || teamManager.isEnemiesEnabled())) {
            for (Team target : ranked) {
                if (target.equals(viewerTeam)) continue;
                actions.add(new GuiButton(Component.text("Diplomacy: " + target.getName(), NamedTextColor.BLUE), Component.text("Manage Ally or Enemy status with " + target.getName()), false, v -> openTargetDiplomacyDialog(player, viewerTeam, target)));
            }
        }

        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> openMainMenu(player)));
        showMultiActionDialog(player, Component.text("KDA Leaderboard & Diplomacy", NamedTextColor.GOLD, TextDecoration.BOLD), body, List.of(), actions, 2);
    }

    /**
     * allied and enemy are read when the screen is built, and they decide which buttons appear.
     */
    private void openTargetDiplomacyDialog(Player player, Team myTeam, Team targetTeam) {
        boolean allied = myTeam.getAllies().contains(targetTeam.getKey());
        boolean enemy = myTeam.getEnemies().contains(targetTeam.getKey());

        List<Component> body = List.of(
                Component.text("Target Team: ", NamedTextColor.GRAY).append(targetTeam.getFormattedBracketTag()),
                Component.text("Current Status: " + (allied ? "ALLIED" : enemy ? "DECLARED ENEMY" : "NEUTRAL"), NamedTextColor.YELLOW)
        );

        List<GuiButton> actions = new ArrayList<>();
        if (teamManager.isAlliesEnabled()) {
            if (!allied) {
                actions.add(new GuiButton(Component.text("Request / Accept Ally", NamedTextColor.AQUA), null, false, v -> {
                    // If the target had already sent this team an ally request, the click accepts
                    // it with no cooldown. The alliance is added on both sides, the target is
                    // dropped from this team's enemies, and the matching notifications are
                    // removed. Otherwise a new request is sent, which is subject to the
                    // notification cooldown.
                    if (myTeam.getPendingAllyRequests().remove(targetTeam.getKey())) {
                        myTeam.getAllies().add(targetTeam.getKey());
                        targetTeam.getAllies().add(myTeam.getKey());
                        // Only this team's enemy entry is removed; the target team's enemy set is
                        // left as it was.
                        myTeam.getEnemies().remove(targetTeam.getKey());
                        myTeam.getNotifications().removeIf(n -> n.getType() == TeamNotification.Type.ALLY_REQUEST && targetTeam.getKey().equals(n.getSenderTeamKey()));
                        teamManager.saveTeams();
                        player.sendMessage(Component.text("Formed alliance with " + targetTeam.getName() + "!", NamedTextColor.GREEN));
                    } else {
                        // The cooldown is keyed by both team keys, so it limits repeated requests
                        // between this specific pair of teams.
                        if (!teamManager.checkAndApplyNotificationCooldown(player, myTeam.getKey(), targetTeam.getKey())) return;
                        // The request is recorded on the target team, so when the target later
                        // uses this button the first branch accepts it.
                        targetTeam.getPendingAllyRequests().add(myTeam.getKey());
                        teamManager.pushNotification(targetTeam, TeamNotification.Type.ALLY_REQUEST, myTeam.getKey(), null, "Team " + myTeam.getName() + " sent your team an Ally Request!");
                        player.sendMessage(Component.text("Sent Ally Request to " + targetTeam.getName() + "!", NamedTextColor.AQUA));
                    }
                    openLeaderboardDialog(player);
                }));
            } else {
                actions.add(new GuiButton(Component.text("Break Alliance", NamedTextColor.YELLOW), null, false, v -> {
                    if (!teamManager.checkAndApplyNotificationCooldown(player, myTeam.getKey(), targetTeam.getKey())) return;
                    // The alliance is removed from both teams, and the target team is notified.
                    myTeam.getAllies().remove(targetTeam.getKey());
                    targetTeam.getAllies().remove(myTeam.getKey());
                    teamManager.pushNotification(targetTeam, TeamNotification.Type.ALLY_BROKEN, myTeam.getKey(), null, "Team " + myTeam.getName() + " broke their alliance with your team!");
                    player.sendMessage(Component.text("Broke alliance with " + targetTeam.getName() + ".", NamedTextColor.YELLOW));
                    openLeaderboardDialog(player);
                }));
            }
        }
        if (teamManager.isEnemiesEnabled()) {
            if (!enemy) {
                actions.add(new GuiButton(Component.text("Declare Enemy", NamedTextColor.RED), null, false, v -> {
                    if (!teamManager.checkAndApplyNotificationCooldown(player, myTeam.getKey(), targetTeam.getKey())) return;
                    // Declaring an enemy is one-sided: only this team's enemy set changes, and the
                    // target team just gets a notification.
                    myTeam.getEnemies().add(targetTeam.getKey());
                    teamManager.pushNotification(targetTeam, TeamNotification.Type.ENEMY_DECLARED, myTeam.getKey(), null, "Team " + myTeam.getName() + " declared your team as an Enemy!");
                    player.sendMessage(Component.text("Declared " + targetTeam.getName() + " as an Enemy!", NamedTextColor.RED));
                    openLeaderboardDialog(player);
                }));
            } else {
                actions.add(new GuiButton(Component.text("Remove Enemy", NamedTextColor.DARK_GRAY), Component.text("Removes enemy status and notifies their team"), false, v -> {
                    if (!teamManager.checkAndApplyNotificationCooldown(player, myTeam.getKey(), targetTeam.getKey())) return;
                    myTeam.getEnemies().remove(targetTeam.getKey());
                    teamManager.pushNotification(targetTeam, TeamNotification.Type.ENEMY_REMOVED, myTeam.getKey(), null, "Team " + myTeam.getName() + " removed your team from their Enemy list.");
                    player.sendMessage(Component.text("Removed " + targetTeam.getName() + " from Enemies.", NamedTextColor.GRAY));
                    openLeaderboardDialog(player);
                }));
            }
        }
        // Every diplomacy action, and this Back button, returns to the leaderboard so the relation
        // badges are rebuilt.
        actions.add(new GuiButton(Component.text("Back to Leaderboard", NamedTextColor.GRAY), null, false, v -> openLeaderboardDialog(player)));
        showMultiActionDialog(player, Component.text("Diplomacy: " + targetTeam.getName(), NamedTextColor.BLUE, TextDecoration.BOLD), body, List.of(), actions, 2);
    }

    /**
     * The notifications are copied into a list, so the body lines and buttons are built from a
     * snapshot while the button actions change the team's own list.
     */
    public void openNotificationsDialog(Player player, Team team) {
        boolean isLeader = team.getLeader().equals(player.getUniqueId());
        List<TeamNotification> notifs = new ArrayList<>(team.getNotifications());

        List<Component> body = new ArrayList<>();
        if (notifs.isEmpty()) {
            body.add(Component.text("Your team has no active notifications.", NamedTextColor.GRAY));
        } else {
            for (TeamNotification n : notifs) {
                // The switch covers every notification type the screen can list and gives each one
                // its own colour.
                NamedTextColor color = switch (n.getType()) {
                    case ALLY_REQUEST -> NamedTextColor.AQUA;
                    case ALLY_BROKEN -> NamedTextColor.YELLOW;
                    case ENEMY_DECLARED -> NamedTextColor.RED;
                    case ENEMY_REMOVED -> NamedTextColor.GREEN;
                    case OWNERSHIP_TRANSFER -> NamedTextColor.GOLD;
                    case TEAM_APPLICATION -> NamedTextColor.GREEN;
                };
                body.add(Component.text("• " + n.getFormattedDisplayMessage(), color));
            }
        }

        List<GuiButton> actions = new ArrayList<>();
        // Buttons depend on the type and the viewer. Ally requests and applications get buttons
        // only for the leader, and an ownership offer only for the member it names. Other types
        // are listed without buttons.
        for (TeamNotification n : notifs) {
            if (n.getType() == TeamNotification.Type.ALLY_REQUEST && isLeader) {
                // The sender key is passed to getTeamByName. If no team is found the notification
                // is still listed, but it gets no Accept button.
                Team senderTeam = teamManager.getTeamByName(n.getSenderTeamKey());
                if (senderTeam != null) {
                    // Accepting removes the pending request, adds the alliance on both teams,
                    // removes this one notification and saves.
                    actions.add(new GuiButton(Component.text("Accept Ally: " + senderTeam.getName(), NamedTextColor.GREEN), null, false, v -> {
                        team.getPendingAllyRequests().remove(senderTeam.getKey());
                        team.getAllies().add(senderTeam.getKey());
                        senderTeam.getAllies().add(team.getKey());
                        team.getNotifications().remove(n);
                        teamManager.saveTeams();
                        player.sendMessage(Component.text("Accepted alliance with " + senderTeam.getName() + "!", NamedTextColor.GREEN));
                        openNotificationsDialog(player, team);
                    }));
                }
            } else if (n.getType() == TeamNotification.Type.TEAM_APPLICATION && isLeader && n.getTargetPlayerUuid() != null) {
                // The UUID is copied into a final local so both application buttons capture the
                // same applicant.
                final UUID applicantUuid = n.getTargetPlayerUuid();
                OfflinePlayer applicantOff = Bukkit.getOfflinePlayer(applicantUuid);
                // An applicant whose name the server does not know is labelled "Applicant".
                String appName = applicantOff.getName() != null ? applicantOff.getName() : "Applicant";
                
                actions.add(new GuiButton(Component.text("Accept App: " + appName, NamedTextColor.GREEN), Component.text("Add " + appName + " to your team"), false, v -> {
                    // The application and its notification are removed before the checks. A
                    // refused accept therefore still uses them up, and the save in each early
                    // return persists that removal.
                    team.getPendingApplications().remove(applicantUuid);
                    team.getNotifications().remove(n);
                    
                    if (teamManager.getTeamByPlayer(applicantUuid) != null) {
                        teamManager.saveTeams();
                        player.sendMessage(Component.text(appName + " has already joined another team!", NamedTextColor.RED));
                        openNotificationsDialog(player, team);
                        return;
                    }
                    if (!teamManager.canAddMoreMembers(team)) {
                        teamManager.saveTeams();
                        player.sendMessage(Component.text("Your team is full!", NamedTextColor.RED));
                        openNotificationsDialog(player, team);
                        return;
                    }
                    
                    // The applicant is added only after the checks show they have no team and
                    // there is room.
                    teamManager.addMember(team, applicantUuid);
                    player.sendMessage(Component.text("Accepted " + appName + " into " + team.getName() + "!", NamedTextColor.GREEN));
                    
                    // The applicant is told only if they are online right now; an offline
                    // applicant gets no message.
                    Player onlineApplicant = Bukkit.getPlayer(applicantUuid);
                    if (onlineApplicant != null && onlineApplicant.isOnline()) {
                        onlineApplicant.sendMessage(Component.text("Your application to join " + team.getName() + " was accepted!", NamedTextColor.GREEN));
                    }
                    openNotificationsDialog(player, team);
                }));
                // Deny removes the application and the notification, saves, and tells the
                // applicant if they are online.
                actions.add(new GuiButton(Component.text("Deny App: " + appName, NamedTextColor.RED), Component.text("Reject " + appName + "'s application"), false, v -> {
                    team.getPendingApplications().remove(applicantUuid);
                    team.getNotifications().remove(n);
                    teamManager.saveTeams();
                    player.sendMessage(Component.text("Denied " + appName + "'s application.", NamedTextColor.YELLOW));
                    
                    Player onlineApplicant = Bukkit.getPlayer(applicantUuid);
                    if (onlineApplicant != null && onlineApplicant.isOnline()) {
                        onlineApplicant.sendMessage(Component.text("Your application to join " + team.getName() + " was denied.", NamedTextColor.RED));
                    }
                    openNotificationsDialog(player, team);
                }));
            } else if (n.getType() == TeamNotification.Type.OWNERSHIP_TRANSFER && player.getUniqueId().equals(n.getTargetPlayerUuid())) {
                // The clicking player becomes leader of this team, the offer is removed, the teams
                // are saved, and the dashboard reopens with the new role.
                actions.add(new GuiButton(Component.text("Accept Team Leadership", NamedTextColor.GOLD), null, false, v -> {
                    team.setLeader(player.getUniqueId());
                    team.getNotifications().remove(n);
                    teamManager.saveTeams();
                    player.sendMessage(Component.text("You are now the Leader of " + team.getName() + "!", NamedTextColor.GOLD));
                    openTeamDashboardDialog(player, team);
                }));
            }
        }
        // Clear is offered only when there is something to clear. It also empties pending ally
        // requests and applications, so cleared requests cannot be accepted later through the
        // diplomacy screen.
        if (!notifs.isEmpty()) {
            actions.add(new GuiButton(Component.text("Clear Notifications", NamedTextColor.RED), null, false, v -> {
                team.getNotifications().clear();
                team.getPendingAllyRequests().clear();
                team.getPendingApplications().clear();
                teamManager.saveTeams();
                openNotificationsDialog(player, team);
            }));
        }
        // Back reopens the dashboard with the Team object this screen was opened with.
        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> openTeamDashboardDialog(player, team)));

        showMultiActionDialog(player, Component.text(team.getName() + " - Notifications (" + notifs.size() + ")", NamedTextColor.YELLOW, TextDecoration.BOLD), body, List.of(), actions, 2);
    }

    /**
     * Lists the teams that have invited the player, read when the screen is built. Joining checks
     * membership and capacity again at click time.
     */
    private void openInvitesDialog(Player player) {
        List<Team> invites = teamManager.getInvitedTeams(player.getUniqueId());
        List<Component> body = List.of(Component.text(invites.isEmpty() ? "You have no pending invitations." : "Click a team below to join their roster:", NamedTextColor.GRAY));

        List<GuiButton> actions = new ArrayList<>();
        for (Team invitingTeam : invites) {
            actions.add(new GuiButton(Component.text("Join " + invitingTeam.getName(), NamedTextColor.GREEN), null, false, v -> {
                // A player who already joined a team gets no message here, and nothing happens.
                if (teamManager.getTeamByPlayer(player.getUniqueId()) != null) return;
                if (!teamManager.canAddMoreMembers(invitingTeam)) {
                    player.sendMessage(Component.text("That team is now full!", NamedTextColor.RED));
                    return;
                }
                teamManager.addMember(invitingTeam, player.getUniqueId());
                player.sendMessage(Component.text("You joined " + invitingTeam.getName() + "!", NamedTextColor.GREEN));
                openTeamDashboardDialog(player, invitingTeam);
            }));
        }
        // Back goes straight to the solo screen, because this screen is only reached from there.
        actions.add(new GuiButton(Component.text("Back", NamedTextColor.GRAY), null, false, v -> openNoTeamDialog(player)));
        showMultiActionDialog(player, Component.text("Pending Team Invites", NamedTextColor.AQUA, TextDecoration.BOLD), body, List.of(), actions, 2);
    }
}
