package app.download;

/**
 * The result of one download attempt. SwitchRunnable switches on the ordinal, so the order is fixed.
 */
public enum DownloadOutcome {
	GOT,
	EOF,
	NONE,
	BAD,
	DIFF,
	SWITCH,
	NET,
	STOP,
	DISK
}
