/*
 * Holds the station entries of a rack list answer, which Simple XML fills in from the <stations>
 * root; getRacks hands the parsed list on.
 */
package se.pridebex.citybikes.api.domain;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Maps the <stations> root of the getracks answer: one <station> element per rack.
 */
@Root(name="stations")
public class RackList {

	/**
	 * inline=true means the <station> elements sit directly under the root, with no wrapper
	 * element.
	 */
	@ElementList(entry="station", inline=true)
	private List<BikeRack> racks;

	public List<BikeRack> getRacks() {
		return racks;
	}
}
