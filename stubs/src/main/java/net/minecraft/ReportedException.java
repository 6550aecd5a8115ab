/* Stand-in for Minecraft's ReportedException (26.x names, plain). */
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(Throwable cause) {
        super(cause);
    }
}
