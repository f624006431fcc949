/*
 * Drives a Harness-run server through commands and menu choices to check the plugin's input
 * validation, per-action cooldowns, notification stacking, the enderchest split on disband,
 * teleport warmup cancelling, TPA replacement and expiry, and the skipping of bad saved entries.
 * Each test builds its own Harness over the JUnit temporary folder, passing NO_WAITS as the
 * config, sometimes edited by string replacement to switch single waits on, and a teams YAML, and
 * try-with-resources closes it. Menu flows must go in order: a "/team" command opens the menu,
 * then choose presses a button, optionally with key=value answers, and the tests run "/team" again
 * before picking from the top menu anew.
 */
package dev.dordatia;

import static dev.dordatia.Harness.NO_WAITS;
import static dev.dordatia.Harness.assertSees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on, and their error paths.
 */
class RulesTest {
    private static final String TEAMS = """
            teams:
              wolves: {name: Wolves, leader: @Alice, members: [@Alice, @Bob]}
              bears: {name: Bears, leader: @Carol, members: [@Carol]}
              eagles: {name: Eagles, leader: @Dave, members: [@Dave]}
            """;

    /**
     * JUnit fills this field with a fresh directory for each test, so every Harness starts from
     * empty files.
     */
    @TempDir
    File dir;

    @Test
    void namesColoursAndTagsAreValidated() throws Exception {
        // Appending a home limit of 1 makes the second distinct home name the one refused.
        try (Harness server = new Harness(dir, true, NO_WAITS + "homes: {max-limit: 1}\n", TEAMS)) {
            server.run("join Alice", "join Eve", "Eve /team");
            // The names are two characters, one with a hyphen and one with thirteen characters;
            // each breaks the 3-12 alphanumeric rule.
            for (String bad : new String[]{"ab", "Bad-Name", "Thirteenchars"}) {
                assertSees(server.choose("Eve", "Create Team", "team_name=" + bad), "Team name must be 3-12 alphanumeric characters!");
                server.run("Eve /team");
            }
            server.run("Alice /team");
            server.choose("Alice", "Customize Team Display");
            // The tags hold no text, so zero plain characters remain once markup is ignored.
            assertSees(server.choose("Alice", "Apply Text & Gradient", "display_name=<bold></bold>"), "Display name must be 1 to 12 plain characters!");
            server.run("Alice /team");
            server.choose("Alice", "Customize Team Display");
            // Thirteen letters inside a colour tag are refused, so the limit counts only the text
            // between the tags.
            assertSees(server.choose("Alice", "Apply Text & Gradient", "display_name=<red>Thirteenchars</red>"), "Display name must be 1 to 12 plain characters!");
            server.run("Alice /team");
            server.choose("Alice", "Customize Team Display");
            // An unknown colour name refuses the whole apply, including the valid display name
            // sent with it.
            assertSees(server.choose("Alice", "Apply Text & Gradient", "display_name=Newtag", "color_1=purple"), "Invalid Color 1!");
            // The preview still shows the old name, so nothing from the refused apply was kept.
            assertSees(server.run("Alice /team"), "Tag Preview: [Wolves] Alice");
            server.choose("Alice", "Customize Team Display");
            // A valid first colour does not save a second one with only five hex digits.
            assertSees(server.choose("Alice", "Apply Text & Gradient", "color_1=dark_aqua", "color_2=#12345"), "Invalid Color 2!");

            server.run("Alice /team");
            server.choose("Alice", "Homes & Warps");
            // The underscore is not alphanumeric.
            assertSees(server.choose("Alice", "Set Home Here", "loc_name=my_base"), "Home name must be 1-12 alphanumeric characters!");
            server.choose("Alice", "Set Home Here", "loc_name=base");
            // "Base" is saved as "base", so it replaces the existing home instead of counting as a
            // second one, and the limit is reached only at "farm".
            assertSees(server.choose("Alice", "Set Home Here", "loc_name=Base"), "Saved Home 'base'!");
            assertSees(server.choose("Alice", "Set Home Here", "loc_name=farm"), "Max Home limit (1) reached!");
            // The home saves above write the file, so this also shows that the refused colours
            // were never held in memory for a later save.
            assertFalse(server.teamsYml().contains("dark_aqua"), "a refused apply keeps nothing, even after a later save");
        }
    }

    @Test
    void actionCooldownsAreKeptPerActionAndTarget() throws Exception {
        // Each replace changes nothing if its text is missing from NO_WAITS, so these strings must
        // match it exactly.
        String config = NO_WAITS.replace("team-create-seconds: 0", "team-create-seconds: 60").replace("team-application-seconds: 0", "team-application-seconds: 60")
                .replace("location-modify-seconds: 0", "location-modify-seconds: 60").replace("diplomacy-action-seconds: 0", "diplomacy-action-seconds: 60");
        try (Harness server = new Harness(dir, true, config, TEAMS)) {
            server.run("join Alice", "join Eve", "Eve /team");
            server.choose("Eve", "Team List");
            server.choose("Eve", "Apply: Wolves");
            // A second application to the same team is blocked.
            assertSees(server.choose("Eve", "Re-Apply: Wolves"), "before using Team Application again!");
            server.run("Eve /team");
            server.choose("Eve", "Team List");
            // Applying to another team still goes through, so the application cooldown is tied to
            // its target.
            assertSees(server.choose("Eve", "Apply: Bears"), "Submitted your application to join Bears!");

            server.run("Eve /team");
            server.choose("Eve", "Create Team", "team_name=Foxes");
            server.choose("Eve", "Disband Team");
            server.choose("Eve", "Confirm Disband Team");
            server.run("Eve /team");
            // The create cooldown outlives the disbanded team it created.
            assertSees(server.choose("Eve", "Create Team", "team_name=Foxes"), "before using Team Creation again!");

            server.run("Alice /team");
            server.choose("Alice", "Homes & Warps");
            server.choose("Alice", "Set Home Here", "loc_name=base");
            // Saving a home starts the modification cooldown, which also blocks deleting a warp;
            // the cooldown message comes even though no warp "mine" was set.
            assertSees(server.choose("Alice", "Delete Warp", "loc_name=mine"), "before using Home/Warp Modification again!");

            server.diplomacy("Alice", "Bears", "Declare Enemy");
            // A second diplomacy action toward Bears is blocked by the per-target cooldown.
            assertSees(server.diplomacy("Alice", "Bears", "Remove Enemy"), "before sending another notification to that target!");
            // A different target team is not affected.
            assertSees(server.diplomacy("Alice", "Eagles", "Declare Enemy"), "Declared Eagles as an Enemy!");
        }
    }

    @Test
    void repeatsStackAndTheNewestStackComesFirst() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, TEAMS)) {
            server.run("join Alice", "join Carol", "join Dave");
            // Bears asks twice and Eagles once, in the order Carol, Dave, Carol.
            for (String leader : new String[]{"Carol", "Dave", "Carol"}) server.diplomacy(leader, "Wolves", "Request / Accept Ally");
            String list = server.run("Alice /team notifications");
            // The count is 2 because the two Bears requests merge into one entry marked x2; it is
            // listed first because its last request is the newest. Harness prefixes each output
            // line with "[Alice]".
            assertSees(list, "Wolves - Notifications (2)", "• Team Bears sent your team an Ally Request! (x2)\n[Alice]   • Team Eagles sent your team an Ally Request!\n");
        }
    }

    @Test
    void disbandSplitsTheEnderchestAmongOnlineMembersAndDropsOverflow() throws Exception {
        // The chest holds 7 diamonds in two stacks and 3 single swords.
        String teams = """
                teams:
                  wolves:
                    name: Wolves
                    leader: @Alice
                    members: [@Alice, @Bob, @Carol]
                    enderchest:
                      '0': {==: org.bukkit.inventory.ItemStack, type: DIAMOND, amount: 5}
                      '1': {==: org.bukkit.inventory.ItemStack, type: DIAMOND_SWORD, amount: 1}
                      '2': {==: org.bukkit.inventory.ItemStack, type: DIAMOND, amount: 2}
                      '3': {==: org.bukkit.inventory.ItemStack, type: DIAMOND_SWORD, amount: 1}
                      '4': {==: org.bukkit.inventory.ItemStack, type: DIAMOND_SWORD, amount: 1}
                """;
        try (Harness server = new Harness(dir, true, NO_WAITS, teams)) {
            // Bob's inventory is full, so his share falls at his feet; Carol is offline and gets none.
            server.run("join Alice", "join Bob", "Bob give stone 2304", "Alice /team");
            // Bob's 2304 stone is 36 stacks of 64, which fills his inventory.
            server.choose("Alice", "Disband Team");
            String split = server.choose("Alice", "Confirm Disband Team");
            // Of the 7 diamonds and 3 swords, Alice keeps 4 diamonds and 1 sword, while Bob's 3
            // diamonds and 2 swords are dropped; the diamonds stored as 5 and 2 come out merged.
            assertSees(split, "[Alice] Team Enderchest items were split evenly among online members!", "[world] dropped DIAMOND x3 at 0 64 0");
            // Splitting on the text and subtracting one counts how often it occurs: two separate
            // sword drops.
            assertEquals(2, split.split("dropped DIAMOND_SWORD x1").length - 1, split);
            assertSees(server.run("Alice show"), "inventory slot 0: DIAMOND x4", "inventory slot 1: DIAMOND_SWORD x1");
        }
    }

    @Test
    void warmupIsCancelledByMovingToAnotherBlockOrByDamage() throws Exception {
        // The "==" key names Location, so the saved home is read back through
        // Location.deserialize.
        String home = "\n    homes: {base: {==: org.bukkit.Location, world: world, x: 50.0, y: 64.0, z: 50.0, yaw: 0.0, pitch: 0.0}}\n";
        String teams = "teams:\n  wolves:\n    name: Wolves\n    leader: @Alice\n    members: [@Alice, @Bob]" + home;
        // A one-second warmup; each "wait 1.2" passes it.
        try (Harness server = new Harness(dir, true, NO_WAITS.replace("teleport-warmup: {seconds: 0}", "teleport-warmup: {seconds: 1}"), teams)) {
            server.run("join Alice", "join Bob", "join Eve", "Alice /team");
            server.choose("Alice", "Homes & Warps");
            server.choose("Alice", "Home: base");
            // Moving within the block and a teammate's blocked hit leave the warmup running.
            assertSees(server.run("Alice move 0.9 64 0.1", "Alice hurt-by Bob", "wait 1.2"), "[Alice] Teleported to Home 'base'!");
            server.run("Alice /team");
            server.choose("Alice", "Homes & Warps");
            server.choose("Alice", "Home: base");
            // Eve is not a teammate, so her hit cancels the teleport; the location shown is the
            // home reached by the first teleport.
            assertSees(server.run("Alice hurt-by Eve", "wait 1.2", "Alice show"), "Teleport cancelled because you took damage!", "location: world 50.0 64.0 50.0");
        }
    }

    @Test
    void newerTpaReplacesOlderSenderCooldownsAndRequestsExpire() throws Exception {
        // Requests expire after 5 seconds and a sender waits 30 seconds between requests; with no
        // teams file, nobody is a teammate.
        String config = NO_WAITS.replace("tpa: {non-teammate-cooldown-seconds: 0", "tpa: {request-expire-seconds: 5, non-teammate-cooldown-seconds: 30");
        try (Harness server = new Harness(dir, true, config, null)) {
            server.run("join Alice", "join Bob", "join Carol");
            sendTpa(server, "Alice");
            // Carol's request to Bob replaces Alice's.
            sendTpa(server, "Carol");
            // Alice's first request still started her cooldown, even though it was replaced.
            assertSees(sendTpa(server, "Alice"), "You must wait 30s before sending another non-team TPA!");
            // Alice has nothing left to cancel because her request was replaced.
            assertSees(server.run("Alice /tpacancel"), "You do not have any active outgoing TPA requests to cancel!");
            // After 5.2 seconds Carol's request has expired too.
            assertSees(server.run("wait 5.2", "Bob /tpaaccept"), "You have no pending or non-expired TPA requests to accept!");
        }
    }

    /**
     * Opens the TPA menu for the sender and asks Bob, returning the output of the final choice.
     */
    private static String sendTpa(Harness server, String sender) throws Exception {
        server.run(sender + " /team");
        server.choose(sender, "Player TPA");
        return server.choose(sender, "Send TPA Request", "tpa_target=Bob");
    }

    @Test
    void badEntriesInTeamsFileAreSkippedAndTheRestLoads() throws Exception {
        // The bad entries are an invalid id, an unknown notification type and the enderchest slots
        // '99' and 'x'; each is meant to be dropped alone.
        String teams = """
                teams:
                  wolves:
                    name: Wolves
                    leader: @Alice
                    members: [@Alice]
                    pendingInvites: [not-a-uuid, @Dave]
                    notifications:
                      aa: {type: NO_SUCH_TYPE, message: lost}
                      bb: {type: ALLY_BROKEN, senderTeamKey: bears, message: kept}
                    enderchest:
                      '99': {==: org.bukkit.inventory.ItemStack, type: STONE, amount: 1}
                      'x': {==: org.bukkit.inventory.ItemStack, type: STONE, amount: 2}
                """;
        try (Harness server = new Harness(dir, true, NO_WAITS, teams)) {
            // Only the notification with a known type is shown after loading.
            assertSees(server.run("join Alice", "Alice /team notifications"), "• kept");
            server.restart();
            String saved = server.teamsYml();
            // The restart makes the plugin save again, so the file now shows what survived
            // loading.
            assertSees(saved, "- " + Harness.uuid("Dave"), "message: kept");
            // STONE is absent, so both slots, '99' and 'x', were dropped.
            for (String dropped : new String[]{"not-a-uuid", "lost", "STONE"}) assertFalse(saved.contains(dropped), saved);
        }
    }

    @Test
    void chestMenusKeepTheirItemsAndPromptsCanBeCancelledMidway() throws Exception {
        // With this Harness, built with false, prompts are answered one chat line at a time; Eve
        // starts with an invite to Bears.
        try (Harness server = new Harness(dir, false, NO_WAITS, TEAMS.replace("[@Carol]}", "[@Carol], pendingInvites: [@Eve]}"))) {
            // Eve joins Bears while her Create Team prompt is still open, then answers it.
            server.run("join Eve", "Eve /team");
            server.choose("Eve", "Create Team");
            server.run("Eve /team");
            server.choose("Eve", "Pending Invites");
            server.choose("Eve", "Join Bears");
            // The open Create Team prompt checks membership when it is answered, so joining Bears
            // in between refuses "Foxes".
            assertSees(server.run("Eve chat Foxes"), "You are already in a team!");

            server.run("join Alice", "Alice /team");
            // Items cannot be placed into the menu chest.
            assertSees(server.run("Alice put 0 diamond 1"), "the click was cancelled; nothing moved");
            server.choose("Alice", "Customize Team Display");
            // The answers go in order: display name, first colour, then "cancel" at the second
            // colour.
            String seen = server.choose("Alice", "Apply Text & Gradient", "Pack", "gold", "cancel");
            assertSees(seen, "Enter Gradient Color 1", "Enter Gradient Color 2", "Action cancelled.");
            // Nothing from the prompt that was cancelled midway is saved.
            assertFalse(server.teamsYml().contains("Pack"));
        }
    }
}
