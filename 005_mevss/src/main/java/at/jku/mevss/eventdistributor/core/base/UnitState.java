/*
 * States a unit can report, covering its lifecycle, its registration and errors.
 */
package at.jku.mevss.eventdistributor.core.base;

public enum UnitState
{
	RUNNING, PAUSED, TERMINATED, UNKNOWN,
	REGISTERED, UNREGISTERED,
	ERROR
}
