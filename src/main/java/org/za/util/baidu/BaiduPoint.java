/*
 * Mutable pair of doubles, x then y, used by the tests for both degree coordinates and projected
 * values.
 */
package org.za.util.baidu;

public class BaiduPoint {
	private double lon;
	private double lat;

	public BaiduPoint(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public double getLon() {
		return this.lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getLat() {
		return this.lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}
}
