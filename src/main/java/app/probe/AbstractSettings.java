/*
 * Declares an empty, package-private abstract base class with no members.
 */
package app.probe;

abstract class AbstractSettings {
}
