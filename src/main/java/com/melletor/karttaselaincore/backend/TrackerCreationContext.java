/*
 * Tells BackendResult which tracker-creation flow an error message belongs to.
 */
package com.melletor.karttaselaincore.backend;

public enum TrackerCreationContext
{
	CreatingTracker,
	CreatingYepzonTracker
}
