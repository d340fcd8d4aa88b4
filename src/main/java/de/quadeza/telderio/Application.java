/*
 * An empty final subclass of the telderio Application that adds no behavior.
 */
package de.quadeza.telderio;

public final class Application extends de.fraunhofer.fokus.android.telderio.Application {
}
