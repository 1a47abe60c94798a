/*
 * An empty, package-private abstract base class, so only classes in app.internal can extend it.
 */
package app.internal;

abstract class AbstractSealed
{

}
