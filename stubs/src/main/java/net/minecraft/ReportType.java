/* Stand-in for Minecraft's ReportType (26.x names, plain). */
package net.minecraft;

public class ReportType {
    public static final ReportType CRASH = new ReportType();
}
