/*
 * Lists window show states, each with a display name (also returned by toString) and an integer
 * code. Several constants share a code: SHOW_NORMAL and NORMAL both use 1, and SHOW_MAXIMIZED and
 * MAXIMIZE both use 3. So a code alone does not identify one constant.
 */
package nl.ixvodex.util.process;

public enum ShowWindow {
	HIDE("hide", 0),
	SHOW_NORMAL("show normal", 1),
	NORMAL("normal", 1),
	SHOW_MINIMIZED("show minimized", 2),
	SHOW_MAXIMIZED("show maximized", 3),
	MAXIMIZE("maximize", 3),
	SHOW_NO_ACTIVATE("show no activate", 4),
	SHOW("show", 5),
	MINIMIZE("minimize", 6),
	SHOW_MIN_NO_ACTIVE("show min no active", 7),
	SHOWNA("showna", 8),
	RESTORE("restore", 9),
	SHOW_DEFAULT("show default", 10),
	FORCE_MINIMIZE("force minimize", 11);

	private final String name;
	private final int code;

	ShowWindow(final String name, final int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getCode() {
		return code;
	}
}
