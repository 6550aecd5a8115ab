/* Stand-in for Minecraft's CrashReport (26.x names, plain). */
package net.minecraft;

public class CrashReport {
    private final String title;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
    }

    public String getFriendlyReport(ReportType type) {
        return title;
    }
}
