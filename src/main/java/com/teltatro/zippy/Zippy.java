/*
 * A Bukkit plugin that walks a player through unzipping an archive over chat. The unzip command
 * puts the player into the INPUT step. onChat captures each following message, storing the zip
 * path, then the output folder, then reading the delete flag, and it advances the player's entry
 * in zipping at each step. The three maps are keyed by player and are cleared together when the
 * dialogue ends or fails, and the extraction runs on its own thread.
 */
package com.teltatro.zippy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Zippy extends JavaPlugin implements Listener {
	
	/**
	 * Current dialogue step for each player, and a key being present marks that player's chat as
	 * captured.
	 */
	ConcurrentHashMap<Player, EnumState> zipping = new ConcurrentHashMap<>();
	/**
	 * Answers from the INPUT and OUTPUT steps, which are read back in the DELETEZIP step.
	 */
	ConcurrentHashMap<Player, String> inputs = new ConcurrentHashMap<>(), outputs = new ConcurrentHashMap<>();

	@Override
	public void onEnable() {
		// Registering this listener lets onChat receive chat events.
		Bukkit.getPluginManager().registerEvents(this, this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(label.equalsIgnoreCase("unzip")) {
			
			if(!(sender instanceof Player)) {
				sender.sendMessage("§4§lFür das als Spieler aus!!!§r");
				return super.onCommand(sender, command, label, args);
			}
			
			if(args.length == 0) {
				// A player who is already in the dialogue keeps the current step instead of
				// restarting at INPUT.
				if(!zipping.containsKey(sender)) {
					zipping.put((Player) sender, EnumState.INPUT);
				}
				sender.sendMessage("§eGib jetzt die Input Zip in den Chat ein!");
			} else {
				sender.sendMessage("§cBitte benutz /unzip!");
			}
		}
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onChat(AsyncPlayerChatEvent ev) {
		final Player p = ev.getPlayer();
		final String msg = ev.getMessage();
		
		EnumState state = zipping.get(p);
		
		// Messages from players who are not in the dialogue pass through untouched.
		if(zipping.containsKey(p)) {
			switch(state) {
				case INPUT: {
					inputs.put(p, msg);
					zipping.put(p, EnumState.OUTPUT);
					p.sendMessage("§eGib jetzt den Output Ordner ein!§r");
					break;
				}
				case OUTPUT: {
					outputs.put(p, msg);
					zipping.put(p, EnumState.DELETEZIP);
					p.sendMessage("§eGib jetzt ein ob die Zip gelöscht werden soll! §7(true|false)§r");
					break;
				}
				case DELETEZIP: {
					if(msg.equalsIgnoreCase("true") || msg.equalsIgnoreCase("false")) {
						
						// Only "true" or "false" in any letter case reach here, and
						// Boolean.valueOf ignores case, so "TRUE" gives true.
						final boolean deleteZip = Boolean.valueOf(msg);
						final File in = new File(inputs.get(p));
						final File out = new File(outputs.get(p));
						
						if(!in.exists()) {
							zipping.remove(p);
							inputs.remove(p);
							outputs.remove(p);
							p.sendMessage("§cDie Input Zip existiert nicht!§r");
							ev.setCancelled(true);
							return;
						}
						
						try {
							
							// Creates the output folder's parent folders first, and then the
							// folder itself.
							new File(out.getParent()).mkdirs();
						} catch(Throwable t) {
							t.printStackTrace();
						}
						out.mkdir();
						
						p.sendMessage("§eStarte...");
						
						// Extraction runs off the chat event thread and reports progress and any
						// IOException to the player from there.
						Thread t = new Thread() {
							@Override
							public void run() {
								try {
									ZipUtils.unzipFile(in, out.getAbsolutePath(), deleteZip, p);
									
									p.sendMessage("§eFertig mit dem Unzippen!§r");
								} catch(IOException e) {
									p.sendMessage("§4§l" + e.getClass().getName() + " §4 - " + e.getMessage() + "§r");
								}
							}
						};
						// State is cleared before the thread starts, so the player can begin a new
						// dialogue while the extraction is still running.
						zipping.remove(p);
						inputs.remove(p);
						outputs.remove(p);
						t.start();
					} else {
						zipping.remove(p);
						inputs.remove(p);
						outputs.remove(p);
						p.sendMessage("§cDelete Zip muss entweder true oder false sein!§r");
						ev.setCancelled(true);
						return;
					}
					break;
				}
				default: {
					break;
				}
			}
			
			// Cancelling the event keeps each dialogue answer out of public chat.
			ev.setCancelled(true);
		}
	}
	
}
