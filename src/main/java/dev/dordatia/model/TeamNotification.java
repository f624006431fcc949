/*
 * Holds one notification shown to a player about a team relation or membership event, with a
 * repeat counter so matching events are merged instead of piling up. A caller checks isSimilar on
 * type, sender team and target, then calls incrementCount to bump the count and keep the newest
 * text. getFormattedDisplayMessage appends the count only once it exceeds one.
 */
package dev.dordatia.model;

import java.util.Objects;
import java.util.UUID;

public class TeamNotification {
    public enum Type {
        ALLY_REQUEST,
        ALLY_BROKEN,
        ENEMY_DECLARED,
        ENEMY_REMOVED,
        OWNERSHIP_TRANSFER,
        TEAM_APPLICATION
    }

    private final String id;
    private final Type type;
    private final String senderTeamKey;
    private final UUID targetPlayerUuid;
    private String message;
    private int count;

    public TeamNotification(String id, Type type, String senderTeamKey, UUID targetPlayerUuid, String message, int count) {
        this.id = id;
        this.type = type;
        this.senderTeamKey = senderTeamKey;
        this.targetPlayerUuid = targetPlayerUuid;
        this.message = message;
        // Counts below one, including zero and negatives, are raised to one, so a new notification
        // always displays as a single occurrence without a suffix.
        this.count = Math.max(1, count);
    }

    public boolean isSimilar(Type type, String senderTeamKey, UUID targetPlayerUuid) {
        return this.type == type && Objects.equals(this.senderTeamKey, senderTeamKey) && Objects.equals(this.targetPlayerUuid, targetPlayerUuid);
    }

    public void incrementCount(String latestMessage) {
        this.count++;
        this.message = latestMessage;
    }

    public String getFormattedDisplayMessage() {
        // For example, a message "Ally request" with count 3 renders as "Ally request (x3)", while
        // count 1 renders the bare message.
        return count > 1 ? message + " (x" + count + ")" : message;
    }

    public String getId() { return id; }
    public Type getType() { return type; }
    public String getSenderTeamKey() { return senderTeamKey; }
    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }
    public String getMessage() { return message; }
    public int getCount() { return count; }
}
