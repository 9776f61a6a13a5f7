/*
 * Declares an interface with no members, so implementing classes need no methods.
 */
package cc.velroro.im.core;

public interface ConnectorMarker {
}
