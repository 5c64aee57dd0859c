/*
 * Holds one additional-telemetry record: its type, name, description and database id.
 * AdditionalTelemetryStore uses these records as hash keys. Equality and hash code depend only on
 * type and name, so a probe built with the two-argument constructor finds the stored record
 * whatever its id or description.
 */
package com.torrenex.telemetry2;

public class AdditionalTelemetry {

	private int type;
	private String name;
	private int id;
	
	private String description;
	
	public AdditionalTelemetry(int type, String name, String description, int id) {
		super();
		this.type = type;
		this.name = name;
		this.description = description;
		this.id = id;
	}

	/**
	 * Leaves description null and id zero; the store builds this form only as a lookup probe.
	 */
	public AdditionalTelemetry(int type, String name) {
		super();
		this.type = type;
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Derived from the current id, so it changes after setId; id 100 gives "a2s".
	 */
	public String getKey() {
		return AdditionalTelemetryStore.toKey(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof AdditionalTelemetry)) return false;

		AdditionalTelemetry additionalTelemetry = (AdditionalTelemetry)o;

		if(type != additionalTelemetry.type) return false;
		if(name != null ? !name.equals(additionalTelemetry.name) : additionalTelemetry.name != null) return false;

		return true;
	}

    @Override
	public int hashCode() {
		int result = type;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
}
