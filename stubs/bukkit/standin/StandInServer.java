// Stand-in for a Minecraft server: loads the plug-in that plugin.yml names, enables it,
// then hands it each line that its one player types on standard input, as a command or as chat.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

	public final JavaPlugin plugin;
	private final Map<String, Object> commands;

	@SuppressWarnings("unchecked")
	public StandInServer() throws ReflectiveOperationException {
		Map<String, Object> yml = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Object>) yml.get("commands");
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.onEnable();
	}

	public void type(CommandSender sender, String line) throws ReflectiveOperationException {
		if(line.startsWith("/")) {
			String[] words = line.substring(1).split(" ");
			if(commands.containsKey(words[0])) {
				// The return value of onCommand is ignored here, unlike Bukkit, which sends the
				// command's usage text from plugin.yml when it is false.
				plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
			} else {
				sender.sendMessage("Unknown command: /" + words[0]);
			}
			return;
		}
		AsyncPlayerChatEvent ev = new AsyncPlayerChatEvent((Player) sender, line);
		Bukkit.getPluginManager().callEvent(ev);
		if(!ev.isCancelled()) {
			System.out.println("<player> " + line);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer();
		Player player = System.out::println;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			server.type(player, line);
		}
	}

}
