/*
 * Lifecycle states of the Tor connection, held in TorManager.status.
 */
package app.core;

public enum TorState {
    OFF,
    STARTING,
    ON,
    ERROR;
}
