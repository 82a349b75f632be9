/*
 * Maps one station element of an XML response onto fields through Simple XML annotations, and
 * exposes each field through plain getters and setters. The rack_id and description elements may
 * be absent, which leaves those fields null; every other element is required, so a response
 * missing one fails to deserialize.
 */
package se.pridebex.citybikes.api.domain;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="station")
public class BikeRack {
	@Element(name="rack_id", required=false)
	private Long id;
	
	/**
	 * Kept as the raw string from the XML; nothing here parses it.
	 */
	@Element
	private String last_update;
	
	@Element(required=false)
	private String description;
	
	@Element
	private Double latitude;
	
	@Element
	private Double longitude;
	
	/**
	 * Held as a number rather than a boolean; LocationProvider treats exactly 1, or any positive
	 * value when fetching a single rack, as online.
	 */
	@Element
	private Integer online;
	
	@Element
	private Integer ready_bikes;
	
	@Element
	private Integer empty_locks;
	
	public String getDescription() {
		return description;
	}
	public Integer getEmpty_locks() {
		return empty_locks;
	}
	public Long getId() {
		return id;
	}
	public String getLast_update() {
		return last_update;
	}
	public Double getLatitude() {
		return latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public Integer getOnline() {
		return online;
	}
	public Integer getReady_bikes() {
		return ready_bikes;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setEmpty_locks(Integer empty_locks) {
		this.empty_locks = empty_locks;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setLast_update(String last_update) {
		this.last_update = last_update;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public void setOnline(Integer online) {
		this.online = online;
	}
	public void setReady_bikes(Integer ready_bikes) {
		this.ready_bikes = ready_bikes;
	}	
}
