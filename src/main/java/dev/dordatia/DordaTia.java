package dev.dordatia;

import dev.dordatia.command.TeamCommand;
import dev.dordatia.gui.TeamDialogGui;
import dev.dordatia.listener.TeamListener;
import dev.dordatia.manager.NametagManager;
import dev.dordatia.manager.TeamManager;
import dev.dordatia.manager.TeleportManager;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server loads. It joins the managers, the menus, the commands and the listeners.
 */
public class DordaTia extends JavaPlugin {
    private TeamManager teamManager;

    @Override
    public void onEnable() {
        // TeamManager reads the config while it loads teams.yml, so the defaults are written first.
        saveDefaultConfig();
        teamManager = new TeamManager(this);
        NametagManager nametagManager = new NametagManager(teamManager);
        teamManager.setNametagManager(nametagManager);
        TeleportManager teleportManager = new TeleportManager(this, teamManager);
        TeamDialogGui gui = new TeamDialogGui(teamManager, teleportManager, nametagManager);

        TeamCommand command = new TeamCommand(teamManager, teleportManager, gui);
        for (String name : List.of("team", "tpaaccept", "tpadeny", "tpacancel")) {
            getCommand(name).setExecutor(command);
        }
        getServer().getPluginManager().registerEvents(new TeamListener(teamManager, teleportManager, nametagManager, gui), this);

        // Players already online (after a reload) get their tags at once.
        nametagManager.updateAllOnlinePlayers();
    }

    @Override
    public void onDisable() {
        if (teamManager != null) teamManager.saveTeams();
    }
}
