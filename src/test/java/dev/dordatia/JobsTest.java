/*
 * Runs each plugin feature end to end through Harness. A test writes config.yml and teams.yml into
 * a fresh temporary folder and starts the server from the built jar. It then sends player lines
 * such as join, a slash command, choose or wait, and checks the printed output or the saved
 * teams.yml text. The boolean passed to Harness selects native dialogs (true) or chest menus
 * answered in chat (false). NO_WAITS turns cooldowns and warmups off unless a test edits one back
 * in, and close stops the server, which makes the plugin save teams.
 */
package dev.dordatia;

import static dev.dordatia.Harness.NO_WAITS;
import static dev.dordatia.Harness.assertSees;
import static dev.dordatia.Harness.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job in JOBS.md, started the way a player or the server owner starts it.
 */
class JobsTest {
    private static final String WOLVES = "teams:\n  wolves: {name: Wolves, leader: @Alice, members: [@Alice, @Bob]}\n";
    /**
     * Adds Bears led by Carol and Eagles led by Dave, one member each, giving three leaders for
     * the diplomacy tests.
     */
    private static final String THREE_TEAMS = WOLVES + "  bears: {name: Bears, leader: @Carol, members: [@Carol]}\n  eagles: {name: Eagles, leader: @Dave, members: [@Dave]}\n";

    /**
     * JUnit supplies a new empty folder per test, so no config or teams.yml carries over from
     * another test.
     */
    @TempDir
    File dir;

    @Test
    void pluginStartsFromItsJarAndSavesOnStop() throws Exception {
        // A null config leaves config.yml absent, so the plugin writes its bundled default, which
        // the next line checks by one of its keys.
        Harness server = new Harness(dir, true, null, "teams:\n  wolves: {name: Wolves, leader: @Alice, members: [@Alice]}\n");
        assertSees(Files.readString(dir.toPath().resolve("plugins/DordaTia/config.yml")), "reminder-interval-seconds: 180");
        // /tpyes ends in the accept action, as its reply shows, since TeamCommand switches on the
        // command's registered name rather than the label.
        assertSees(server.run("join Alice", "Alice show", "Alice /tpyes"),
                "[Alice] nametag prefix: <gradient:white:white>[Wolves]", "You have no pending or non-expired TPA requests to accept!");
        // Closed by hand rather than in try-with-resources, because the file is read only after
        // the stop has saved it.
        server.close();
        // The starting file had no kills key; the save on stop writes it.
        assertSees(server.teamsYml(), "kills: 0", "leader: " + uuid("Alice"));
    }

    @Test
    void teamCommandOpensSoloMenuOrDashboard() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, "teams:\n  wolves: {name: Wolves, leader: @Alice, members: [@Alice, @Bob], kills: 3, deaths: 2}\n")) {
            // Bob joins and quits so the roster lists him offline, while Carol, who is in no team,
            // gets the solo menu; the KDA line is 3 kills over 2 deaths, 1.5.
            server.run("join Bob", "quit Bob", "join Alice", "join Carol");
            assertSees(server.run("Alice /team"), "Team Dashboard - [Wolves]", "Tag Preview: [Wolves] Alice",
                    "Kills: 3 | Deaths: 2 | KDA: 1.5", "★ Alice [ONLINE]", "• Bob [OFFLINE]");
            assertSees(server.run("Carol /team"), "[Carol] dialog \"DordaTia - Solo Menu\"");
        }
    }

    @Test
    void createTeamInChestMenu() throws Exception {
        // False selects chest menus, so each prompt is answered by a chat line. 'ab' fails the
        // 3-12 length rule and 'cancel' aborts the prompt. Bob's 'wolves' clashes with Wolves
        // because the taken check ignores case, as the reply shows.
        try (Harness server = new Harness(dir, false, NO_WAITS, null)) {
            server.run("join Alice", "join Bob", "Alice /team");
            assertSees(server.choose("Alice", "Create Team", "ab"), "Team name must be 3-12 alphanumeric characters!");
            server.run("Alice /team");
            assertSees(server.choose("Alice", "Create Team", "cancel"), "Action cancelled.");
            server.run("Alice /team");
            String created = server.choose("Alice", "Create Team", "Wolves");
            assertSees(created, "Team Wolves created!", "opened chest \"Team Dashboard - [Wolves]\"");
            assertFalse(created.contains("<Alice>"), "a prompt's answer is not broadcast");
            server.run("Bob /team");
            assertSees(server.choose("Bob", "Create Team", "wolves"), "That team name is already taken!");
            assertSees(server.teamsYml(), "name: Wolves", "leader: " + uuid("Alice"));
        }
    }

    @Test
    void leaderInvitesOnlineAndOfflinePlayersUntilTheTeamIsFull() throws Exception {
        // With a limit of 2, Alice plus Bob fill Wolves. Dave's invite was sent while the team had
        // room, so it is refused only when he tries to join. His invite is stored while he is
        // offline and shown once he joins.
        try (Harness server = new Harness(dir, true, NO_WAITS + "max-team-size: {limit: 2}\n", "teams:\n  wolves: {name: Wolves, leader: @Alice, members: [@Alice]}\n")) {
            server.run("join Alice", "join Bob", "Alice /team");
            server.choose("Alice", "Manage Roster");
            assertSees(server.choose("Alice", "Invite Player", "target_player=Bob"), "Invited Bob [ONLINE]!", "[Bob] You were invited to join Wolves!");
            server.run("Alice /team");
            server.choose("Alice", "Manage Roster");
            assertSees(server.choose("Alice", "Invite Player", "target_player=Dave"), "Invited Dave [OFFLINE]! Saved across restarts.");
            assertSees(server.run("Bob /team"), "Pending Invites (1)");
            server.choose("Bob", "Pending Invites");
            assertSees(server.choose("Bob", "Join Wolves"), "You joined Wolves!");
            assertSees(server.run("join Dave", "Dave /team"), "Pending Invites (1)");
            server.choose("Dave", "Pending Invites");
            assertSees(server.choose("Dave", "Join Wolves"), "That team is now full!");
        }
    }

    @Test
    void soloPlayersApplyAndTheLeaderAcceptsOrDenies() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, WOLVES)) {
            server.run("join Alice", "join Carol", "join Dave");
            // Both applications are pending at once and each notifies the leader Alice; accepting
            // Carol and denying Dave must leave Carol in members and the saved pendingApplications
            // list empty.
            for (String applicant : new String[]{"Carol", "Dave"}) {
                server.run(applicant + " /team");
                server.choose(applicant, "Team List");
                assertSees(server.choose(applicant, "Apply: Wolves"), "Submitted your application to join Wolves!",
                        "[Alice] [DordaTia] " + applicant + " applied to join your team!");
            }
            server.run("Alice /team notifications");
            assertSees(server.choose("Alice", "Accept App: Carol"), "Accepted Carol into Wolves!", "[Carol] Your application to join Wolves was accepted!");
            assertSees(server.choose("Alice", "Deny App: Dave"), "Denied Dave's application.", "[Dave] Your application to join Wolves was denied.");
            assertSees(server.teamsYml(), "- " + uuid("Carol"), "pendingApplications: []");
        }
    }

    @Test
    void notificationsStackPromptRemindAndClear() throws Exception {
        // A 1-second reminder interval makes the timed reminder testable; Carol's second identical
        // ally request merges with the first into one stack counted (x2) rather than adding a
        // second entry.
        try (Harness server = new Harness(dir, true, NO_WAITS + "notifications: {reminder-interval-seconds: 1}\n", THREE_TEAMS)) {
            server.run("join Alice", "join Bob", "join Carol");
            server.diplomacy("Carol", "Wolves", "Request / Accept Ally");
            assertSees(server.diplomacy("Carol", "Wolves", "Request / Accept Ally"), "[Bob] [DordaTia] Team Bears sent your team an Ally Request! (x2)",
                    "[Bob] You have 1 active team notification stack(s)! [View Notifications (1)] <click: /team notifications>");
            // Waiting 1.2s, just past the interval, gives Alice the periodic reminder as well.
            assertSees(server.run("wait 1.2"), "[Alice] You have 1 active team notification stack(s)!");
            assertSees(server.run("Alice /team notifications"), "• Team Bears sent your team an Ally Request! (x2)");
            assertSees(server.choose("Alice", "Clear Notifications"), "Your team has no active notifications.");
            server.run("Bob /team");
            // After clearing, a member's dashboard button reads zero and opens the empty
            // notifications dialog.
            assertSees(server.choose("Bob", "Notifications (0)"), "[Bob] dialog \"Wolves - Notifications (0)\"");
        }
    }

    @Test
    void leaderboardRanksByKdaThenKillsAndCountsKills() throws Exception {
        String teams = """
                teams:
                  wolves: {name: Wolves, leader: @Alice, members: [@Alice, @Bob], kills: 2, deaths: 1, allies: [bears], enemies: [eagles]}
                  bears: {name: Bears, leader: @Carol, members: [@Carol], kills: 4, deaths: 2, allies: [wolves]}
                  eagles: {name: Eagles, leader: @Dave, members: [@Dave], kills: 1}
                """;
        try (Harness server = new Harness(dir, true, NO_WAITS, teams)) {
            // Dave's kill on Bob adds a kill to Eagles (1 to 2) and a death to Wolves (1 to 2).
            // KDAs are then Bears 4/2 = 2.0, Eagles 2 with no deaths = 2.0 and Wolves 2/2 = 1.0.
            // The tie at 2.0 goes to Bears on 4 kills against 2, and the ALLY and ENEMY tags are
            // from Wolves' view.
            server.run("join Alice", "join Bob", "join Dave", "Bob killed-by Dave", "Alice /team");
            assertSees(server.choose("Alice", "Leaderboard"), "#1 [Bears] - KDA: 2.0 (4K/2D) [ALLY]",
                    "#2 [Eagles] - KDA: 2.0 (2K/0D) [ENEMY]", "#3 [Wolves] - KDA: 1.0 (2K/2D)");
        }
    }

    @Test
    void leadersMakeAndBreakAlliancesAndEnemies() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, THREE_TEAMS)) {
            server.run("join Alice", "join Carol", "join Dave");
            // Carol's request followed by Alice pressing the same button forms the alliance, which
            // is saved on both teams. Later Dave's request is accepted from Alice's notifications,
            // and the final file shows Eagles as an ally with no enemies left.
            server.diplomacy("Carol", "Wolves", "Request / Accept Ally");
            assertSees(server.diplomacy("Alice", "Bears", "Request / Accept Ally"), "Formed alliance with Bears!");
            assertSees(server.teamsYml(), "allies:\n    - bears", "allies:\n    - wolves");
            // Breaking an alliance and declaring an enemy each send a notice to the other team's
            // leader.
            assertSees(server.diplomacy("Alice", "Bears", "Break Alliance"), "Broke alliance with Bears.", "[Carol] [DordaTia] Team Wolves broke their alliance with your team!");
            assertSees(server.diplomacy("Alice", "Eagles", "Declare Enemy"), "[Dave] [DordaTia] Team Wolves declared your team as an Enemy!");
            assertSees(server.diplomacy("Alice", "Eagles", "Remove Enemy"), "Removed Eagles from Enemies.");
            server.diplomacy("Dave", "Wolves", "Request / Accept Ally");
            server.run("Alice /team notifications");
            assertSees(server.choose("Alice", "Accept Ally: Eagles"), "Accepted alliance with Eagles!");
            assertSees(server.teamsYml(), "allies:\n    - eagles", "enemies: []");
        }
    }

    @Test
    void memberAcceptsOfferedLeadershipFromNotifications() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, WOLVES)) {
            server.run("join Alice", "join Bob", "Alice /team");
            server.choose("Alice", "Manage Roster");
            // The transfer is offered, not forced: leadership moves when Bob accepts from his
            // notifications, and the saved leader then becomes Bob.
            assertSees(server.choose("Alice", "Request Ownership Transfer", "target_player=Bob"), "Sent Ownership Transfer Request to Bob (ONLINE)!");
            server.run("Bob /team notifications");
            assertSees(server.choose("Bob", "Accept Team Leadership"), "You are now the Leader of Wolves!");
            assertSees(server.teamsYml(), "leader: " + uuid("Bob"));
        }
    }

    @Test
    void leaderKicksMembersButNotThemselvesAndTogglesFriendlyFire() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, WOLVES)) {
            server.run("join Alice", "join Bob", "Alice /team");
            server.choose("Alice", "Manage Roster");
            // Naming herself fails, while kicking Bob succeeds. The saved members list then holds
            // Alice alone, as the expected text runs straight from her UUID to the pendingInvites
            // key. Friendly fire starts off, so one toggle enables it.
            assertSees(server.choose("Alice", "Kick Member", "target_player=Alice"), "Cannot kick that player!");
            server.run("Alice /team");
            server.choose("Alice", "Manage Roster");
            assertSees(server.choose("Alice", "Kick Member", "target_player=Bob"), "Kicked Bob (ONLINE) from the team.");
            assertSees(server.choose("Alice", "Toggle Friendly Fire"), "Friendly Fire: ENABLED");
            assertSees(server.teamsYml(), "friendlyFire: true", "members:\n    - " + uuid("Alice") + "\n    pendingInvites");
        }
    }

    @Test
    void leavingLeaderPassesLeadershipAndTheLastMemberDisbands() throws Exception {
        // Chest-menu mode. Bears lists Wolves as an ally so the test can check that disbanding
        // removes that reference too. Bob is the only other member, so the random leadership pick
        // must land on him.
        try (Harness server = new Harness(dir, false, NO_WAITS, WOLVES + "  bears: {name: Bears, leader: @Carol, members: [@Carol], allies: [wolves]}\n")) {
            server.run("join Alice", "join Bob", "Alice /team");
            server.choose("Alice", "Leave Team");
            assertSees(server.choose("Alice", "Confirm Leave Team"), "You left Wolves. Leadership was randomly transferred to Bob!",
                    "[Bob] Alice left the team! Leadership was transferred to Bob.");
            server.run("Bob /team");
            server.choose("Bob", "Leave Team");
            assertSees(server.choose("Bob", "Confirm Leave Team"), "You left as the final member. Team disbanded!");
            // No 'wolves' anywhere means both the team entry and Bears' ally entry are gone.
            String saved = server.teamsYml();
            assertFalse(saved.contains("wolves"), saved);
        }
    }

    @Test
    void enderchestIsSharedAndKeptAcrossRestarts() throws Exception {
        // Ten configured slots open an 18-slot chest, the next whole number of 9-slot rows.
        // Closing the chest saves teams.yml, and after a restart Bob sees the item Alice left in
        // slot 3.
        try (Harness server = new Harness(dir, false, NO_WAITS + "enderchest: {slots: 10}\n", WOLVES)) {
            server.run("join Alice", "join Bob", "Alice /team");
            assertSees(server.choose("Alice", "Team Enderchest"), "opened chest \"Team Enderchest: Wolves\" (18 slots)");
            server.run("Alice put 3 diamond 5", "Alice close");
            assertSees(server.teamsYml(), "type: DIAMOND");
            server.restart();
            server.run("join Bob", "Bob /team");
            assertSees(server.choose("Bob", "Team Enderchest"), "slot 3: DIAMOND x5");
        }
    }

    @Test
    void leaderSetsHomesAndWarpsAndMembersTeleportAfterWarmup() throws Exception {
        // Only the teleport warmup is set back to 1s, so Bob lands at Alice's saved spot after
        // waiting 1.2s. A move during the warp's warmup cancels it, and deleting the home removes
        // 'base' from the file.
        try (Harness server = new Harness(dir, true, NO_WAITS.replace("teleport-warmup: {seconds: 0}", "teleport-warmup: {seconds: 1}"), WOLVES)) {
            server.run("join Alice", "join Bob", "Alice move 10 64 10", "Alice /team");
            server.choose("Alice", "Homes & Warps");
            assertSees(server.choose("Alice", "Set Home Here", "loc_name=base"), "Saved Home 'base'!");
            assertSees(server.choose("Alice", "Set Warp Here", "loc_name=mine"), "Saved Warp 'mine'!");
            server.run("Bob /team");
            server.choose("Bob", "Homes & Warps");
            assertSees(server.choose("Bob", "Home: base"), "Teleporting to Home 'base' in 1s... Do not move!");
            assertSees(server.run("wait 1.2", "Bob show"), "Teleported to Home 'base'!", "location: world 10.0 64.0 10.0");
            server.run("Bob /team");
            server.choose("Bob", "Homes & Warps");
            server.choose("Bob", "Warp: mine");
            assertSees(server.run("Bob move 20 64 20"), "Teleport cancelled because you moved!");
            server.choose("Alice", "Delete Home", "loc_name=base");
            assertFalse(server.teamsYml().contains("base"));
        }
    }

    @Test
    void tpaIsAcceptedDeniedAndCancelled() throws Exception {
        // Alice and Bob are in no team, so TPA between them uses the non-teammate settings, here a
        // 1s warmup; after acceptance Alice lands at Bob's position 30 64 30. /tpno and /tpacancel
        // reach the deny and cancel actions, as their replies show.
        try (Harness server = new Harness(dir, true, NO_WAITS.replace("non-teammate-warmup-seconds: 0", "non-teammate-warmup-seconds: 1"), null)) {
            server.run("join Alice", "join Bob", "Bob move 30 64 30");
            assertSees(sendTpa(server), "[Bob] [DordaTia] Alice [OUTSIDER] wants to teleport to you! [Accept TPA] <click: /tpaaccept> [Deny TPA] <click: /tpadeny>");
            server.run("Bob /team");
            server.choose("Bob", "Player TPA");
            assertSees(server.choose("Bob", "Accept TPA (Alice)"), "Accepted Alice's TPA request!", "[Alice] Teleporting to Bob in 1s");
            assertSees(server.run("wait 1.2", "Alice show"), "[Alice] Teleported to Bob!", "location: world 30.0 64.0 30.0");
            sendTpa(server);
            assertSees(server.run("Bob /tpno"), "Denied Alice's TPA request.", "[Alice] Bob denied your TPA request.");
            sendTpa(server);
            assertSees(server.run("Alice /tpacancel"), "Cancelled your TPA request to Bob.", "[Bob] Alice cancelled their TPA request to you.");
        }
    }

    /**
     * Opens Alice's TPA menu and sends a request to Bob, returning what that printed.
     */
    private static String sendTpa(Harness server) throws Exception {
        server.run("Alice /team");
        server.choose("Alice", "Player TPA");
        return server.choose("Alice", "Send TPA Request", "tpa_target=Bob");
    }

    @Test
    void leaderCustomizesTheTagAndMembersNametagsFollow() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, WOLVES)) {
            server.run("join Alice", "join Bob", "Alice /team");
            server.choose("Alice", "Customize Team Display");
            // The display name is given with MiniMessage tags but saved as plain Pack, and color 2
            // is saved lowercased. The rendered prefix shows #FF5555 as red, and Reset to Full
            // White sets the colors back to white and bold off.
            assertSees(server.choose("Alice", "Apply Text & Gradient", "display_name=<red>Pack</red>", "color_1=gold", "color_2=#FF5555"), "Updated team customization!");
            assertSees(server.choose("Alice", "Toggle Bold"), "Bold: true");
            assertSees(server.run("Bob show"), "nametag prefix: <bold><gradient:gold:red>[Pack]</gradient></bold>");
            assertSees(server.teamsYml(), "displayName: Pack", "color2: '#ff5555'", "bold: true");
            server.choose("Alice", "Reset to Full White");
            assertSees(server.teamsYml(), "color1: white", "bold: false");
        }
    }

    @Test
    void nametagAndTabListFollowTeamChanges() throws Exception {
        try (Harness server = new Harness(dir, true, NO_WAITS, WOLVES)) {
            // Alice joins as an operator, whose tab-list name is bold red while Bob's is white;
            // after Bob is kicked his tab list loses the team tag and his nametag prefix is empty.
            assertSees(server.run("join Alice op", "join Bob", "Alice show", "Bob show"),
                    "[Alice] tab list: <gradient:white:white>[Wolves]</gradient> <bold><red>Alice", "[Bob] tab list: <gradient:white:white>[Wolves]</gradient> <white>Bob");
            server.run("Alice /team");
            server.choose("Alice", "Manage Roster");
            server.choose("Alice", "Kick Member", "target_player=Bob");
            assertSees(server.run("Bob show"), "[Bob] tab list: <white>Bob\n[Bob] nametag prefix: \n");
        }
    }

    @Test
    void teammatesAndAlliesCannotHurtEachOther() throws Exception {
        // Wolves and Bears list each other as allies. With friendly fire off, Bob's hit on
        // teammate Alice is cancelled, and Carol's is cancelled as an ally's under this config.
        // Only Dave, of an unallied team, hurts her, and toggling friendly fire lets Bob's hit
        // through.
        String teams = THREE_TEAMS.replace("members: [@Alice, @Bob]}", "members: [@Alice, @Bob], allies: [bears]}").replace("members: [@Carol]}", "members: [@Carol], allies: [wolves]}");
        try (Harness server = new Harness(dir, true, NO_WAITS, teams)) {
            assertSees(server.run("join Alice", "join Bob", "join Carol", "join Dave", "Alice hurt-by Bob", "Alice hurt-by Carol", "Alice hurt-by Dave"),
                    "[Alice] was not hurt by Bob (cancelled)", "[Alice] was not hurt by Carol (cancelled)", "[Alice] was hurt by Dave");
            server.run("Alice /team");
            server.choose("Alice", "Manage Roster");
            server.choose("Alice", "Toggle Friendly Fire");
            assertSees(server.run("Alice hurt-by Bob"), "[Alice] was hurt by Bob");
        }
    }

    @Test
    void operatorEditsAnyTeam() throws Exception {
        // Bears holds a pending ally request from Wolves, so the rename must carry over to that
        // notification as well as to the team key and Bears' allies list.
        String request = "notifications: {ab12cd34: {type: ALLY_REQUEST, senderTeamKey: wolves, message: Team Wolves sent your team an Ally Request!}}";
        try (Harness server = new Harness(dir, true, NO_WAITS, WOLVES + "  bears: {name: Bears, leader: @Carol, members: [@Carol], allies: [wolves], " + request + "}\n")) {
            server.run("join Admin op", "join Carol", "Carol /team");
            // Carol is no operator, so her team list has no edit buttons.
            assertFalse(server.choose("Carol", "Team List").contains("[OP Edit]"));
            server.run("Admin /team");
            server.choose("Admin", "Team List");
            server.choose("Admin", "[OP Edit] Wolves");
            assertSees(server.choose("Admin", "Rename Team ID", "target_input=Pack"), "[OP] Renamed team to Pack!");
            assertSees(server.teamsYml(), "  pack:\n    name: Pack", "allies:\n    - pack");
            assertSees(server.run("Carol /team notifications"), "Accept Ally: Pack");
            assertSees(server.choose("Admin", "Force-Add Member", "target_input=Dave"), "[OP] Added Dave (OFFLINE) to Pack!");
            server.choose("Admin", "Kick / Set Leader");
            // From the operator editor the same transfer button moves leadership at once, with no
            // acceptance step for Bob.
            assertSees(server.choose("Admin", "Request Ownership Transfer", "target_player=Bob"), "[OP] Force-transferred leadership to Bob!");
            assertSees(server.teamsYml(), "leader: " + uuid("Bob"), "- " + uuid("Dave"));
            assertSees(server.choose("Admin", "Force-Disband Team"), "[OP] Disbanded team Pack.");
            assertFalse(server.teamsYml().contains("pack"));
        }
    }

    @Test
    void everyTeamFieldIsReadBackAsItWasSaved() throws Exception {
        String location = "{==: org.bukkit.Location, world: world, x: 10.0, y: 64.0, z: -5.0, yaw: 90.0, pitch: 0.0}";
        // Every field Team saves is set to a non-default value, so any field dropped on load would
        // show as missing or reset.
        String teams = """
                teams:
                  wolves:
                    name: Wolves
                    displayName: Pack
                    color1: gold
                    color2: '#ff5555'
                    bold: true
                    italic: true
                    strikethrough: true
                    leader: @Alice
                    friendlyFire: true
                    kills: 5
                    deaths: 2
                    members: [@Alice, @Bob]
                    pendingInvites: [@Dave]
                    pendingApplications: [@Carol]
                    allies: [bears]
                    enemies: [eagles]
                    pendingAllyRequests: [eagles]
                    notifications:
                      ab12cd34: {type: TEAM_APPLICATION, targetPlayerUuid: @Carol, message: Carol applied to join your team!, count: 2}
                    homes: {base: LOC}
                    warps: {mine: LOC}
                    enderchest:
                      '3': {==: org.bukkit.inventory.ItemStack, type: DIAMOND, amount: 7, name: <gold>Gem</gold>}
                  bears: {name: Bears, leader: @Carol, members: [@Carol], allies: [wolves]}
                """.replace("LOC", location);
        try (Harness server = new Harness(dir, true, NO_WAITS, teams)) {
            // The first restart loads and rewrites the hand-written file, and the second must
            // produce the identical text. So every field survives a load and save unchanged, and
            // the stored count of 2 is shown as (x2).
            server.restart();
            String saved = server.teamsYml();
            assertSees(saved, "displayName: Pack", "strikethrough: true", "kills: 5", "- " + uuid("Dave"), "- eagles", "count: 2", "z: -5.0", "amount: 7", "name: <gold>Gem");
            server.restart();
            assertEquals(saved, server.teamsYml());
            assertSees(server.run("join Alice", "Alice /team notifications"), "Carol applied to join your team! (x2)");
        }
    }

    @Test
    void commandsAreSpacedOutPerPlayer() throws Exception {
        // The 2s command cooldown is per player: Alice's second /team right away is refused, yet
        // Bob's first one opens his solo menu.
        try (Harness server = new Harness(dir, true, "cooldowns: {command-execution-seconds: 2}\n", null)) {
            assertSees(server.run("join Alice", "join Bob", "Alice /team", "Alice /team"), "[Alice] Please wait 2s before using commands again!");
            assertSees(server.run("Bob /team"), "[Bob] dialog \"DordaTia - Solo Menu\"");
        }
    }
}
