/*
 * Maps a class object to a new instance of one of two filter classes, and throws RuntimeException
 * for any other class. Each instance it creates registers itself with FilterService in its
 * constructor.
 */
package at.jku.mevss.eventpublisher.core.filter;

import at.jku.mevss.eventpublisher.core.filter.impl.TimespanFilter;
import at.jku.mevss.eventpublisher.core.filter.impl.UniqueValueFilter;

/**
 * Factory class to generate IProbeFilter instances based on Class definitions.
 * 
 */
public class FilterFactory {

	public static final IProbeFilter create(@SuppressWarnings("rawtypes") Class clasz) {
		if (TimespanFilter.class.equals(clasz)) {
			return new TimespanFilter();
		} else if (UniqueValueFilter.class.equals(clasz)) {
			return new UniqueValueFilter();
		} else {
			throw new RuntimeException("Filter of type '"+clasz.getName()+"' not available");
		}
	}
}
