// Opt numbers the engine stand-in answers (same values as RemwordApp's opt fields).
package engine;

public final class Opts {
	public static final int INIT = 1, USERLOGIN = 2001, USEREGISTER = 2002, GET_SYSTEM_SETTING = 2003,
			SET_SYSTEM_SETTING = 2004;
}
