/* Stand-in for Fabric Loader's LanguageAdapterException (plain). */
package net.fabricmc.loader.api;

public class LanguageAdapterException extends Exception {
    public LanguageAdapterException(String message) {
        super(message);
    }
}
