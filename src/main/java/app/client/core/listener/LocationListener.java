/*
 * Callbacks that report the outcome of checking for, or asking to turn on, the device's location
 * service.
 */
package app.client.core.listener;

/**
 * Told about the device's location service: already on, accepted in the settings dialog, or
 * rejected.
 */
public interface LocationListener {

    void onLocationEnabled(boolean enabled);

    void onLocationServiceAccepted(boolean accepted);

    void onLocationServiceRejected();
}
