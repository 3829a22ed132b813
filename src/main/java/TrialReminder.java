/**
 * Drives a play-limit reminder. The constructor reads a link, a delay in seconds and a play limit
 * from configuration, counts launches in the "pc" record, and starts in the limit state once the
 * count passes the limit. handleCommand picks which of three menus applies, and nextAction opens
 * and runs that menu one key at a time. A chosen action either continues the game or opens the
 * link and shuts the application down.
 */
public final class TrialReminder implements Runnable {
	Menu currentMenu;
	private Menu[] menus;
	private String linkUrl;
	/**
	 * Index into menus: 0 is the notice, 1 is shown once the limit is passed, and 2 is the screen
	 * that command 4 opens.
	 */
	int menuState = 0;

	int spare;
	int reminderDelay;
	boolean continued;
	private int playCount;
	private int playLimit;
	private boolean hasLink;
	boolean enabled;
	boolean exitRequested;

	public TrialReminder() {
		linkUrl = Display.getConfig(10);
		// The reminder is enabled whenever the link setting exists; the value nolink keeps it
		// enabled but removes the link soft key.
		enabled = linkUrl != null;
		hasLink = !"nolink".equals(linkUrl);
		String msg;
		
		if ((msg = Display.getConfig(11)) != null) {
			reminderDelay = Integer.parseInt(msg) * 1000;
		}

		if ((msg = Display.getConfig(12)) != null) {
			playLimit = Integer.parseInt(msg);
			if (playLimit != 0) {
				byte data[];
				if ((data = Display.loadRecord("pc")) != null) {
					playCount = data[0];
				} else {
					data = new byte[1];
				}
				
				playCount++;
				data[0] = (byte)playCount;
				
				Display.saveRecord("pc", data);
				if (playCount > playLimit) {
					menuState = 1;
				}
			}
		}
	}

	public final boolean handleCommand(int command) {
		if (!enabled)
			return false;

		if (command == 2) {
			Display.refreshCommands();
			if (playCount > playLimit) {
				menuState = 1;
			} else {
				menuState = 0;
			}
			return true;
		} else if (command == 4) {
			continued = false;
			menuState = 2;
			return true;
		}

		return false;
	}

	/**
	 * Returns 2 when disabled, 4 when the player chose to continue, and otherwise 0. The first
	 * call for a state only opens its menu, and later calls pass keys to it. After a continue the
	 * menus are dropped, so the next call rebuilds them with fresh counts.
	 */
	public final int nextAction(int key) {
		if (!enabled)
			return 2;
		else if (exitRequested)
			return 0;

		int result = 0;
		int action[];
		if (menus == null) {
			buildScreens();
		}
		if (currentMenu != null && currentMenu == menus[menuState]) {
			if ((action = currentMenu.update(key)) != null) {
				if (action[1] == 1) {
					continued = true;
					result = 4;
				} else if (action[1] == 24) {
					GameState.openLink(linkUrl);
					exitRequested = true;
				} else if (action[1] == 5) {
					continued = true;
					result = 4;
				} else if (action[1] == 6) {
					exitRequested = true;
				}
			}
		} else {
			currentMenu = menus[menuState];
			currentMenu.open();
		}

		if (result != 0) {
			menuState = 0;

			Display.restoreCommands();

			currentMenu = null;
			menus = null;
		}

		// destroyApp2 failures are ignored; once exitRequested is set, later calls return 0
		// straight away.
		if (exitRequested) {
			try {
				((DCThrillNY) GameState.instance).destroyApp2(false);
			} catch (Exception exc) {
			}
		}

		return result;
	}

	public final void run() {

	}

	public final void buildScreens() {
		String msg;
		String msg2 = Display.getText(196641);
		String msg3;
		if (playLimit > 0) {
			msg2 += "\\n";
			// The remaining plays include the current one: a limit of 5 after 3 launches shows 3.
			msg2 += Display.format(Display.getText(196642),
					new String[] { ""
							+ (1 + (playLimit - playCount)) });
			if (playCount > playLimit) {
				msg3 = Display.getText(196643);
			} else {
				msg3 = Display.getText(196644);
			}
		} else {
			msg3 = Display.getText(196644);
		}

		String msg4;
		String msg5;
		if (hasLink) {
			Display.registerCommand(24, 131105, null, 0);
			msg4 = msg3 + "\\n" + Display.getText(196645);

			msg5 = Display.getText(196646);
		} else {
			msg5 = Display.getText(196647);
			msg4 = msg3 + "\\n" + msg5;
		}

		menus = new Menu[3];

		msg = Display.getText(196648);
		menus[0] = new Menu();
		menus[0].configure(1, 2, 0);
		menus[0].setTitle(msg, null, 1);
		menus[0].setItem(1, 1, msg2, null, 0);
		menus[0].softKeys[0] = 1;
		menus[0].layout(Display.width(), Display.height(), false);

		menus[1] = new Menu();
		menus[1].configure(1, 2, 0);
		menus[1].setTitle(msg, null, 1);
		menus[1].setItem(1, 1, msg4, null, 0);
		if (hasLink) {
			menus[1].softKeys[0] = 24;
		}
		menus[1].softKeys[1] = 6;
		menus[1].layout(Display.width(), Display.height(), false);

		menus[2] = new Menu();
		menus[2].configure(1, 2, 0);
		menus[2].setTitle(msg, null, 1);
		menus[2].setItem(1, 1, msg5, null, 0);
		if (hasLink) {
			menus[2].softKeys[0] = 24;
		}
		if (playCount > playLimit) {
			menus[2].softKeys[1] = 6;
		} else {
			menus[2].softKeys[1] = 5;
		}
		menus[2].layout(Display.width(), Display.height(), false);
	}

	public final String getLinkUrl() {
		if (!enabled)
			return null;
		else
			return Display.getText(196628);
	}
}
