/*
 * Holds one rack's slot and bike counts and its online flag, and reduces them to a RackStatus.
 */
package se.pridebex.citybikes.locations;

public class BikeLocationData {

	private Long id;
	private int totalSlots;
	private int freeSlots;
	private int availableBikes;
	private boolean online;
	
	public int getAvailableBikes() {
		return availableBikes;
	}
	public int getFreeSlots() {
		return freeSlots;
	}
	public Long getId() {
		return id;
	}
	
	/**
	 * Checks run in a fixed order, so offline outranks every count and an empty rack outranks a
	 * full one; for example, online with 0 bikes and 0 free slots yields ONLINE_EMPTY, never
	 * ONLINE_FULL.
	 */
	public RackStatus getStatus() {
		if (!online) return RackStatus.OFFLINE;
		if (availableBikes == 0) return RackStatus.ONLINE_EMPTY;
		if (freeSlots == 0) return RackStatus.ONLINE_FULL;
		return  RackStatus.ONLINE_OK;	
	}
	
	public int getTotalSlots() {
		return totalSlots;
	}
	public boolean isOnline() {
		return online;
	}
	public void setAvailableBikes(int availableBikes) {
		this.availableBikes = availableBikes;
	}
	public void setFreeSlots(int freeSlots) {
		this.freeSlots = freeSlots;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public void setTotalSlots(int totalSlots) {
		this.totalSlots = totalSlots;
	}
	
	public enum RackStatus{
		ONLINE_OK,
		ONLINE_FULL,
		ONLINE_EMPTY,
		OFFLINE
	}
	
}
