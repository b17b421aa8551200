package download;

/** The type of ApkInstallerModule.Companion; it has no members. */
public final class InstallerCompanion {
}
