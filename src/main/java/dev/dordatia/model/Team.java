package dev.dordatia.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;

/**
 * One team. Allies, enemies and pending ally requests hold other teams' keys, the lowercased names
 * that TeamManager indexes teams by.
 */
@Getter
@Setter
public class Team {
    private String name;
    private UUID leader;
    private final Inventory enderChest;

    // Insertion-ordered sets: the roster keeps its join order, and loadTeams can add the leader again
    // without a duplicate.
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> pendingInvites = new LinkedHashSet<>();
    private final Set<UUID> pendingApplications = new LinkedHashSet<>();
    private final Set<String> allies = new LinkedHashSet<>();
    private final Set<String> enemies = new LinkedHashSet<>();
    private final Set<String> pendingAllyRequests = new LinkedHashSet<>();
    /** Newest first; pushNotification edits it through its iterator. */
    private final List<TeamNotification> notifications = new ArrayList<>();
    /** Keyed by lowercased name. */
    private final Map<String, Location> homes = new LinkedHashMap<>();
    private final Map<String, Location> warps = new LinkedHashMap<>();

    private String displayName;
    private String color1 = "white";
    private String color2 = "white";
    private boolean bold;
    private boolean italic;
    private boolean strikethrough;
    private boolean friendlyFire;
    private int kills;
    private int deaths;

    /**
     * createTeam never adds the leader to members, so the team starts with its leader in it. The
     * tag shows the name until the display name is customized.
     */
    public Team(String name, UUID leader, Inventory enderChest) {
        this.name = name;
        this.leader = leader;
        this.enderChest = enderChest;
        this.displayName = name;
        members.add(leader);
    }

    public String getKey() {
        return name.toLowerCase();
    }

    /**
     * Kills per death. With no deaths yet, the kills alone.
     */
    public double getKda() {
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    /**
     * The display name in brackets, in a gradient from color1 to color2, with the style flags. It is
     * wrapped in an unstyled parent, so text appended after the tag (a player name) keeps its own
     * style.
     */
    public Component getFormattedBracketTag() {
        String styles = (bold ? "<bold>" : "") + (italic ? "<italic>" : "") + (strikethrough ? "<strikethrough>" : "");
        String tag = styles + "<gradient:" + color1 + ":" + color2 + ">[" + MiniMessage.miniMessage().escapeTags(displayName) + "]";
        return Component.empty().append(MiniMessage.miniMessage().deserialize(tag));
    }
}
