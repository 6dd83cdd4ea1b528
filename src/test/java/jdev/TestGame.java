/*
 * Builds test games on a MicroEmulator device with no window. create sets up a J2SE device once
 * per JVM, installs a new in-memory record store on every call and returns a new Game. The other
 * helpers pick a unit by template, clear the map down to the player, place the player and a grunt
 * in a fixed fight setup, and tick repeatedly.
 */
package jdev;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: a MicroEmulator device without a window and record stores in memory, then a new
 * game from the shipped data.
 */
class TestGame {
	/**
	 * Set by the first create, so the device and its display, input and fonts are made only once
	 * and later calls reuse them.
	 */
	private static boolean ready;

	/**
	 * Synchronized so two callers cannot both see ready as false and init the device twice.
	 */
	static synchronized Game create() throws Exception {
		if (!ready) {
			ready = true;
			final DisplayComponent component = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final FontManager fonts = new J2SEFontManager();
			EmulatorContext context = new EmulatorContext() {
				private final DeviceDisplay display = new J2SEDeviceDisplay(this);
				public DisplayComponent getDisplayComponent() { return component; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				// Resources are looked up on the class path through TestGame's class loader, where
				// the game data is found.
				public InputStream getResourceAsStream(String name) { return TestGame.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			J2SEDevice device = new J2SEDevice();
			DeviceFactory.setDevice(device);
			device.init(context);
		}
		// A new store on each call means no save carries from one game to the next;
		// loadWithNothingSavedChangesNothing relies on this.
		final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return records; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return TestGame.class.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			// Every permission check answers 1.
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
		// The bridge is set before the Game is built, so any store use from then on goes to this
		// store.
		return new Game();
	}

	/** The first unit of the given template. */
	static MapUnit unit(Game game, int templateId) {
		// Scans units in order and skips the player; returns null when no unit has the template.
		for (int i = 0; i < game.units.size(); i++) {
			MapUnit unit = (MapUnit) game.units.elementAt(i);
			if (unit != game.player && unit.templateId == templateId) return unit;
		}
		return null;
	}

	/** Leaves the player alone on the map. */
	static Game only(Game game) {
		// Clears both units and allUnits, then puts the player back into each.
		game.units.removeAllElements();
		game.allUnits.removeAllElements();
		game.units.addElement(game.player);
		game.allUnits.addElement(game.player);
		return game;
	}

	/** The player alone, facing right, with fixed damage 10 and no crits, and a grunt beside it that faces it. */
	static MapUnit besideGrunt(Game game) {
		only(game);
		Player player = game.player;
		// These override the template values WorldTest checks (position[21] 20, position[7] 35,
		// statusTimers[0] 10 and [1] 12). rank -100, set on the grunt as well, keeps crits off.
		player.position[21] = 0;
		player.position[7] = 30;
		player.rank = -100;
		player.statusTimers[0] = 0;
		player.statusTimers[1] = 0;
		player.setAction(1, 1, 0);
		// The grunt is added from template 1 at 5,4, then state[20] 0 and action 0 start it idle.
		MapUnit grunt = game.addUnit(2, 1, 1, 5, 4, 1, 0);
		grunt.rank = -100;
		grunt.state[20] = 0;
		grunt.setAction(3, 3, 0);
		return grunt;
	}

	/**
	 * Holds the same keys for count ticks; 0 means no key.
	 */
	static void ticks(Game game, int count, int keys) {
		for (int i = 0; i < count; i++) game.tick(keys);
	}
}
