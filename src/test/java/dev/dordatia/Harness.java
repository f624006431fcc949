package dev.dordatia;

import static org.junit.jupiter.api.Assertions.fail;

import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

/**
 * The stand-in server in this JVM, loading the plugin from a jar of target/classes, as a player
 * reaches it: lines in, what the players see out.
 */
final class Harness implements AutoCloseable {
    /** Every cooldown and warmup off, so a test waits only where it means to. */
    static final String NO_WAITS = """
            cooldowns: {command-execution-seconds: 0, team-create-seconds: 0, team-application-seconds: 0, team-invite-seconds: 0, leader-transfer-seconds: 0, customization-apply-seconds: 0, location-modify-seconds: 0, diplomacy-action-seconds: 0}
            teleport-warmup: {seconds: 0}
            tpa: {non-teammate-cooldown-seconds: 0, non-teammate-warmup-seconds: 0}
            """;

    private final File folder;
    private final boolean dialogs;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    /** config replaces config.yml unless null; teams, with @Name for that player's UUID, is the starting teams.yml. */
    Harness(File folder, boolean dialogs, String config, String teams) throws Exception {
        this.folder = folder;
        this.dialogs = dialogs;
        File dataFolder = new File(folder, "plugins/DordaTia");
        dataFolder.mkdirs();
        if (config != null) Files.writeString(dataFolder.toPath().resolve("config.yml"), config);
        if (teams != null) Files.writeString(dataFolder.toPath().resolve("teams.yml"), withUuids(teams));
        Path classes = Path.of("target/classes");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "plugins/DordaTia.jar")));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
        start();
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String withUuids(String text) {
        Matcher names = Pattern.compile("@(\\w+)").matcher(text);
        return names.replaceAll(match -> uuid(match.group(1)));
    }

    private void start() throws Exception {
        server = new StandInServer(folder, dialogs, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Stops the server and starts it again on the same folder. */
    void restart() throws Exception {
        server.stop();
        start();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) server.run(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Presses the dialog button, or clicks the chest slot, whose label starts with the text, then
     * answers its inputs: key=value in a dialog, one chat line each in a chest menu.
     */
    String choose(String name, String label, String... inputs) throws Exception {
        Player player = Bukkit.getPlayerExact(name);
        if (player.getShownDialog() instanceof DialogRegistryEntry dialog) {
            List<String> labels = ((MultiActionType) dialog.type()).actions().stream().map(button -> Player.plain(button.label())).toList();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).startsWith(label)) return run(name + " press " + (i + 1) + " " + String.join(" ", inputs));
            }
            fail(name + " sees no button " + label + " in " + labels);
        }
        if (player.getOpenInventory() == null) return fail(name + " sees no menu");
        Inventory chest = player.getOpenInventory().getTopInventory();
        for (int slot = 0; slot < chest.getSize(); slot++) {
            ItemStack item = chest.getItem(slot);
            if (item != null && Player.plain(item.getItemMeta().displayName()).startsWith(label)) {
                String seen = run(name + " click " + slot);
                for (String input : inputs) seen += run(name + " chat " + input.substring(input.indexOf('=') + 1));
                return seen;
            }
        }
        return fail(name + " sees no slot " + label);
    }

    /** A leader's diplomacy action on another team, from the leaderboard. */
    String diplomacy(String leader, String team, String action) throws Exception {
        run(leader + " /team");
        choose(leader, "Leaderboard");
        choose(leader, "Diplomacy: " + team);
        return choose(leader, action);
    }

    /** Fails, showing what was seen, unless each expected text is in it. */
    static void assertSees(String seen, String... expected) {
        for (String text : expected) {
            if (!seen.contains(text)) fail("expected to see: " + text + "\nbut saw:\n" + seen);
        }
    }

    String teamsYml() throws IOException {
        return Files.readString(folder.toPath().resolve("plugins/DordaTia/teams.yml"));
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
