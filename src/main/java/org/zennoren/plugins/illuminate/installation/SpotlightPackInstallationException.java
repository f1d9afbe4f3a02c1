package org.zennoren.plugins.illuminate.installation;

/**
 * One or more spotlight packs' content packs could not be installed; the message names each pack and its reason.
 */
public class SpotlightPackInstallationException extends BundleInstallationException {
    public SpotlightPackInstallationException(String message) {
        super(message);
    }
}
